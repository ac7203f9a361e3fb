/*
 * Supplies the rows of the file browser list. Each entry shows an icon, its name and a detail line
 * with either its size or a folder label, plus the last-modified time. With showParent set, an
 * extra ".." row sits at position 0 and every file position shifts by one, which getItem, getCount
 * and getView apply the same way. setListItems replaces the list wholesale, and the caller must
 * then call notifyDataSetChanged to redraw.
 */
package com.solvalio.viewer.dialogs.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list itself; getListItems hands back this same object.
	 */
	private List<File> items = new ArrayList<File>();
	private Context context;
	
	private boolean showParent;
	
	private Bitmap folderIcon, fileIcon, upIcon;
	private String folderLabel, upLabel;
	private DateFormat dateFormat;
	
	public File getItem(int i) {
		// With showParent set, position 0 is the parent row and returns null, and position 3 maps
		// to items index 2.
		return showParent ? (i == 0 ? null : items.get(i-1)) : items.get(i);
	}
	
	public FileListAdapter(Context context, boolean showParent) {
		super();
		
		this.context = context;
		this.showParent = showParent;
				
		folderIcon = ErrorDialogHelper.loadIcon("folder", context, this.getClass());
		fileIcon = ErrorDialogHelper.loadIcon("pdffile", context, this.getClass());
		upIcon = ErrorDialogHelper.loadIcon("updir", context, this.getClass());
		
		upLabel = Localizer.getString("upalevel");
		folderLabel = Localizer.getString("folder");
				
		// Uses a twelve-hour clock with an AM/PM marker, in the default locale.
		dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm aaa");
	}

	public int getCount() {
		return showParent ? items.size() + 1 : items.size();
	}

	public long getItemId(int index) {
		return index;
	}

	public List<File> getListItems() {
		return items;
	}

	public View getView(int index, View view, ViewGroup viewGroup) {
		// A recycled view is cast directly, so this relies on the list only passing back rows
		// created here.
		FileRowView v = view == null ? new FileRowView(context) : (FileRowView)view;
		
		if (index == 0 && showParent) {
			v.icon.setImageBitmap(upIcon);
			v.nameLabel.setText("..");
			v.detailLabel.setText(upLabel);
		} else {
			File f = items.get(showParent ? index-1 : index);
			String dateStr = dateFormat.format(new Date(f.lastModified()));
			
			// Every non-directory gets the file icon, whatever its extension.
			if (!f.isDirectory()) {
				v.icon.setImageBitmap(fileIcon);
				v.nameLabel.setText(f.getName());
				v.detailLabel.setText(NumberParser.formatSize((double) f.length()) + ", " + dateStr);
			} else {
				v.icon.setImageBitmap(folderIcon);
				v.nameLabel.setText(f.getName());
				v.detailLabel.setText(folderLabel + ", " + dateStr);
			}
		}

		return v;
	}

	public void setListItems(List<File> fileList) {
		this.items = fileList;
	}	
	
	/**
	 * One row has the icon on the left, then a relative layout with the name on top and the detail
	 * line beneath it.
	 */
	private class FileRowView extends LinearLayout {
		ImageView icon;
		TextView nameLabel, detailLabel;

		public FileRowView(Context context) {
			super(context);
			setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			setMinimumHeight(ErrorDialogHelper.dpToPx(12, context));
			setGravity(Gravity.CENTER_VERTICAL);
			
			int	padding = ErrorDialogHelper.dpToPx(6, context);
			icon = new ImageView(context);
			icon.setPadding(padding, padding, padding, padding);
			icon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			nameLabel = new TextView(context);
			nameLabel.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// This id ties the detail label's BELOW and ALIGN_LEFT rules to the name label, so the
			// values here and in addRule must match.
			nameLabel.setId(1234);
			nameLabel.setTextAppearance(context, android.R.style.TextAppearance_Large);
			nameLabel.setTextColor(context.getResources().getColor(android.R.color.primary_text_dark));

			detailLabel = new TextView(context);
			detailLabel.setTextAppearance(context, android.R.style.TextAppearance_Small);
			detailLabel.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));
			// Long detail text is cut to one line with a trailing ellipsis.
			detailLabel.setSingleLine();
			detailLabel.setEllipsize(TextUtils.TruncateAt.END);
			
			RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mLayoutParams.setMargins(0, ErrorDialogHelper.dpToPx(2, context), 0, 0);
			mLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1234);
			mLayoutParams.addRule(RelativeLayout.BELOW, 1234);
			detailLabel.setLayoutParams(mLayoutParams);
			
			RelativeLayout rl = new RelativeLayout(context);
			rl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			rl.setPadding(0, ErrorDialogHelper.dpToPx(2, context), 0, ErrorDialogHelper.dpToPx(2, context));
			rl.addView(nameLabel);
			rl.addView(detailLabel);
			
			addView(icon);
			addView(rl);
		}
	}
}
