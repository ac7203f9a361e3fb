/*
 * Makes a tapped link annotation run its actions: it reads the annotation's action list for the
 * current page and hands each action to the viewer in list order, and a PDFException from this is
 * shown in an error dialog.
 */
package com.solvalio.viewer.views.annotcomps;

import android.view.MotionEvent;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.views.PDFPageView;

import java.util.List;

public class LinkComponent extends AnnotComponent {

	public LinkComponent(Annotation annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	public void singleTap(MotionEvent e){
		try {
			List<Action> actionList = m_Annot.getActions(m_PageView.getPage());
			// With no action list, the tap is ignored.
			if(actionList == null)
				return;
			
			for(int i = 0; i < actionList.size(); i++){
				Action act = actionList.get(i);
				getViewer().handleAction(act); //Run each action associated with this link.
			}
		} catch (PDFException ex) {
			ErrorDialogHelper.showError(m_PageView.getViewer().getActivity(), ex);
		}
	}
	
}
