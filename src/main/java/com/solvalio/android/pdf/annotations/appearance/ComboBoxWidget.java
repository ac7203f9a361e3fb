/*
 * Keeps a combo-box form widget's on-page appearance in step with its selected value. render picks
 * the text to show, preferring the display value. If the document has a JavaScript handler, it
 * formats the text on a background task before calling updateAppearance. Otherwise it calls
 * updateAppearance directly. updateAppearance finds or creates the /AP /N stream and either builds
 * it fresh or splices a new /Tx ... EMC block into the existing content. It then drops the cached
 * drawings and fires a document change. draw overlays a filled corner triangle when the dropdown
 * render hint is on, and fitFontSize shrinks the font to fit the widget's box.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.WidgetCombo;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.form.acroform.ComboBoxField;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.ContentWriter;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.TransformResult;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.fonts.FontInfo;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.pdfViewer.model.TextState;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.text.NumberFormat;

public class ComboBoxWidget extends Annotation2 implements WidgetCombo {

    @Override
    public void draw(Canvas canvas, boolean forPrinting) {
        // The base appearance is painted first so the triangle ends up on top of it.
        super.draw(canvas, forPrinting);

        if (PDFRenderHints.isRenderDropdown()) {
            drawDropdownArrow(canvas);
        }
    }

    /**
     * formatWithJavaScript runs off the UI thread, and onPostExecute applies the result on the
     * main thread; a PDFException there is only printed, leaving the previous appearance in place.
     */
    private class UpdateJavascriptAppearanceFromAuthorFontSize extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return formatWithJavaScript(params[0]);
        }

        @Override
        protected void onPostExecute(String newValue) {
            try {
                updateAppearance(newValue);
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void render(com.solvalio.android.pdfProcess.metadata.ContentWriter processContext, PdfStrokeStyle pdfStyle) throws PDFException {
        String value = ((ComboBoxField) getField()).getValue();
        String displayValue = ((ComboBoxField) getField()).getDisplayValue(value);
        // A blank display value falls back to the raw value, so a value "CA" with display
        // "California" is drawn as "California", while a value with no display text is drawn as
        // itself.
        value = ErrorDialogHelper.isBlank(displayValue) ? value : displayValue;
        UpdateJavascriptAppearanceFromAuthorFontSize taskUpdate = new UpdateJavascriptAppearanceFromAuthorFontSize();
        // With a JavaScript handler the appearance changes later, when the task finishes; any
        // exception thrown while starting the task is ignored and the appearance is left
        // untouched.
        if (getComboField().getForm().getDocument().getJSHandler() != null){
            try {
                taskUpdate.execute(value);
            } catch (Exception e) {
            }
        } else {
            updateAppearance(value);
        }
    }

    /**
     * Builds the /Tx marked-content appearance stream that shows the given value.
     */
    private byte[] buildAppearanceStream(String value, float width, float height) {
        // A font size of 0 is replaced by the current font info's size before any text is written.
        if (getFieldAppearance().getFontSize() == 0.0f) {
            FontInfo fontInfo = getFontInfoCopy();
            updateFontSize(fontInfo.getSize());
        }

        ContentWriter contentWriter = new ContentWriter();
        contentWriter.appendText("/Tx BMC q ");
        // Clips to the box inset by 1 unit on every side, so a 100 by 20 field writes "1 1 98.0
        // 18.0 re W n".
        contentWriter.appendText("1 1 " + (width - 2f) + " " + (height - 2f) + " re W n");
        contentWriter.appendText("\nBT\n");
        String ds = getAppearanceString();

        // Without a stored appearance string, the font operator is built from the descriptor's
        // font name and size.
        if (ds == null) {
            ds = "/" + formField.getDescriptor().getFontName() + " " +
                    formField.getDescriptor().getFontSize() + " Tf";
        }
        contentWriter.appendText(ds);

        // An empty value still gets the font selection but no Td or Tj, leaving the box blank.
        if (!NumberParser.isEmpty((Object) value)) {
            FontInfo fi = getFontInfoCopy();
            PointF textRef = alignTextPosition(fi, value, width, height, getHorzTextAlign());

            final NumberFormat format = Annotation2.DECIMAL_FORMAT;
            String strTextRefX = format.format(textRef.x);
            String strTextRefY = format.format(textRef.y);

            contentWriter.appendText("\n" + strTextRefX + " " + strTextRefY + " Td");
            contentWriter.appendText("\n(");
            // The value is encoded with the default font encoding and escaped, so parentheses or
            // backslashes cannot end the literal string early.
            contentWriter.appendRaw(PdfString.escape(FontEncoding.getDefault().encode(value, false), false, false));
            contentWriter.appendText(") Tj");
        }

        // Closes BT, q and BMC in the reverse of the order they were opened.
        contentWriter.appendText("\nET \nQ EMC");

        return contentWriter.toBytes();
    }

    /**
     * Returns the text origin for the field's horizontal alignment.
     */
    private PointF alignTextPosition(FontInfo fi, String value, float w, float h, int originalAlignment) {
        // The text width comes from a fresh TextState, so no character or word spacing is added.
        float fontWidth = (float) fi.getStringWidth(NumberParser.toStringOrEmpty(value).toCharArray(), new TextState());

        float x;
        // For w = 100 and a text width of 40, alignment 4 gives x = 58 with a 2-unit right margin,
        // alignment 0 gives x = 30, and any other value gives x = 2.
        if (originalAlignment == 4) {
            x = w - fontWidth - 2;
        } else if (originalAlignment == 0) {
            x = (w - fontWidth) / 2;
        } else {
            x = 2f;
        }

        // Centers vertically from ascent and descent; h = 20, ascent 8 and descent -2 give y = (20
        // - 8 - 2) / 2 = 5.
        float y = (h -fi.getAscent() + fi.getDescent()) / 2;

        return new PointF(x, y);
    }

    public ComboBoxWidget(float pageHeight, BaseFormField formField) {
        super(pageHeight, formField);
    }

    private void drawDropdownArrow(Canvas canvas) {
        // Get width and height from the rotated rectangle
        TransformResult transform = NumberParser.buildRectTransform(-getRotationAngle(), getRectangle());
        // Sizes are taken from the rectangle's unrotated frame, and concatenating the matrix lets
        // the path use plain 0..w, 0..h coordinates.
        float unalteredWidth = Math.abs(transform.size.x);
        float unalteredHeight = Math.abs(transform.size.y);
        float w = unalteredWidth;
        float h = unalteredHeight;

        canvas.concat(transform.matrix);

        float scale = h / 3f; // Vertical segment = 1/3 height of field.
        Paint paint = new Paint();
        paint.setMaskFilter(null);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        Path path = new Path();
        // A right triangle with legs of h/3 sits in the corner at (w, h); an 18-unit-high field
        // gets 6-unit legs.
        path.moveTo(w - scale, h);
        path.lineTo(w, h);
        path.lineTo(w, h - scale);
        path.close();
        canvas.drawPath(path, paint);
    }

    private void updateAppearance(String value) throws PDFException {
        // Pointers to existing structures that we may update in place
        PdfDictionary apDict = null;

        //Existent streams
        PdfObject streamObj = null;

        PdfDictionary dictionary = this.dictionary;
        PdfDictionary resources = ((BaseFormField) getField()).getForm().getResourceDict();

        if (dictionary != null) {
            // A widget with no /AP entry gets an empty one, so a normal stream can always be
            // attached.
            apDict = (PdfDictionary) dictionary.getResolvedIgnoreCase("AP");
            if (apDict == null) {
                apDict = new PdfDictionary();
                dictionary.put("AP", apDict);
            }

            streamObj = apDict.getResolvedIgnoreCase("N");

            TransformResult transform = NumberParser.buildRectTransform(getRotationAngle(), getRectangle());
            float width = Math.abs(transform.size.x);
            float height = Math.abs(transform.size.y);

            // A new stream is given a BBox of 0 0 width height and a copy of the form's resource
            // dictionary, and it is stored under /N as an indirect reference.
            if (streamObj == null) {
                // Stream missing
                PDFStream stream = new PDFStream();

                PdfArray bbox = new PdfArray();
                bbox.add(new PdfNumber(0d));
                bbox.add(new PdfNumber(0d));
                bbox.add(new PdfNumber(width));
                bbox.add(new PdfNumber(height));
                stream.put("BBox", bbox);
                if (resources != null) {
                    stream.put("Resources", resources.copy());
                }
                byte[] newStreamContent = buildAppearanceStream(value, width, height);
                stream.setContent(newStreamContent);
                apDict.putReference("N", stream);
            } else if (streamObj instanceof PDFStream) {
                PDFStream stream = (PDFStream) streamObj;
                byte[] appearanceStream = stream.getContent();
                // The bytes are decoded with the platform default charset, so the /Tx and EMC
                // search runs on text.
                String content = new String(appearanceStream);

                // The form resources are merged in before the content is rewritten, so the font
                // named by the new block can be found.
                mergeResources(stream, resources);

                // Keeps everything before the first /Tx and after the last EMC; "A /Tx BMC ... EMC
                // B" becomes "A " plus the new block plus " B". Content with no /Tx is replaced
                // entirely.
                int cutPoint = content.indexOf("/Tx");
                int cutPointEnd = content.lastIndexOf("EMC");
                byte[] newStreamContent;

                if (cutPoint < 0) {
                    newStreamContent = buildAppearanceStream(value, width, height);
                } else {
                    String content1 = content.substring(0, cutPoint);
                    String content2 = content.substring(cutPointEnd + 3, content.length());
                    ContentWriter contentWriter = new ContentWriter();
                    contentWriter.appendText(content1);
                    contentWriter.appendRaw(buildAppearanceStream(value, width, height));
                    contentWriter.appendText(content2);
                    newStreamContent = contentWriter.toBytes();
                }

                stream.setContent(newStreamContent);
            }
        }

        // nullify all cached appearance streams
        drawingPicture = null;
        drawingAppearance = null;

        fireDocumentChanged();
    }

    @Override
    protected void generateAppearance(PdfDictionary dictionary, ResourceContext context, PageResources resources, Destinations dests,
                                          float pageHeight) throws PDFException {
        // Only the /AS state name is recorded here; no stream is built, and the page resources are
        // merely ensured to exist before the appearance event fires.
        PdfName currentAppearanceState = (PdfName) dictionary.getResolvedIgnoreCase("AS");
        if (currentAppearanceState != null) {
            appearanceState = currentAppearanceState.getName();
        }

        if (resources != null) {
            resources.getOrCreateResources(null, false);
        }

        fireAppearanceEvent((PDFDocument) null, false);
    }

    @Override
    public void fieldValueChanged() throws PDFException {
        // A descriptor font size of 0 means the size is recomputed for each new value before the
        // base class handles the change.
        if (((BaseFormField) getField()).getDescriptor().getFontSize() == 0) {
            fitFontSize();
        }
        super.fieldValueChanged();
    }

    public void fitFontSize() {
        PointF point = NumberParser.buildRectTransform(getRotationAngle(), getRectangle()).size;
        double width = Math.abs(point.x);

        final float MAX_FONT_SIZE = 42.f;
        final double FONT_HEIGHT_FACTOR = .62;
        // The font height is 62% of the box height capped at 42, so a 30-unit box allows 18.6 and
        // a 100-unit box allows 42.
        float fontHeight = Math.min(MAX_FONT_SIZE, (float) (Math.abs(point.y) * FONT_HEIGHT_FACTOR));
        String currentValue = getComboField().getValue();
        // A null value leaves the font unchanged.
        if (currentValue == null) return;

        FontInfo fontInfo = getFontInfoCopy();

        double textWidth = fontInfo.getStringWidth(currentValue.toCharArray(), new TextState());

        // Scales the current size so the text spans the width, with a floor of 4. A width of 100
        // and a text width of 50 at size 12 propose 24, and min(18.6, 24) picks 18.6. An empty
        // value measures 0, so the proposal is infinite and the height limit wins.
        float proposedSize = Math.max(4.f, (float) (width / textWidth) * fontInfo.getSize());
        fontInfo = fontInfo.deriveFont(Math.min(fontHeight, proposedSize));
        setFontInfo(fontInfo);
    }

    public ComboBoxField getComboField() {
        return (ComboBoxField) formField;
    }
}
