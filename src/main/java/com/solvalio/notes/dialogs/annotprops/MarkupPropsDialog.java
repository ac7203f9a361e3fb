/*
 * Property dialog for text markup annotations, where the type code from getMarkupType picks both
 * the layout and where defaults are stored. Type 0 (highlight, per the code's own comment) gets a
 * one-row pane holding only a label and the color button, and every other type uses the base pane.
 * updateAnnotDefaults copies color and alpha into the settings class for type 0, 3 or 1, and does
 * nothing for any other code.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.annotations.appearance.TextMarkup;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.settings.HighlightAnnotSettings;
import com.solvalio.notes.settings.StrikethroughAnnotSettings;
import com.solvalio.notes.settings.UnderlineAnnotSettings;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class MarkupPropsDialog extends AnnotationPropsDialog {

	public MarkupPropsDialog(Activity activity, AnnotComponent comp, boolean mJustAdded) {
		super(activity, comp, mJustAdded);
		
	}
	
	@Override
	protected ViewGroup getPropsPane() {

		// highlight
		if (((TextMarkup)m_Annot).getMarkupType() == 0) {
			
			// The pane is built once and cached in vgPropsPane, so later calls return the same
			// pane without adding its views again.
			if (vgPropsPane == null) {
				int colorButWidth = ErrorDialogHelper.dpToPx(ErrorDialogHelper.COLOR_BUTTON_WIDTH, getContext());
				int colorButHeight = ErrorDialogHelper.dpToPx(ErrorDialogHelper.COLOR_BUTTON_HEIGHT, getContext());
				int topPadding = ErrorDialogHelper.dpToPx(2, getContext());
				
				LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				
				vgPropsPane = new LinearLayout(getContext());
				((LinearLayout)vgPropsPane).setOrientation(LinearLayout.VERTICAL);
				vgPropsPane.setLayoutParams(params);
				
				
				LinearLayout.LayoutParams llParam1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				llParam1.setMargins(mTabPadding, mTabPadding, mTabPadding, topPadding);
				
				LinearLayout colorLL = new LinearLayout(getContext());
				colorLL.setLayoutParams(llParam1);
				
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// The label takes the row's spare width (weight 1) minus a 120dp right margin. The
				// weight-0 color button keeps its fixed dp size at the right end.
				params2.rightMargin = ErrorDialogHelper.dpToPx(120, getContext());
				params2.weight = 1;
				TextView tvColor = new TextView(getContext());
				tvColor.setText(Localizer.getString("color"));
				tvColor.setTextColor(Color.LTGRAY);
				tvColor.setLayoutParams(params2);
				tvColor.setGravity(Gravity.CENTER_VERTICAL);
				colorLL.addView(tvColor);
				LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(colorButWidth, colorButHeight);
				colorParams.weight = 0;
				getBColor().setLayoutParams(colorParams);
				colorLL.addView(getBColor());
				vgPropsPane.addView(colorLL);
			}
			
			return vgPropsPane; 
		}

		// Non-highlight markups, for example type 1 or 3, get the inherited pane unchanged.
		return super.getPropsPane();
	}

	@Override
	protected void updateAnnotDefaults() {
		// 0: highlight, 3: strikeout, 1: underline
		if (((TextMarkup)m_Annot).getMarkupType() == 0) {
			// Each branch writes only when that type's save-as-default flag is set; otherwise the
			// stored settings stay as they were.
			if (HighlightAnnotSettings.IS_SAVEAS_DEFAULT) {
				HighlightAnnotSettings.COLOR = (m_Annot.getColor());
				// Color.alpha takes the top byte of the ARGB color, so 0x80FFFF00 gives 128, which
				// is stored beside the full color.
				HighlightAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
			}
		} else if (((TextMarkup)m_Annot).getMarkupType() == 3) {
			if (StrikethroughAnnotSettings.IS_SAVEAS_DEFAULT) {
				StrikethroughAnnotSettings.COLOR = (m_Annot.getColor());
				StrikethroughAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
			}
		} else if (((TextMarkup)m_Annot).getMarkupType() == 1) {
			if (UnderlineAnnotSettings.IS_SAVEAS_DEFAULT) {
				UnderlineAnnotSettings.COLOR = (m_Annot.getColor());
				UnderlineAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
			}
		}
		
		
	}
	
}
