/*
 * Saves a circle annotation's border width, border color, fill state, fill color and alpha as the
 * static defaults in CircleAnnotSettings, but only while its save-as-default flag is set. Pane
 * building and editing come from ShapePropsDialog.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.graphics.Color;

import com.solvalio.android.pdf.annotations.ShapeAnnotation;
import com.solvalio.notes.settings.CircleAnnotSettings;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class CirclePropsDialog extends ShapePropsDialog {

	public CirclePropsDialog(Activity activity, AnnotComponent comp, boolean mJustAdded) {
		super(activity, comp, mJustAdded);
		
	}
	
	@Override
	protected void updateAnnotDefaults() {
		if (CircleAnnotSettings.IS_SAVEAS_DEFAULT) {
			
			CircleAnnotSettings.BORDER_WIDTH = m_Annot.getBorderWidth();
			CircleAnnotSettings.BORDER_COLOR = m_Annot.getColor();
			CircleAnnotSettings.HAS_FILL_COLOR = ((ShapeAnnotation)m_Annot).hasInternalColor();
			CircleAnnotSettings.FILL_COLOR = ((ShapeAnnotation)m_Annot).getInternalColor();
			// Alpha is taken from the border color, not from the fill color.
			CircleAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
		}
	}
}
