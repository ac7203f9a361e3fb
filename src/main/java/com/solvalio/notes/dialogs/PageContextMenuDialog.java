/*
 * Shows a small context menu for a spot on a PDF page whose only entry is a paste action. The
 * dialog holds a list backed by an inner adapter. The adapter reads the pasteVisible flag on every
 * call, so clearing the flag and resetting the adapter empties the list. Tapping the paste entry
 * hands the stored page and point to the notes view and closes the dialog.
 */
package com.solvalio.notes.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalio.android.localization.Localizer;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;

public class PageContextMenuDialog extends Dialog implements AdapterView.OnItemClickListener {
	private QPDFNotesView notesView;
	private PDFPageView pageView;
	private PointF point;
	private ListView listView;
	/**
	 * Read by the adapter on every call; once false, the list has no rows.
	 */
	private boolean pasteVisible = true;
	private TextView tvPaste;

	private class ContextMenuAdapter extends BaseAdapter {
		/**
		 * Builds a fresh list on each call, holding the single cached paste view when pasteVisible
		 * is true and nothing otherwise, so count and items follow the flag.
		 */
		private Vector<TextView> getPasteItems() {
			Vector<TextView> arr = new Vector<TextView>();

			if (pasteVisible)
				arr.add(getTvPaste());

			return arr;
		}

		@Override
		public int getCount() {
			return getPasteItems().size();
		}

		@Override
		public Object getItem(int position) {
			return getPasteItems().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns the one cached TextView and ignores convertView, so the row is the same
			// object that onItemClick compares against.
			return getPasteItems().get(position);
		}
	}

	public PageContextMenuDialog(QPDFNotesView notesView, PDFPageView pageView, PointF point) {
		super(pageView.getContext(), 0);
		this.setCanceledOnTouchOutside(true);
		this.notesView = notesView;
		this.pageView = pageView;
		this.point = point;
		setTitle(Localizer.getString("pageoptions"));
		View areaLayer = createLayout(pageView.getContext());
		setContentView(areaLayer);

		// Must follow createLayout, which is where listView is created.
		listView.setOnItemClickListener(this);
	}

	private View createLayout(Context ctx) {
		LinearLayout linearLayout = new LinearLayout(ctx);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// The height is a fixed 600 pixels, not scaled by density.
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 600));

		listView = new ListView(ctx);
		listView.setPadding(ErrorDialogHelper.dpToPx(5, ctx),
				0, ErrorDialogHelper.dpToPx(2, ctx), 0);
		linearLayout.addView(listView, new LinearLayout.LayoutParams(ErrorDialogHelper.dpToPx(200, ctx), LinearLayout.LayoutParams.WRAP_CONTENT));

		listView.setAdapter(new ContextMenuAdapter());

		return linearLayout;
	}

	public TextView getTvPaste() {
		if (tvPaste == null) {
			tvPaste = new TextView(getContext());
			tvPaste.setText(Localizer.getString("paste"));
			tvPaste.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			tvPaste.setMinLines(2);
			tvPaste.setPadding(0, ErrorDialogHelper.dpToPx(3, getContext()), 0, 0);
		}
		return tvPaste;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Identity check against the cached paste view; any other view is ignored.
		if (view == tvPaste) {
			notesView.paste(pageView, point);
			this.dismiss();
		}
	}

	public void removeTvCopy() {
		// Resetting the adapter makes the list query getCount again, which is now zero.
		pasteVisible = false;
		listView.setAdapter(new ContextMenuAdapter());
	}

}
