/*
 * Models a form field that only groups child fields and holds no value of its own. Each operation
 * with real work walks the inherited kids list in order and hands the work to each child. These
 * operations join child values into a '&'-separated string, write a /Kids array of inline
 * dictionaries, and save or load state through DebugNode trees. Loading matches XML field nodes to
 * children by name, so the children must already exist before readXml runs. The remaining
 * overrides are empty, so refresh, clearing and value setting do nothing at this level.
 */
package com.solvalio.android.pdf.form.acroform;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.xml.DebugNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

public class ContainerFormField extends BaseFormField {

    public static final String CONTAINER_TYPE = "Container";

    @Override
    public String getFieldType() {
        // a container has no field type of its own
        return null;
    }

    @Override
    public String getFieldTypeDesc() {
        return CONTAINER_TYPE;
    }

    @Override
    public void refresh() throws PDFException {
    }

    @Override
    protected void initWidgets(BaseFormField p, PdfDictionary dict) {
    }


    /**
     * Joins the values of enabled children with '&', with no leading or trailing separator. For
     * kids A, B and C where B is not enabled, the buffer gets A's value, then '&', then C's value.
     * The flag added tracks whether anything has been written yet.
     */
    protected void appendValue(StringBuffer sb, boolean useNames) throws UnsupportedEncodingException {
        if (kids != null && kids.size() > 0) {
            boolean added = false;
            for (int i = 0; i < kids.size(); i++) {
                BaseFormField kid = (BaseFormField) kids.get(i);

                if (kid.isEnabledOr(useNames)) {

                    if (added)
                        sb.append('&');

                    kid.appendValue(sb, useNames);
                    added = true;

                }
            }
        }
    }

    /**
     * Writes each child inline as a dictionary inside a /Kids array. With a non-null but empty
     * list, the output is still an empty /Kids array.
     */
    protected void writeBody(CountingOutputStream pdfout) throws PDFException, IOException {
        if (kids != null) {
            pdfout.writeString("/Kids [\n");
            for (int i = 0; i < kids.size(); i++) {
                BaseFormField kid = (BaseFormField) kids.get(i);
                pdfout.writeString("<<\n");
                kid.writeEntries(pdfout);
                pdfout.writeString(">>\n");
            }
            pdfout.writeString("]\n");
        }
    }

    protected ContainerFormField(AcroFormImpl frm, BaseFormField parent, PdfDictionary dict, PageResources parentRes,
                                 ResourceContext resCtx, int depth, int index, Destinations dests, boolean addPage, Stack<BaseFormField> resolvedFields)
            throws PDFException {
        super(frm, parent, dict, parentRes, resCtx, depth, index, dests, addPage, resolvedFields);
    }

    @Override
    public boolean isEmpty() {
        // A container reports itself as non-empty no matter how many kids it has.
        return false;
    }

    @Override
    protected void saveState(DebugNode parent) {
        // Each child saves itself straight into the given node, so the children's entries sit side
        // by side under the caller's node with no level for the container.
        if (kids != null) {
            for (int i = 0; i < kids.size(); i++) {
                BaseFormField kid = (BaseFormField) kids.get(i);
                kid.saveField(parent);
            }
        }
    }

    @Override
    protected void restoreState(DebugNode parent) {
    }

    /**
     * Writes the state of all kids, optionally nested under a node named after this field.
     */
    @Override
    protected void setState(DebugNode parent, boolean savePosition) {
        // When positions are kept, a node named by safeFieldName is inserted and becomes the
        // parent for all kids. The same flag is passed down, so nested containers each add their
        // own level.
        if (savePosition) {
            DebugNode save = new DebugNode(safeFieldName());
            parent.addChild(save);
            parent = save;
        }
        if (kids != null) {
            for (int i = 0; i < kids.size(); i++) {
                BaseFormField kid = (BaseFormField) kids.get(i);
                kid.setState(parent, savePosition);
            }
        }
    }

    @Override
    protected void clearState() throws PDFException {
    }

    @Override
    protected void readXml(DebugNode parent) throws PDFException {
        Vector fields = parent.getChildren("field");
        if (fields != null && fields.size() > 0) {
            for (int i = 0; i < fields.size(); i++) {
                DebugNode field = (DebugNode) fields.get(i);
                if (field != null) {
                    String name = NumberParser.asString(field.getAttribute("name"));
                    if (name != null) {
                        // XML nodes without a name attribute, or whose name matches no child, are
                        // skipped silently.
                        BaseFormField fldPage = findChild(name);
                        if (fldPage != null) {
                            fldPage.load(field);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void applyConfig(DebugNode cfg, DebugNode plat) throws PDFException {
    }

    @Override
    protected void setValue2(Object v) throws PDFException {
    }
    
    @Override
    protected boolean isTerminal() {
    	return false;
    }
}
