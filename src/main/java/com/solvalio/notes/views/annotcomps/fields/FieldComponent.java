/*
 * Routes a tap by the widget's class, edits the value through its form field, and calls
 * redrawPages on the notes view to show the result. Choice lists edit through a dialog, with this
 * component as its dismiss listener, so the redraw waits until the dialog closes. Taps on widgets
 * that are not editable are ignored, and a PDFException from any edit is shown to the user.
 */
package com.solvalio.notes.views.annotcomps.fields;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.appearance.Annotation2;
import com.solvalio.android.pdf.annotations.appearance.ButtonAnnotation;
import com.solvalio.android.pdf.annotations.appearance.CheckBoxWidget;
import com.solvalio.android.pdf.annotations.appearance.ComboBoxWidget;
import com.solvalio.android.pdf.annotations.appearance.ListBoxWidget;
import com.solvalio.android.pdf.annotations.appearance.RadioAnnotation;
import com.solvalio.android.pdf.annotations.appearance.SignatureWidget;
import com.solvalio.android.pdf.form.CheckBoxField;
import com.solvalio.android.pdf.form.RadioButtonGroupField;
import com.solvalio.android.pdf.form.acroform.AbstractChoiceField;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.dialogs.ChoiceListDialog;
import com.solvalio.viewer.dialogs.EditableChoiceDialog;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A selected form field widget. Tapping it edits the field: a choice opens its list, a check box
 * or radio button is switched, a signature field is signed or, once signed, checked. The page
 * shows the new value when the edit is done.
 */
public class FieldComponent extends AnnotComponent implements DialogInterface.OnDismissListener {

	public FieldComponent(Annotation annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	public Annotation2 getWidget() {
		return (Annotation2) m_Annot;
	}

	public QPDFNotesView getNotesView() {
		return (QPDFNotesView) getViewer();
	}

	@Override
	public void singleTap(MotionEvent e) {
		if (!getWidget().isEditable())
			return;
		try {
			if (m_Annot instanceof ComboBoxWidget || m_Annot instanceof ListBoxWidget) {
				AbstractChoiceField field = (AbstractChoiceField) getWidget().getField();
				// The choice field's own editable flag picks the kind of dialog.
				Dialog dialog = field.isEditable() ? new EditableChoiceDialog(getContext(), getWidget(), this)
						: new ChoiceListDialog(getContext(), getWidget(), this);
				showEditor(dialog);
			} else if (m_Annot instanceof CheckBoxWidget) {
				CheckBoxField field = (CheckBoxField) getWidget().getField();
				String onValue = ((ButtonAnnotation) m_Annot).getOnValue();
				// Toggles: with an on value of "Yes", a value of "Yes" becomes "Off" and any other
				// value becomes "Yes".
				field.setValue(onValue.equals(field.getValue()) ? "Off" : onValue);
				fieldChanged();
			} else if (m_Annot instanceof RadioAnnotation) {
				((RadioButtonGroupField) getWidget().getField()).setValue(((ButtonAnnotation) m_Annot).getOnValue());
				fieldChanged();
			} else if (m_Annot instanceof SignatureWidget) {
				// Signing and checking are left to the notes view.
				getNotesView().signatureTapped(this);
			}
		} catch (PDFException ex) {
			ErrorDialogHelper.showError(getViewer().getActivity(), ex);
		}
	}

	/**
	 * Shows an editor of the field; the page shows the field's value once it is closed.
	 */
	protected void showEditor(Dialog dialog) {
		// Set before show, so every way of closing the dialog, cancelling included, leads to a
		// redraw.
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		fieldChanged();
	}

	/**
	 * Shows the new value of the field, and of those that its scripts calculate, on the pages.
	 */
	protected void fieldChanged() {
		// Redraws every page, not just this widget's.
		getNotesView().redrawPages();
	}
}
