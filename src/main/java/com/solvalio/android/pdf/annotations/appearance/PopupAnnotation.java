/*
 * Represents a popup note whose own state is a single open flag. The flag moves between the PDF
 * Open boolean, read in parseDictionary and written by populateDictionary, and the DebugNode
 * "open" value of "yes" or "no" produced by toProperties. New instances set a white color and the
 * printable, no-zoom and no-rotate flags. draw replays drawingPicture when one is set, and render
 * writes no PDF content.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Popup;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

public class PopupAnnotation extends BaseAnnotation implements Popup {

	private boolean open = false;
	
	public PopupAnnotation(float pageHeight) {
		super(pageHeight);
		
		setColor(Color.WHITE);
		setPrintable(true);
		setNoZoom(true);
		setNoRotate(true);
	}

	/**
	 * Uses a page height of 0 before applying the flag.
	 */
	public PopupAnnotation(boolean value) {
		this(0);
		
		setOpen(value);
	}

	/**
	 * Fills the given dictionary with the popup subtype and the open flag
	 * held by the given {@link DebugNode}.
	 * 
	 * @param props
	 *            instance of {@link DebugNode} holding the values to write
	 * @param dict
	 *            the {@link PdfDictionary} to fill
	 */
	protected static void populateDictionary(DebugNode props, PdfDictionary dict) throws PDFException {
		dict.put("Subtype", new PdfName("Popup"));

		String open = props.getString("open");

		// Only the exact string "yes" writes true; a missing value or any other text, including
		// "Yes", writes false.
		dict.put("Open", open == null || !open.equals("yes") ? new PdfBoolean(false) : new PdfBoolean(true));
	}

	@Override
	protected void parseDictionary(PdfDictionary dict, ResourceContext resources, PageResources pageResources, Destinations destinations, float scale) throws PDFException {
		// A missing Open entry keeps the current flag; a value that is not a PdfBoolean fails the
		// cast.
		PdfBoolean po = (PdfBoolean)dict.getResolvedIgnoreCase("Open");
		if (po != null) {
			open = po.getValue();
		}
	}

	@Override
	public void draw(Canvas c, boolean forPrint) {
		// getDrawingPicture here returns the field without recording, so nothing is drawn until a
		// picture has been assigned.
		if (this.getDrawingPicture() != null) {
			c.drawPicture(this.getDrawingPicture());
		}
	}

	@Override
	public void render(ContentWriter renderer, PdfStrokeStyle state) {
	}
	
	public void reset() {
		
	}

	@Override
	protected DebugNode toProperties() throws PDFException {
		DebugNode props = new DebugNode("popup");
		props.put("open", (Object) (isOpen() ? "yes" : "no"));

		return props;
	}

	@Override
	public String getSubtype() {
		return "Popup";
	}
	
	@Override
	public Picture getDrawingPicture() {
		return drawingPicture;
	}
	
	@Override
	public boolean isOpen() {
		return open;
	}
	
	@Override
	public void setOpen(boolean open) {
		this.open = open;
	}

	@Override
	public String getDisplayName() {
		return "Sticky note";
	}
}
