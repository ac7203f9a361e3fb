/*
 * Computes a rectangle annotation's on-screen bounds by converting its rectangle to view
 * coordinates and shifting it by the page view's left edge.
 */
package com.solvalio.viewer.views.annotcomps.area;

import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class RectComponent extends AnnotComponent {

	public RectComponent(BaseAnnotation annot, PDFPageView pageView) {
		super(annot, pageView);
	}
	

	@Override
	public RectF getScreenLocation() {
		// A missing annotation, page view or page yields an empty rectangle.
		if(m_Annot == null || m_PageView == null || m_PageView.getPage() == null)
			return new RectF();
		
		// Works on a copy, so the annotation's own rectangle is left as it is.
		RectF screenLoc = new RectF(m_Annot.getRectangle());
		ErrorDialogHelper.convertToViewRect(screenLoc, m_PageView.getPage(), getViewer(), BUFFER);
		
		screenLoc.offset(m_PageView.getLeft(), 0);
		
		return screenLoc;
	}
}
