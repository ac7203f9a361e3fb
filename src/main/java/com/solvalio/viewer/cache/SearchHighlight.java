package com.solvalio.viewer.cache;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.core.DocumentViewer;

/**
 * Class that represents a highlight in the page
 * after a text search.
 *
 */
public class SearchHighlight {
	
	/**
	 * Paint to set color and style for a selected search highlight
	 */
	private static Paint fillPaint;
	
	/**
	 * Paint used to stroke the outline of every search highlight
	 */
	private static Paint strokePaint;
	
	/**
	 * Sets up the paints.
	 */
	static {
		fillPaint = new Paint();

		// MULTIPLY tints the text underneath instead of covering it.
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		
		fillPaint.setColor(Color.rgb(153, 204, 255));
		fillPaint.setStyle(Paint.Style.FILL);

		strokePaint = new Paint();
		strokePaint.setColor(Color.rgb(51, 102, 255));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1);
	}

	/**
	 * Path to be drawn as the highlight. This path corresponds to the selected text
	 */
	private Path path;
	
	/**
	 * <b>true</b> if this highlight is selected.
	 * <b>false</b> otherwise.
	 */
	private boolean highlighted = false;

	/**
	 * Zero-based page index
	 */
	private int pageIndex;
	
	/**
	 * Returns this highlight's path.
	 * @return this highlight's path.
	 */
	public Path getPath() {
		return path;
	}

	/**
	 * Called every time we have to draw the highlight.
	 * Once a highlight is selected, the selection rectangle that is drawn 
	 * on screen will be drawn every time this method is called. So this method 
	 * actually determines how the selected highlight will look like.
	 * 
	 * @param canvas Canvas to draw the highlight
	 */
	public void draw(Canvas canvas) {	
		
		// If highlighted, fill the path first; the outline is always stroked.
		if(highlighted)
			canvas.drawPath(path, fillPaint);
		
		canvas.drawPath(path, strokePaint);
	}

	/**
	 * Highlights or unhighlights this highlight
	 * @param selected True to highlight
	 * 				   False to unhighlight
	 */
	public void setHighlighted(boolean selected) {
		highlighted = selected;
	}

	/**
	 * Constructor
	 * Creates the selection path for the given TextPosition.
	 * @param textPosition TextPosition of this highlight
	 * @param mViewer The Viewer
	 * @param pageIndex Zero-based page index
	 */
	public SearchHighlight(TextPosition textPosition, DocumentViewer mViewer, int pageIndex)
	{
		PDFPage page = mViewer.getDocument().getPage(pageIndex);
		// The path is built once, when the highlight is created, for the page at pageIndex.
		path = textPosition.getSelectionPath(textPosition, page);
		this.pageIndex = pageIndex;
	}
	
	
	/**
	 * Returns page index (0-based) where this search result is located
	 * 
	 * @return page index (0-based) where this search result is located
	 */
	public int getPageIndex() {
		return pageIndex;
	}
}
