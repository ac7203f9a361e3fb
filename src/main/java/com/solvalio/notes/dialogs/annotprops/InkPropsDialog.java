/*
 * Builds the property pane for an ink annotation, which offers one color, a line width and a
 * transparency. When saving as default is on, it copies the edited values into the ink defaults.
 * The pane is built on the first request and cached in vgPropsPane. The color button and both edit
 * fields come from the parent dialog's getters, so this class only lays them out. Each row pairs a
 * label that takes the spare width with a control of fixed width.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvalio.android.localization.Localizer;
import com.solvalio.notes.settings.InkAnnotSettings;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * This dialog inherits from ShapePropsDialog and shows the properties of the annotation and its style
 *
 */
public class InkPropsDialog extends ShapePropsDialog {

	/**
	 * Creates the dialog for the given annotation component
	 * @param parent
	 * @param annotComp
	 * @param isDefault
	 */
	public InkPropsDialog(Activity parent, AnnotComponent annotComp, boolean isDefault) {
		super (parent, annotComp, isDefault);
	}
	
	/**
	 * Returns the minimum width of the dialog
	 */
	@Override
	protected int getMinWidth(){
		// The floor is 180 dp, converted to pixels by the helper for this dialog's context.
		return ErrorDialogHelper.dpToPx(180, getContext());
	}
	
	/**
	 * Gets the pane for annotation properties
	 */
	@Override
	protected ViewGroup getPropsPane(){
		// The pane is built only on the first call and later calls return the cached ScrollView,
		// so the shared controls are not added to a second parent.
		if (vgPropsPane == null){
			int colorBtnWidth = ErrorDialogHelper.dpToPx(ErrorDialogHelper.COLOR_BUTTON_WIDTH , getContext());
			int colorBtnHeight = ErrorDialogHelper.dpToPx(ErrorDialogHelper.COLOR_BUTTON_HEIGHT , getContext());
			// This 2 dp gap goes below the first two rows, and the last row uses mTabPadding below
			// instead.
			int spacer = ErrorDialogHelper.dpToPx(2, getContext());
			
			// The column fills the ScrollView in both directions, and with setFillViewport set
			// below it stretches to the visible height when its rows are shorter.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			
			//Main pane
			LinearLayout pnlColor = new LinearLayout(getContext());
			pnlColor.setOrientation(LinearLayout.VERTICAL);
			pnlColor.setLayoutParams(lp);
			
			//Border Color controls
			LinearLayout.LayoutParams lpBorderColor = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			// Only the first row gets mTabPadding above it, and the rows below it are separated by
			// the small spacer.
			lpBorderColor.setMargins(mTabPadding, mTabPadding, mTabPadding, spacer);
			LinearLayout bordColorHolder = new LinearLayout(getContext());
			bordColorHolder.setLayoutParams(lpBorderColor);
			//Border Color label
			LinearLayout.LayoutParams lblBorderColorLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			// Weight 1 on the label and 0 on the button lets the label take all the width left
			// after the fixed-size button, which pushes the button to the right edge.
			lblBorderColorLp.weight = 1.0f;
			TextView lblBorderColor = new TextView(getContext());
			lblBorderColor.setText(Localizer.getString("color"));
			lblBorderColor.setTextColor(Color.LTGRAY);
			lblBorderColor.setLayoutParams(lblBorderColorLp);
			lblBorderColor.setGravity(Gravity.CENTER_VERTICAL);
			bordColorHolder.addView(lblBorderColor);
			//Border Color Button
			LinearLayout.LayoutParams btnBorderColorLp = new LinearLayout.LayoutParams(colorBtnWidth,colorBtnHeight);
			btnBorderColorLp.weight = 0.0f;
			getBColor().setLayoutParams(btnBorderColorLp);
			bordColorHolder.addView(getBColor());
			
			//Add everything to main pane
			pnlColor.addView(bordColorHolder);
						
			
			//Width controls
			LinearLayout.LayoutParams lpWidth = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			lpWidth.setMargins(mTabPadding, 0, mTabPadding, spacer);
			LinearLayout widthHolder = new LinearLayout(getContext());
			widthHolder.setLayoutParams(lpWidth);
			//Width label
			LinearLayout.LayoutParams lblWidthLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			lblWidthLp.weight = 1.0f;
			TextView lblWidth = new TextView(getContext());
			lblWidth.setText(Localizer.getString("width"));
			lblWidth.setTextColor(Color.LTGRAY);
			lblWidth.setLayoutParams(lblWidthLp);
			lblWidth.setGravity(Gravity.CENTER_VERTICAL);
			widthHolder.addView(lblWidth);
			//Width EditText
			LinearLayout.LayoutParams etWidthParentLp = new LinearLayout.LayoutParams(ErrorDialogHelper.dpToPx(70, getContext()), ViewGroup.LayoutParams.WRAP_CONTENT);
			// This is a copy of a 70 dp by wrap-content template, so the width field keeps a fixed
			// width while its label stretches.
			LinearLayout.LayoutParams etWidthLp = new LinearLayout.LayoutParams(etWidthParentLp);
			etWidthLp.weight = 0.0f;
			getEtBorderWidth().setLayoutParams(etWidthLp);
			// This asks for room for at least three characters in the width field.
			getEtBorderWidth().setMinEms(3);
			widthHolder.addView(getEtBorderWidth());
			
			//Add everything to main pane
			pnlColor.addView(widthHolder);
			
			
			//Transparency controls
			LinearLayout.LayoutParams lpTransparency = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			// The last row carries mTabPadding below it, closing the pane.
			lpTransparency.setMargins(mTabPadding, 0, mTabPadding, mTabPadding);
			LinearLayout transparencyHolder = new LinearLayout(getContext());
			transparencyHolder.setLayoutParams(lpTransparency);
			//Transparency label
			LinearLayout.LayoutParams lblTransparencyLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			// The label stops 70 dp short of the transparency field, which narrows the space its
			// text can use.
			lblTransparencyLp.rightMargin = ErrorDialogHelper.dpToPx(70, getContext());
			lblTransparencyLp.weight = 1.0f;
			TextView lblTransparency = new TextView(getContext());
			lblTransparency.setText(Localizer.getString("transparencypercent"));
			lblTransparency.setTextColor(Color.LTGRAY);
			lblTransparency.setLayoutParams(lblTransparencyLp);
			lblTransparency.setGravity(Gravity.CENTER_VERTICAL);
			transparencyHolder.addView(lblTransparency);
			//Transparency EditText
			LinearLayout.LayoutParams etTransParentLp = new LinearLayout.LayoutParams(ErrorDialogHelper.dpToPx(70, getContext()), ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams etTransLp = new LinearLayout.LayoutParams(etTransParentLp);
			etTransLp.weight = 0.0f;
			getEtTransparency().setLayoutParams(etTransLp);
			transparencyHolder.addView(getEtTransparency());
			
			//Add everything to main pane
			pnlColor.addView(transparencyHolder);


			// The column is wrapped in a ScrollView so the rows stay reachable when the dialog is
			// shorter than they are. The scroller, not the column, is what gets cached and
			// returned.
			ScrollView scroller = new ScrollView(getContext());
			vgPropsPane = scroller;
			scroller.setFillViewport(true);
			
			scroller.addView(pnlColor);
			
		}
		return vgPropsPane;
	}

	@Override
	protected void updateAnnotDefaults() {
		// Defaults change only when the save-as-default flag is set; otherwise only this
		// annotation keeps the edit.
		if (InkAnnotSettings.IS_SAVEAS_DEFAULT){
			InkAnnotSettings.BORDER_WIDTH = m_Annot.getBorderWidth();	
			InkAnnotSettings.BORDER_COLOR = m_Annot.getColor();
			// Alpha is taken from the top byte of the ARGB color, so 0x80FF0000 gives 128.
			// BORDER_COLOR above already holds the full color with that alpha.
			InkAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
		}		
	}

}
