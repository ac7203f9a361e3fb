/*
 * Extends the PDF toolkit's notes view so form widgets are filled through the app's own dialogs.
 * Text fields get an input dialog, combo and list fields get a list dialog, and signature fields
 * are handed to the registered OnWidgetListener. Checkboxes and other annotations fall through to
 * the toolkit's default handling. The listener receives redraw after each value change, so it must
 * be set before widgets are tapped. Taps are ignored while Main has a selected item or is in add
 * mode. checkFormFieldsClosed locks every non-signature field as long as no signature field has
 * been signed.
 */
package de.melrobex.signosign.helperclasses;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.annotations.WidgetCheckBox;
import com.solvalio.android.pdf.annotations.WidgetCombo;
import com.solvalio.android.pdf.annotations.WidgetList;
import com.solvalio.android.pdf.annotations.WidgetSignature;
import com.solvalio.android.pdf.annotations.WidgetText;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.form.ComboField;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.ListField;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import de.melrobex.signosign.Main;
import de.melrobex.signosign.R;
import de.melrobex.signosign.subclasses.DialogInput;
import de.melrobex.signosign.subclasses.DialogListViewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class MyNotesView extends QPDFNotesView {
    static private final String TAG = "Touch"; // Logging

    /**
     * Static, so it holds the context passed to the most recent single-argument constructor.
     */
    public static Context appContext;


    OnWidgetListener widgetListener = null;

    public MyNotesView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Only this constructor hides the toolbar and adds the search close button; the AttributeSet
     * constructor does neither.
     */
    public MyNotesView(Context context){
        super(context);
        // Main has its own buttons, annotation bar and search start: the toolkit's toolbar stays
        // hidden, also when a tap on a page shows its (then empty) container.
        getToolbar().setVisibility(GONE);

        appContext = context;
        ImageButton imgBtnClose = new ImageButton(appContext);
        imgBtnClose.setImageResource(R.drawable.cancelomega2);

        // The close button copies the layout params of the search toolbar's child at index 1 and
        // is inserted at index 1, so it sits where that child was and shifts it right. Tapping it
        // toggles the search bar.
        ViewGroup.LayoutParams params = getSearchToolbar().getChildAt(1).getLayoutParams();
        imgBtnClose.setLayoutParams(params);
        imgBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideSearch();
            }
        });

        getSearchToolbar().addView(imgBtnClose, 1);
    }


    public void setOnWidgetListener(OnWidgetListener listener) {
        widgetListener = listener;
    }


    public interface OnWidgetListener {
        /**
         * redraw specific Widget
         */
        void redraw(Widget widget);

        /**
         * Show signature input for specific field
         */
        void startSigning(WidgetSignature widgetSignature);

        void selectEntry(Widget widget);
    }


    @Override
    public Dialog initPageContextDialog(PDFPageView pageView, PointF point) {
        // The dialog is still built and returned, so callers get a non-null dialog, but it cancels
        // itself the moment it is shown.
        Dialog contextDialog = super.initPageContextDialog(pageView, point);

        //don't show page context menu
        contextDialog.setOnShowListener(new Dialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                dialog.cancel();
            }
        });

        return contextDialog;
    }

    /**
     * The scan stops at the first signed signature field. An exception while scanning leaves
     * hasSigned at its last value. The field type is recognized by its description text
     * "Signature". A field whose setReadOnly fails is logged and skipped, while a failure to get
     * the field list silently ends the method.
     */
    static public void checkFormFieldsClosed(PDFDocument openDocument) {
        boolean hasSigned = false;
        try {
            for (int i = 0; i < openDocument.getAcroForm().getSignatureFields().size(); i++) {
                hasSigned = ((SignatureField) openDocument.getAcroForm().getSignatureFields().get(i)).hasBeenSigned();
                if (hasSigned)
                    break;
            }
        }
        catch(Exception e){
            // ignore
        }

        //only close form fields if no signature has been done yet
        if (!hasSigned) {
            try {
                Vector<FormField> v = openDocument.getAcroForm().getFieldList();
                for (FormField ff : v) {
                    if (!ff.getFieldTypeDesc().equals("Signature")) {
                        try {
                            ff.setReadOnly(true);
                        }catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            }catch(Exception e){
                // ignore
            }
        }
    }

    // Touch the view
    @Override
    public AnnotComponent selectAnnotation(Annotation annot, int modifiers) {

        // Taps are dropped while Main.selected_item is set or Main.addmodus is 1.
        if (Main.selected_item != null || Main.addmodus == 1) {
            Log.d(TAG, "pressed canceled");
            return null;
        }

        Log.d(TAG, "Annotation pressed");
        Log.d(TAG, "Subtype: " + annot.getSubtype() + " Class: " + annot.getClass());


        // The dialog is prefilled with the field's current value, and the widget decides whether
        // input is multi-line. On OK the value is set and the widget redrawn; a PDFException is
        // printed and the redraw is skipped.
        if (annot instanceof WidgetText) {
            final WidgetText textWidget = (WidgetText) annot;
            final TextField tf = (TextField) textWidget.getField();

            FragmentManager fm = getActivity().getFragmentManager();
            DialogInput dialogInput = new DialogInput();
            dialogInput.setTitle(getActivity().getString(R.string.txt_field)+ " "+tf.getFieldName());
            dialogInput.setMessage(tf.getValue());
            dialogInput.setNegativeButton(getActivity().getString(R.string.cancel));
            dialogInput.setPositiveButton(getActivity().getString(R.string.btn_ok));
            dialogInput.setInputTypePassword(false);
            dialogInput.setMultiLine(textWidget.isMultiLine());
            dialogInput.setCommunicator(new DialogInput.Communicator() {
                @Override
                public void onDialogMessage(DialogInput.MessageReturn mr, String content) {


                    if (mr == DialogInput.MessageReturn.YES) {
                        try {
                            ((TextField) textWidget.getField()).setValue(content);
                            widgetListener.redraw(textWidget);
                        } catch (PDFException e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
            dialogInput.show(fm, "myDialog");

            // Returns null for widgets handled here instead of a component from the default
            // selection.
            return null;
        }
        // CheckBox
        else if (annot instanceof WidgetCheckBox) {
            WidgetCheckBox wcb = (WidgetCheckBox) annot;
            Log.d(TAG, "Value:" + wcb.getOnValue() + "; Caption: " + wcb.getCaption());
            return super.selectAnnotation(annot, modifiers);
        }
        // ComboBox
        else if (annot instanceof WidgetCombo) {
            // The dialog shows the display options, and the chosen index picks the export option
            // at the same position, so both lists must line up. For example, display "Germany" and
            // export "DE" at index 0 store "DE". fieldValueChanged runs before the redraw.
            final WidgetCombo wcb = (WidgetCombo) annot;
            final ComboField cf = (ComboField) wcb.getField();
            Vector v = cf.getDisplayOptions();

            final String[] StringList = new String[v.size()];
            for (int i = 0; i < v.size(); i++)
                StringList[i] = (String) v.get(i);



            FragmentManager fm = getActivity().getFragmentManager();
            DialogListViewActivity dialogInput = new DialogListViewActivity();
            dialogInput.setTitle(getActivity().getString(R.string.txt_field)+ " "+cf.getFieldName());

            List<String> listing = new ArrayList<String>();
            listing = Arrays.asList(StringList);
            // The dialog gets its own growable ArrayList copy of the display strings.
            dialogInput.setList(new ArrayList<String>(listing));

            try {
                dialogInput.setCommunicator(new DialogListViewActivity.Communicator() {
                    @Override
                    public void onDialogMessage(int selection) {
                        try {
                            String selectionString = (String)cf.getExportOptions().get(selection);

                            cf.setValue(selectionString);

                            ((ChoiceField) wcb.getField()).setValue(selectionString);
                            wcb.fieldValueChanged();
                            widgetListener.redraw(wcb);
                        } catch (PDFException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }catch(Exception e)
            {
                Log.d(TAG,e.getMessage());
            }
            dialogInput.show(fm,"myDialog");

            return null;

        }
        // ListBox
        else if (annot instanceof WidgetList) {
            // The chosen display string is mapped to its export value with getExportValue. Unlike
            // the combo case, there is no fieldValueChanged call, and redraw runs even when
            // setting the value threw.
            final WidgetList wcb = (WidgetList) annot;
            final ListField lf = (ListField) wcb.getField();
            Vector v = lf.getDisplayOptions();

            final String[] StringList = new String[v.size()];
            for (int i = 0; i < v.size(); i++)
                StringList[i] = (String) v.get(i);

            FragmentManager fm = getActivity().getFragmentManager();
            DialogListViewActivity dialogInput = new DialogListViewActivity();
            dialogInput.setTitle(getActivity().getString(R.string.txt_field)+ " "+lf.getFieldName());

            List<String> listing = new ArrayList<String>();
            listing = Arrays.asList(StringList);
            dialogInput.setList(new ArrayList<String>(listing));
            try {
                dialogInput.setCommunicator(new DialogListViewActivity.Communicator() {
                    @Override
                    public void onDialogMessage(int selection) {
                        try {
                            String selectionString = StringList[selection];
                            selectionString = ((ChoiceField) wcb.getField()).getExportValue(selectionString);
                            ((ChoiceField) wcb.getField()).setValue(selectionString);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        widgetListener.redraw(wcb);

                    }
                });
            }catch(Exception e)
            {
                Log.d(TAG,e.getMessage());
            }

            dialogInput.show(fm,"myDialog");

            return null;
        }
        // Signature
        else if (annot instanceof WidgetSignature) {
            // Signing is left entirely to the listener.
            widgetListener.startSigning((WidgetSignature)annot);
            return null;
        }
        return super.selectAnnotation(annot, modifiers);
    }

}
