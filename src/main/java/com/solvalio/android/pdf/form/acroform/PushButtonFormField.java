/*
 * Represents a push button form field that can hold an image as base64 text. Whether the button
 * takes an image is read from its XML configuration, which must have a ui node with an imageEdit
 * child. setImage and clearImage rely on that check, store the value on the field node and pass it
 * on to each PushButtonWidget2 widget. setColor rebuilds the field's DA entry from the
 * descriptor's font and a new text color, then asks each widget to refresh. The inherited hooks
 * for XML state, body writing and value handling do nothing for this type.
 */
package com.solvalio.android.pdf.form.acroform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.appearance.Annotation2;
import com.solvalio.android.pdf.annotations.appearance.PushButtonWidget2;
import com.solvalio.android.pdf.form.PushButtonField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.colorspace.CmykColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.notes.javascript.Color;

import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

public class PushButtonFormField extends FormField2 implements PushButtonField {
    /**
     * Returned by getFieldTypeDesc as this field's type description.
     */
    public static final String TYPE_NAME = "PushButton";

    @Override
    public void clearImage()
            throws PDFException {
        // The hasImage check comes first because setImage throws for non-image buttons; for those,
        // clearing does nothing.
        if (hasImage()) {
            setImage(null);
        }
    }

    @Override
    protected void writeBody(CountingOutputStream os) {

    }

    @Override
    protected void initWidgets(BaseFormField backedFormField, PdfDictionary resources) {

    }

    @Override
    protected void setState(DebugNode field, boolean beforeAttach) {

    }

    @Override
    protected void saveState(DebugNode field) {

    }

    @Override
    protected void readXml(DebugNode field) {

    }

    @Override
    protected void restoreState(DebugNode field) {

    }

    @Override
    protected void setValue2(Object object)
            throws PDFException {

    }

    @Override
    protected void clearState()
            throws PDFException {

    }

    @Override
    protected boolean isEnabledOr(boolean reason) {
        return false;
    }

    @Override
    protected boolean isTerminal() {
        return true;
    }

    protected PushButtonFormField(AcroFormImpl acroform, BaseFormField parent, PdfDictionary field,
                                  PageResources defaultResources, ResourceContext ctx, int fieldsInhTags, int widgetInhTags,
                                  Destinations destinations, boolean needsAppearance, Stack<BaseFormField> treeStack)
            throws PDFException {
        super(acroform, parent, field, defaultResources, ctx, fieldsInhTags, widgetInhTags, destinations,
                needsAppearance, treeStack);
    }

    /**
     * Decodes a base64 image from the field value.
     *
     * @param value base64-encoded image data.
     * @return decoded Bitmap, or null if the value is empty or cannot be decoded.
     */
    private Bitmap decodeImage(String value) {
        if (value == null || value.trim().length() == 0)
            return null;

        try {
            byte[] decoded = Base64.decode(value, Base64.DEFAULT);
            // Base64.decode throws on malformed text and BitmapFactory returns null for bytes it
            // cannot read, so both cases end as null.
            return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Passes the given value string to all PushButtonWidget2 annotations of this field.
     *
     * Called by setImage() after the value is stored in the field node.
     *
     * @param value base64-encoded image data to apply to all widgets.
     */
    private void applyImageToWidgets(String value)
            throws PDFException {
        Vector<Annotation2> wids = getWidgets();
        // A field with no widgets, or a null list, is a no-op; widgets that are not PushButtonWidget2
        // are skipped.
        if (wids != null && wids.size() > 0) {
            for (int iIdx = 0; iIdx < wids.size(); iIdx++) {
                Annotation2 ann = wids.get(iIdx);
                if (ann instanceof PushButtonWidget2) {
                    ((PushButtonWidget2) ann).setImageData(value);
                }
            }
        }
    }

    @Override
    public String getFieldTypeDesc() {
        return TYPE_NAME;
    }

    public boolean hasImage() {
        // Both config and fieldNode must exist; setImage writes to fieldNode once this returns
        // true.
        if (config != null && fieldNode != null) {
            DebugNode xmlUi = config.child("ui");
            if (xmlUi != null && xmlUi.child("imageEdit") != null) {
                return true;
            }
        }
        return false;
    }

    public void setImage(String value)
            throws PDFException {
        if (!hasImage()) {
            // Non-image buttons fail here before the node or any widget is changed.
            throw new PDFException("Button field is not an image field.");
        }

        //call before applyImageToWidgets
        fieldNode.setValue(value);

        applyImageToWidgets(value);
    }

    @Override
    protected void applyConfig(DebugNode field, DebugNode src)
            throws PDFException {
        DebugNode xmlUi = src.child("ui");
        // The check reads src, the config being applied, rather than the stored config.
        // decodeImage returns null instead of throwing, so a malformed value does not make
        // applyConfig fail.
        if (xmlUi != null && xmlUi.child("imageEdit") != null) {
            decodeImage(field.getValue());
        }
    }

    @Override
    public boolean isEmpty() {
        // A push button is always reported as holding a value.
        return false;
    }

    @Override
    protected void appendValue(StringBuffer sb, boolean bPart)
            throws UnsupportedEncodingException {

    }

    public void setColor(int newColor) {
        // The component count picks the operator: 4 gives CMYK "k", 1 gives gray "g", any other
        // count "rg".
        float[] newColorf = Color.getColorComponents(newColor);

        // The descriptor gets the int color as given, while the DA string gets the float
        // components.
        getDescriptor().setTextColor(newColor);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < newColorf.length; i++) {
            sb.append("" + newColorf[i] + " ");
        }

        if (newColorf.length == 4) {
            getDescriptor().setStrokeColor(CmykColorSpace.getInstance());
            sb.append("k");
        } else if (newColorf.length == 1) {
            getDescriptor().setStrokeColor(GrayColorSpace.getInstance());
            sb.append("g");
        } else {
            getDescriptor().setStrokeColor(RgbColorSpace.getInstance());
            sb.append("rg");
        }

        //add default appearance
        PdfString dr = new PdfString("/" + getDescriptor().getFontName() + " " + getDescriptor().getFontSize() + " " + "Tf "
                + sb.toString());
        // Font name and size come from the descriptor. For font Helv, size 12 and components 1, 0,
        // 0 the entry becomes "/Helv 12.0 Tf 1.0 0.0 0.0 rg", replacing any earlier DA.
        getDictionary().put("DA", dr);


        Vector<Annotation2> vctAnnotations = getWidgets();

        // Each widget is told the value changed so it can redraw with the new DA; a failure is
        // printed and the loop goes on to the next widget.
        for (int i = 0; i < vctAnnotations.size(); i++) {
            Annotation2 ant = vctAnnotations.get(i);
            try {
                ant.fieldValueChanged();
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }
    }
}
