/*
 * Keeps the on-screen components for annotations and creates them on demand. findOrCreateComponent
 * first searches the held list by annotation equality. On a miss it asks the viewer's view to
 * build a component, attaches it to the current scroll wrapper and records it. Recording first
 * removes every earlier component, so at most one created component is held at a time.
 */
package com.solvalio.viewer.core;

import com.solvalio.android.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Iterator;
import java.util.Vector;

public class AnnotationManager {
	protected Vector<AnnotComponent> annotations;
	protected DocumentViewer viewer;

	/**
	 * Returns null when no held component matches and the view builds none.
	 */
	public AnnotComponent findOrCreateComponent(BaseAnnotation annot, PDFPageView pageView) {

		Iterator<AnnotComponent> annotItor = annotations.iterator();
		boolean exists = false;
		AnnotComponent temp = null;

		while (annotItor.hasNext()) {
			temp = annotItor.next();
			if (temp.getAnnot().equals(annot)) {
				exists = true;
				break;
			}
		}

		if (!exists) {
			temp = viewer.getView().initAnnotComponent(annot, pageView);
			if (temp != null) {

				viewer.getLayout().getCurrScrollWrapper().addView(temp);
				addComponent(temp);
			}
		}

		return temp;
	}

	/**
	 * Each held component has remove() called and the list is emptied before the new one goes in.
	 */
	private void addComponent(AnnotComponent component){
		clearComponents();
		annotations.add(component);
	}

	public boolean clearComponents() {
		if(!annotations.isEmpty()) {
			for(AnnotComponent ac : annotations)
				ac.remove();

			annotations.clear();
			return true;
		}
		return false;
	}

	public AnnotationManager(DocumentViewer viewer){
		this.viewer = viewer;
		this.annotations = new Vector<AnnotComponent>();
	}

	public Vector<AnnotComponent> getComponents() {
		return annotations;
	}
}
