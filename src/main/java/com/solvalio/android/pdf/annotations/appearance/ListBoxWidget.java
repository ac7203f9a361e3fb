/*
 * Builds and refreshes the normal ("N") appearance stream of a list box form widget as raw PDF
 * content operators. generateAppearance records the widget's appearance state and then calls
 * render, which either creates a new appearance stream with a bounding box and copied form
 * resources or rewrites the marked /Tx…EMC section of an existing stream. createAppearanceContent
 * writes the drawing itself: a clip, a fill rectangle behind each selected row, then one text line
 * per option, scrolled so that the first selected entry stays visible. After each render the
 * cached drawing is cleared and listeners are notified.
 */
package com.solvalio.android.pdf.annotations.appearance;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetList;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.form.acroform.ListBoxField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.ContentWriter;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.TransformResult;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.fonts.FontInfo;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.util.Vector;

public class ListBoxWidget extends Annotation2 implements WidgetList {

	public ListBoxWidget(float zoom, BaseFormField fld) {
		super(zoom, fld);

	}

	@Override
	protected void generateAppearance(PdfDictionary d, ResourceContext resources, PageResources pageRsrcs, Destinations dests,
			float zoom) throws PDFException {
		// The AS entry, when present, becomes the state that the base class draws with.
		PdfName as = (PdfName) d.getResolvedIgnoreCase("AS");
		if (as != null)
			appearanceState = as.getName();
		
		if( pageRsrcs != null)
			pageRsrcs.getOrCreateResources(null, false);
		// The arguments are null because this class's render reads neither of them and works only
		// from the widget dictionary and the field.
		render(null, null);
	}

	@Override
	protected void render(com.solvalio.android.pdfProcess.metadata.ContentWriter renderContext, PdfStrokeStyle style) throws PDFException {
		PdfDictionary dict = dictionary;
		PdfDictionary resources = ((BaseFormField) getField()).getForm().getResourceDict();
		// These are the currently selected export values; they decide which rows are highlighted
		// and drawn with white text.
		Vector vValues = ((ListBoxField)getField()).getValues();
		
		if (dict != null) {
			PdfDictionary ap = (PdfDictionary) dict.getResolvedIgnoreCase("AP");
			if (ap == null) {
				ap = new PdfDictionary();
				dict.put("AP", ap);
			}

			PdfObject n = ap.getResolvedIgnoreCase("N");

			PdfArray rectArray = (PdfArray) dict.getResolvedIgnoreCase("Rect");

			// The size comes from the rectangle after the widget rotation is applied; it is taken
			// as an absolute value so the BBox and the row layout use positive extents.
			TransformResult rectTrans = NumberParser.buildRectTransform(getRotationAngle(), getRectangle());
			double width = Math.abs(rectTrans.size.x);
			double height = Math.abs(rectTrans.size.y);

			if (n == null) {
				PDFStream stream = new PDFStream();

				// A new stream's BBox spans 0 0 width height, the same coordinate space the
				// generated operators assume.
				PdfArray bboxArray = new PdfArray();
				bboxArray.add(new PdfNumber(0.0));
				bboxArray.add(new PdfNumber(0.0));
				bboxArray.add(new PdfNumber(width));
				bboxArray.add(new PdfNumber(height));
				stream.put("BBox", bboxArray);

				if (resources != null) {
					// The form's default resources are copied so the font named in the appearance
					// string can be resolved by the stream.
					stream.put("Resources", resources.copy());
				}

				stream.setContents(createAppearanceContent(vValues, width, height));

				ap.putReference("N", stream);
			} else if (n instanceof PDFStream) {
				PDFStream nStream = (PDFStream) n;
				byte[] currentContent = nStream.getContents();
				String currContentStr = new String(currentContent);

				// update the resources.
				mergeResources(nStream, resources);

				// Only the span from the first "/Tx" to the last "EMC" is regenerated, so any
				// content the stream has outside that marked section is kept.
				int tfIndex = currContentStr.indexOf("/Tx");
				int emcIndex = currContentStr.lastIndexOf("EMC");

				byte[] contentArray;
				if (tfIndex < 0) {
					contentArray = createAppearanceContent(vValues, width, height);
				} else {
					// replace the marked /Tx ... EMC section, keep the content around it
					String contentbefore = currContentStr.substring(0, tfIndex);
					// The 3 skips the "EMC" keyword itself, because the regenerated block writes
					// its own closing EMC.
					String contentafter = currContentStr.substring(emcIndex + 3, currContentStr.length());

					ContentWriter writer = new ContentWriter();
					writer.appendText(contentbefore);
					writer.appendRaw(createAppearanceContent(vValues, width, height));
					writer.appendText(contentafter);

					contentArray = writer.toBytes();
				}

				nStream.setContents(contentArray);
			}
		}

		// Clearing both cached renderings makes the next draw rebuild them from the updated
		// stream.
		drawingPicture = null;
		drawingAppearance = null;
		
		fireDocumentChanged();
	}
	
	@Override
	public boolean isHighlighted() {
		return false;
	}
	
	public ListBoxField getListField() {
		return (ListBoxField) formField;
	}

	private byte[] createAppearanceContent(Vector vValues, double width, double height) {
		FontInfo fi = getFontInfoCopy();
		double lineHeight = fi.getLineHeight();
		ContentWriter writer = new ContentWriter();
		writer.appendText("/Tx BMC q ");
		// Clips everything that follows to the box inset by one unit on every side.
		writer.appendText("\n1 1 " + Annotation2.DECIMAL_FORMAT.format(width - 2) + " "
				+ Annotation2.DECIMAL_FORMAT.format(height - 2) + " re W n");

		// The indices of the selected values are positions in the option list; a row with 1-based
		// number i spans from height - i*lineHeight up to height - (i-1)*lineHeight.
		int[] iSelIndexes = getListField().getIndices(vValues);
		
		// scroll the list so that the first selected entry is visible
		double dYOffset = 0;
		if ( iSelIndexes != null && iSelIndexes.length >= 1 ) {
			int iSelIndex = iSelIndexes[0] + 1;
			
			dYOffset = iSelIndex * lineHeight;
			
			// Example with lineHeight 10, height 30 and first selected index 4: row 5 gives 50,
			// then 50 + 1 - 30 = 21, which is positive, so it becomes 22, and the highlight y of
			// 30 - 50 - 1 + 22 = 1 puts that row at the bottom edge. With index 0 the result is
			// -19, which is clamped to 0, so there is no scrolling.
			dYOffset = dYOffset + 1 - height;
			
			if ( dYOffset < 0 ) 
				dYOffset = 0;
			else 
				dYOffset += 1;
		}
		
		for ( int x = 0; x < iSelIndexes.length; x++ ) {
			// Sets the fill colour of the highlight rectangle drawn for each selected row.
			writer.appendText("\n0.1922 0.4157 0.7725 rg");
			int i = iSelIndexes[x] + 1;
			writer.appendText("\n1 " + Annotation2.DECIMAL_FORMAT.format(height - (i * lineHeight) - 1 + dYOffset) + " "
					+ Annotation2.DECIMAL_FORMAT.format(width - 2) + " " + Annotation2.DECIMAL_FORMAT.format(lineHeight) + " re f");
		}

		writer.appendText("\nBT\n");
		// The field's own appearance string is preferred, and the descriptor's font name and size
		// serve as the Tf fallback.
		String sVar = getAppearanceString();
		if (sVar == null) {
			sVar = "/" + formField.getDescriptor().getFontName() + " " + formField.getDescriptor().getFontSize()
					+ " Tf";
		}
		writer.appendText(sVar);

		// The text origin starts at the top edge, adjusted by the font descent and the scroll
		// offset; each option first moves down one lineHeight with Td, so option i lands on the
		// baseline of row i+1.
		writer.appendText("\n1 0 0 1 1 "
				+ Annotation2.DECIMAL_FORMAT.format(height + fi.getDescent() - 2 + dYOffset) + " Tm");
		
		Vector vExportValues = getListField().getExportOptions();
		
		if (vExportValues != null && vExportValues.size() > 0) {
			for (int i = 0; i < vExportValues.size(); ++i) {
				String sName = getListField().getDisplayOption(i); 
				
				// A selected option is drawn with white text ("1 g") over its highlight, and the
				// fill is reset to black ("0 g") afterwards. Both branches advance by one line
				// even when the display name is null, so later rows stay aligned with their
				// highlights.
				if ( vValues.contains(vExportValues.get(i))) {
					writer.appendText("\n1 g");
					writer.appendText("\n0 " + Annotation2.DECIMAL_FORMAT.format(-lineHeight) + " Td");
					if ( sName != null ){
						writer.appendText("\n(");
						// The display text is encoded with the default font encoding and escaped
						// so that parentheses and backslashes remain valid inside a PDF string
						// literal.
						byte[] sEscapedString = PdfString.escape(FontEncoding.getDefault().encode( sName, false), false, false);
						writer.appendRaw(sEscapedString);
						writer.appendText(") Tj");
					}
					writer.appendText("\n0 g");
				} else {
					writer.appendText("\n0 " + Annotation2.DECIMAL_FORMAT.format(-lineHeight) + " Td");
					if ( sName != null ){
						writer.appendText("\n(");
						byte[] sEscapedString = PdfString.escape( FontEncoding.getDefault().encode( sName, false), false, false);
						writer.appendRaw(sEscapedString);
						writer.appendText(") Tj");
					}
				}
			}
		}
		writer.appendText("\nET \nQ EMC");
		return writer.toBytes();
	}
}
