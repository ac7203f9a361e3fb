/*
 * Property dialog for typewriter annotations that replaces the inherited text layout, loading and
 * saving. getPropsPane stacks rows for text color, text size and font inside a ScrollView.
 * initProps reads size, contents, text color and font from the annotation, showing the font under
 * a display name. updateAnnot writes back only what changed, deletes the annotation through its
 * component when the shown contents are empty, and resizes it to its text after any contents, font
 * or size change.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.annotations.appearance.ContentAnnotation;
import com.solvalio.android.pdf.annotations.appearance.LinearAnnotation;
import com.solvalio.android.pdf.annotations.appearance.TypewriterAnnotation;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.notes.settings.TypewriterAnnotSettings;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class TypewriterPropsDialog extends TextPropsDialog {

	public TypewriterPropsDialog(Activity activity, AnnotComponent comp, boolean mJustAdded) {
		super(activity, comp, mJustAdded);
		
	}
	
	@Override
	protected int getMinWidth() {
		// Overrides the inherited minimum width with a fixed 180dp.
		return ErrorDialogHelper.dpToPx(180, getContext());
	}
	
	@Override
	protected ViewGroup getPropsPane() {
		// The pane is built once and cached. The rows go into ll first because the ScrollView,
		// assigned to vgPropsPane at the end, holds that single child.
		if (vgPropsPane == null) {
			
			int colorButWidth = ErrorDialogHelper.dpToPx(ErrorDialogHelper.COLOR_BUTTON_WIDTH, getContext());
			int colorButHeight = ErrorDialogHelper.dpToPx(ErrorDialogHelper.COLOR_BUTTON_HEIGHT, getContext());
			int topPadding = ErrorDialogHelper.dpToPx(2, getContext());
			
			LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(params);
			
			
			LinearLayout.LayoutParams llParam1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llParam1.setMargins(mTabPadding, mTabPadding, mTabPadding, topPadding);
			
			LinearLayout colorLL = new LinearLayout(getContext());
			colorLL.setLayoutParams(llParam1);
			
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params2.weight = 1;
			TextView tvBorderColor = new TextView(getContext());
			tvBorderColor.setText(Localizer.getString("color"));
			// The label fills the spare width minus a 120dp margin, while the weight-0 color
			// button keeps its fixed size.
			params2.rightMargin = ErrorDialogHelper.dpToPx(120, getContext());
			tvBorderColor.setTextColor(Color.LTGRAY);
			tvBorderColor.setLayoutParams(params2);
			tvBorderColor.setGravity(Gravity.CENTER_VERTICAL);
			colorLL.addView(tvBorderColor);
			
			LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(colorButWidth, colorButHeight);
			colorParams.weight = 0;
			getBTextColor().setLayoutParams(colorParams);
			
			colorLL.addView(getBTextColor());
			ll.addView(colorLL);
			
			
			
			LinearLayout.LayoutParams llParam2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llParam2.setMargins(mTabPadding, 0, mTabPadding, topPadding);
			
			LinearLayout weightLL = new LinearLayout(getContext());
			weightLL.setLayoutParams(llParam2);
			
			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params3.weight = 1;
			TextView tvBorder = new TextView(getContext());
			tvBorder.setText(Localizer.getString("textsize"));
			tvBorder.setTextColor(Color.LTGRAY);
			tvBorder.setLayoutParams(params3);
			tvBorder.setGravity(Gravity.CENTER_VERTICAL);
			weightLL.addView(tvBorder);
			// The text size and font fields get fixed widths of 70dp and 110dp with weight 0, so
			// the labels beside them take the remaining width.
			LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(ErrorDialogHelper.dpToPx(70, getContext()), LayoutParams.WRAP_CONTENT);
			getEtTextSize().setLayoutParams(new LinearLayout.LayoutParams(weightParams));
			((LinearLayout.LayoutParams)getEtTextSize().getLayoutParams()).weight = 0;
			weightLL.addView(getEtTextSize());
			ll.addView(weightLL);
			
			LinearLayout.LayoutParams llParam3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llParam3.setMargins(mTabPadding, 0, mTabPadding, mTabPadding);
			
			LinearLayout fontLL = new LinearLayout(getContext());
			fontLL.setLayoutParams(llParam3);
			
			LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params4.weight = 1;
			TextView tvFont = new TextView(getContext());
			tvFont.setText(Localizer.getString("textfont"));
			tvFont.setTextColor(Color.LTGRAY);
			tvFont.setLayoutParams(params4);
			tvFont.setGravity(Gravity.CENTER_VERTICAL);
			fontLL.addView(tvFont);
			LinearLayout.LayoutParams fontParams = new LinearLayout.LayoutParams(ErrorDialogHelper.dpToPx(110, getContext()), LayoutParams.WRAP_CONTENT);
			fontParams.weight = 0;
			getEtTextFont().setLayoutParams(fontParams);
			
			fontLL.addView(getEtTextFont());
			ll.addView(fontLL);
			
			ScrollView sv = new ScrollView(getContext());
			vgPropsPane = sv;
			// fillViewport stretches the row container to the scroll view's height when the rows
			// are shorter than it.
			sv.setFillViewport(true);
			vgPropsPane.addView(ll);
		}
		
		return vgPropsPane; 
	}
	
	@Override
	protected void initProps() {
		
		// set text size
		initTextSize = ((LinearAnnotation)m_Annot).getFontSize();
		getEtTextSize().setText(String.valueOf(initTextSize));
		
		// set contents
		initContents = ((ContentAnnotation)m_Annot).getContents();
		
		// set font and color
		initTextColor = ((LinearAnnotation)m_Annot).getTextColor();
		mNewTextColor = initTextColor;
		getBTextColor().getBackground().setColorFilter(initTextColor, PorterDuff.Mode.MULTIPLY);
		String fontName = ((LinearAnnotation)m_Annot).getFontName();
		// Maps the annotation's font name to a display name: "courier" becomes "Courier",
		// "times-roman" becomes "Times New Roman", and any other value, including other casing,
		// shows as "Helvetica".
		if (fontName.equals("courier"))
			initTextFont = "Courier";
		else if (fontName.equals("times-roman"))
			initTextFont = "Times New Roman";
		else
			initTextFont = "Helvetica";
        getEtTextFont().setText(initTextFont);

	}
	
	@Override
	protected boolean updateAnnot() {
		
		// Null text is read as an empty string.
		String contents = etContents.getText() != null && etContents.getText().toString() != null ? 
				etContents.getText().toString() : "";
		boolean modFlag = false;
		boolean resizeFlag = false;
		
		// update contents
		if (etContents.getParent() != null) {
			// Contents only count when the contents field is attached to a view. In that case,
			// empty contents delete the whole annotation and return false at once, skipping every
			// other change. With m_Comp null, empty text is stored like any other edit.
			if (NumberParser.isEmpty((Object) contents) && (m_Comp != null)) {
				// delete the annotation when the contents are empty
				m_Comp.delete();
				return modFlag;
			}

			// Changed text alters the box size, so it sets resizeFlag as well as modFlag.
			if (!contents.equals(initContents)) {
				((ContentAnnotation)m_Annot).setContents(contents);
				resizeFlag = true;
				modFlag = true;
			}
		}
		
		// check color change
		if (!mNewTextColor.equals(initTextColor)) {
			((LinearAnnotation)m_Annot).setTextColor(mNewTextColor);
			modFlag = true;
		}
		
		// check font change
		String newFont = etTextFont.getText().toString();
		if (!initTextFont.equals(newFont)) {
			((LinearAnnotation)m_Annot).setFont(newFont);
			resizeFlag = true;
			modFlag = true;
		}
		
		// check size change
		try {
			// Unparseable size input keeps the size.
			int size = Integer.parseInt(etTextSize.getText().toString());
			// Only a changed size is written; typing the same number again leaves both flags
			// untouched.
			if (initTextSize != size) {
				resizeFlag = true;
				modFlag = true;
				((LinearAnnotation)m_Annot).setFontSize(size);
			}
		} catch (NumberFormatException e) {
			
		}
		
		// The resize runs once after all edits, so contents, font and size changes share one
		// resize, and a color-only change skips it.
		if (resizeFlag) {
			((TypewriterAnnotation)m_Annot).resizeToText();
		}
				
		return modFlag;
	}

	@Override
	protected void updateAnnotDefaults() {
		if (TypewriterAnnotSettings.IS_SAVEAS_DEFAULT) {
			// Saves the annotation's own font name rather than the display name from the field,
			// and stores no separate alpha value.
			TypewriterAnnotSettings.FONT = ((TypewriterAnnotation)m_Annot).getFontName();
			TypewriterAnnotSettings.FONT_SIZE = ((TypewriterAnnotation)m_Annot).getFontSize();
			TypewriterAnnotSettings.TEXT_COLOR = ((TypewriterAnnotation)m_Annot).getTextColor();
		}
	}
	
}
