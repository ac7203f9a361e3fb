/*
 * Abstract base for shape annotation dialogs that adds a fill color to the inherited border
 * controls. getPropsPane lays out two rows, border color and width, then fill color and
 * transparency, with the label columns sized to match. initProps records the starting fill as an
 * opaque color or null. onClick opens a color picker for the fill button and stores the choice in
 * mNewInternalColor. updateAnnot compares that choice with the starting state to set, change or
 * disable the fill.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.annotations.appearance.LineEndedShapeAnnotation;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.dialogs.signature.ColorPickerDialog;
import com.solvalio.notes.views.colors.ColorButton;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public abstract class ShapePropsDialog extends AnnotationPropsDialog {
	
    /**
     * Records whether the annotation had a fill when initProps ran; this decides whether a null
     * choice must turn the fill off.
     */
    protected boolean initHasInternalColor;
    /**
     * The starting fill with its alpha removed, or null when there was no fill.
     */
    protected Integer initInternalColor;
    /**
     * The pending fill choice, where null means no fill. It starts as the same object as
     * initInternalColor.
     */
    protected Integer mNewInternalColor;
    protected TextView tvInternalColor;

    protected ColorButton bInternalColor;

	public ShapePropsDialog(Activity activity, AnnotComponent comp, boolean mJustAdded) {
		super(activity, comp, mJustAdded);
		
	}
	
	/**
	 * Creates the fill button lazily and sends its clicks to this dialog's onClick.
	 */
	public Button getBInternalColor() {
		if (bInternalColor == null) {
			bInternalColor = new ColorButton(getContext());
			bInternalColor.setOnClickListener(this);
			
		}
		return bInternalColor;
	}
	
	/**
	 * Ignores dHeight and always caps the height at 250dp.
	 */
	protected int getMaxHeight(int dHeight) {
		return ErrorDialogHelper.dpToPx(250, getContext());
	}

	protected int getMinWidth() {
		return ErrorDialogHelper.dpToPx(230, getContext());
	}

	@Override
	protected ViewGroup getPropsPane() {
		if (vgPropsPane == null) {
			
			vgPropsPane = new LinearLayout(getContext());

			((LinearLayout)vgPropsPane).setOrientation(LinearLayout.VERTICAL);
			
			int colorButWidth = ErrorDialogHelper.dpToPx(ErrorDialogHelper.COLOR_BUTTON_WIDTH, getContext());
			int colorButHeight = ErrorDialogHelper.dpToPx(ErrorDialogHelper.COLOR_BUTTON_HEIGHT, getContext());
			int topPadding = ErrorDialogHelper.dpToPx(5, getContext());
			int bottomPadding = ErrorDialogHelper.dpToPx(3, getContext());
			
			// build text views and set text colors
			TextView tvBorder = new TextView(getContext());
			TextView tvFill = new TextView(getContext());
			tvBorder.setTextColor(Color.LTGRAY);
			tvFill.setTextColor(Color.LTGRAY);
			
			tvBorder.setText(Localizer.getString("border"));
			tvFill.setText(Localizer.getString("fill"));
			
			tvBorder.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tvFill.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			// Both labels get the wider measured width plus topPadding, so the border and fill
			// rows line up. For example, widths of 48px and 30px with a topPadding of 15px give
			// 63px each.
			int max = Math.max(tvBorder.getMeasuredWidth(), tvFill.getMeasuredWidth()) + topPadding;
			
			tvBorder.setLayoutParams(new LinearLayout.LayoutParams(max, LayoutParams.WRAP_CONTENT));
			tvFill.setLayoutParams(new LinearLayout.LayoutParams(max, LayoutParams.WRAP_CONTENT));
			
			// build width and transparency views and set text colors, measure and match widths
			TextView tvWidth = new TextView(getContext());
			TextView tvTrans = new TextView(getContext());
			tvWidth.setTextColor(Color.LTGRAY);
			tvTrans.setTextColor(Color.LTGRAY);
			
			tvWidth.setText(Localizer.getString("width"));
			tvTrans.setText(Localizer.getString("transparencypercent"));
			
			tvWidth.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tvTrans.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			// The width and transparency labels are aligned the same way.
			int max2 = Math.max(tvWidth.getMeasuredWidth(), tvTrans.getMeasuredWidth()) + topPadding;
			
			tvWidth.setLayoutParams(new LinearLayout.LayoutParams(max2, LayoutParams.WRAP_CONTENT));
			tvTrans.setLayoutParams(new LinearLayout.LayoutParams(max2, LayoutParams.WRAP_CONTENT));
			
			// SET WIDTHS
			getBColor().setLayoutParams(new LinearLayout.LayoutParams(colorButWidth, colorButHeight));
			getBInternalColor().setLayoutParams(new LinearLayout.LayoutParams(colorButWidth, colorButHeight));

			// SET PADDING
			((LinearLayout.LayoutParams)getBColor().getLayoutParams()).rightMargin = topPadding/2;
			((LinearLayout.LayoutParams)getBInternalColor().getLayoutParams()).rightMargin = topPadding/2;
			getEtBorderWidth().setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ErrorDialogHelper.dpToPx(70, getContext()), LayoutParams.WRAP_CONTENT)));
			getEtTransparency().setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ErrorDialogHelper.dpToPx(70, getContext()), LayoutParams.WRAP_CONTENT)));
			
			LinearLayout.LayoutParams vertParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
			// BORDER LINE
			vertParams.setMargins(mTabPadding, mTabPadding, mTabPadding, bottomPadding);
			LinearLayout borderLine = new LinearLayout(getContext());
			borderLine.setLayoutParams(vertParams);
			borderLine.addView(tvBorder);
			borderLine.addView(getBColor());
			borderLine.addView(tvWidth);
			borderLine.addView(getEtBorderWidth());
			vgPropsPane.addView(borderLine);

			// FILL LINE
			vertParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			vertParams.setMargins(mTabPadding, 0, mTabPadding, bottomPadding);
			LinearLayout fillLine = new LinearLayout(getContext());
			fillLine.setLayoutParams(vertParams);
			fillLine.addView(tvFill);
			fillLine.addView(getBInternalColor());
			fillLine.addView(tvTrans);
			fillLine.addView(getEtTransparency());
			vgPropsPane.addView(fillLine);
		}
		
		return vgPropsPane;
	}
	
	@Override
	protected void initProps() {
		super.initProps();

		// set internal color
		initHasInternalColor = ((LineEndedShapeAnnotation)m_Annot).hasInternalColor();
		if (initHasInternalColor) {
			int color = ((LineEndedShapeAnnotation)m_Annot).getInternalColor();
			// Color.rgb drops the alpha, so 0x80FF0000 becomes 0xFFFF0000, and the button tint and
			// later checks use the opaque color.
			initInternalColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
			mNewInternalColor = initInternalColor;
			getBInternalColor().getBackground().setColorFilter(initInternalColor, PorterDuff.Mode.MULTIPLY);
			// Clears any text on the button so only the tint shows.
			getBInternalColor().setText("");
		} else {
			initInternalColor = null;
			mNewInternalColor = null;
			((ColorButton)getBInternalColor()).setNoColor();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// The fill button is handled here, and every other view goes to the base handler.
		if (v.equals(getBInternalColor())) {
			final ColorPickerDialog colorDialog = new ColorPickerDialog(getContext(), true);
			colorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Only a confirmed pick changes state. A null selection is stored as no fill
					// and shown with setNoColor.
					if (colorDialog.isNewColorSelected()) {
						Integer newColor = colorDialog.getSelectedColor();
						mNewInternalColor = newColor;
						if (newColor != null) {
							bInternalColor.setColor(newColor);
						} else {
							bInternalColor.setNoColor();
						}
					}
					
				}
			});
			colorDialog.show();
		} else {
			super.onClick(v);
		}
		
		
	}
	
	/**
	 * Sets the pending fill without using the picker; null removes the fill on the next
	 * updateAnnot.
	 */
	public void setNewInternalColor(Integer newColor) {
		this.mNewInternalColor = newColor;
	}
	
	@Override
	protected boolean updateAnnot() {
		// Starts from the base class result, so border changes still count as a modification.
		boolean modFlag = super.updateAnnot();
		// update internal color
		if (mNewInternalColor != null) {
			// check internal color
			if ((!initHasInternalColor) || (initInternalColor != mNewInternalColor)) {
				((LineEndedShapeAnnotation)m_Annot).setInternalColor(mNewInternalColor);
				// The fill is set when there was none before, or when the pending Integer is not
				// the object stored by initProps. An untouched fill keeps that same object and is
				// skipped.
				modFlag = true;
			}
		} else if (initHasInternalColor) {
			((LineEndedShapeAnnotation)m_Annot).setInternalColorEnabled(false);
			// A cleared choice on an annotation that had a fill turns the fill off; null with no
			// starting fill changes nothing.
			modFlag = true;
		}
		return modFlag;
	}


}
