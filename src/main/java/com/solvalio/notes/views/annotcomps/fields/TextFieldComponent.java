/*
 * Text field widget component whose single tap opens a TextFieldDialog on the field through
 * showEditor; it acts only when the widget is editable.
 */
package com.solvalio.notes.views.annotcomps.fields;

import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.appearance.TextFieldWidget;
import com.solvalio.viewer.dialogs.TextFieldDialog;
import com.solvalio.viewer.views.PDFPageView;

/**
 * A selected text field widget; tapping it opens the text of the field for editing.
 */
public class TextFieldComponent extends FieldComponent {

	public TextFieldComponent(Annotation annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	public void singleTap(MotionEvent e) {
		// A read-only field ignores the tap, so no dialog opens and nothing changes.
		if (getWidget().isEditable())
			showEditor(new TextFieldDialog(getViewer().getActivity(), (TextFieldWidget) m_Annot, this));
	}
}
