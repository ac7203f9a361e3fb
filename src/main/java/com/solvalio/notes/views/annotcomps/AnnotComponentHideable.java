/*
 * Adds editing actions to an annotation component by passing every request to the QPDFNotesView
 * that hosts it. The component's viewer must be that view, and the page view must be a
 * PDFPageView, or the casts fail.
 */
package com.solvalio.notes.views.annotcomps;

import android.view.MotionEvent;
import android.view.View;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A selected markup annotation that the user may edit: a long press shows its context dialog
 * (properties, copy, delete), a double tap its properties. Deleting hides the annotation for good:
 * it is taken off its page.
 */
public class AnnotComponentHideable extends AnnotComponent {

	public AnnotComponentHideable(Annotation annot, View pageView) {
		super(annot, (PDFPageView) pageView);
	}

	public QPDFNotesView getNotesView() {
		// Throws ClassCastException when the viewer is not a QPDFNotesView.
		return (QPDFNotesView) getViewer();
	}

	@Override
	public void doubleTap(MotionEvent e) {
		// A double tap opens the properties with false, whereas a newly drawn text annotation
		// opens them with true.
		getNotesView().showAnnotProps(this, false);
	}

	/**
	 * Takes the annotation off its page and this component off the screen.
	 */
	public void delete() {
		getNotesView().deleteAnnotation(this);
	}

	/**
	 * Shows the annotation as it is now, after its properties or its place have changed.
	 */
	public void annotationChanged() {
		getNotesView().annotationChanged(this);
	}
}
