/*
 * Shows the properties of a line annotation: stroke color and width, fill color and transparency,
 * and the shapes drawn at the line's start and end. The end shapes are kept as indexes into a list
 * of localized names built in initProps. Two read-only text fields show the current names. A tap
 * on either field, detected by a GestureDetector fed from onTouch, opens an OptionPickerDialog
 * whose choice is written back into that field. updateAnnot turns the shown names back into
 * indexes and pushes any that differ to the LineAnnotation. updateAnnotDefaults copies the
 * annotation's values into the line defaults when saving as default is on.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.notes.dialogs.signature.OptionPickerDialog;
import com.solvalio.notes.settings.LineAnnotSettings;
import com.solvalio.notes.views.UnEditableEditText;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Vector;

/**
 * This dialog inherits from ShapePropsDialog and shows the properties of the line annotation
 */
public class LinePropsDialog extends ShapePropsDialog implements View.OnTouchListener, GestureDetector.OnGestureListener {

	/**
	 * Line start and end styles are stored as indexes into styleNames. The list order must match
	 * the style codes that LineAnnotation uses.
	 */
	private ViewGroup contentPane;
	private Vector<String> styleNames;
	/**
	 * These are the style codes read from the annotation in initProps; updateAnnot compares the
	 * picked indexes with them to tell whether an end changed.
	 */
	private int lineStartIndex;		
	private int lineEndIndex;
    private EditText startEditText;
    private EditText endEditText;
    /**
     * This is the field touched last. onTouch sets it before the gesture detector runs, so
     * onSingleTapUp knows which field to open the picker for and to update.
     */
    private EditText activeEditText;
    /**
     * The detector receives each touch forwarded by onTouch and calls back this class's gesture
     * methods, of which only onSingleTapUp acts.
     */
    protected GestureDetector m_GestureScanner = new GestureDetector(this);

	public LinePropsDialog(Activity parent, AnnotComponent annotComp, boolean isDefault) {
		super (parent, annotComp, isDefault);
		
		// Both style fields share this dialog as their touch listener. styleNames and the two
		// indexes are set only in initProps, so it must have run before the lines below read them.
		getEndEditText().setOnTouchListener(this);
        getStartEditText().setOnTouchListener(this);
        startEditText.setText(styleNames.get(lineStartIndex));
        endEditText.setText(styleNames.get(lineEndIndex));

    }

	/**
	 * Creates the start-style field on first use as an UnEditableEditText with no cursor and a
	 * single line. A long localized name is cut at the end with an ellipsis, and the field first
	 * shows the localized "none".
	 */
	private EditText getStartEditText() {
        if (startEditText == null){
            startEditText = new UnEditableEditText(getContext());
            startEditText.setCursorVisible(false);
            startEditText.setSingleLine(true);
            startEditText.setEms(5);
            startEditText.setText(Localizer.getString("none"));
            startEditText.setEllipsize(TextUtils.TruncateAt.END);
        }
        return startEditText;
        
    }
    
    /**
     * Same set-up as the start field, for the line end.
     */
    private EditText getEndEditText() {
        if (endEditText == null){
            endEditText = new UnEditableEditText(getContext());
            endEditText.setCursorVisible(false);
            endEditText.setSingleLine(true);
            endEditText.setEms(5);
            endEditText.setText(Localizer.getString("none"));
            endEditText.setEllipsize(TextUtils.TruncateAt.END);
        }
        return endEditText;
        
    }

	@Override
	protected ViewGroup getPropsPane() {
		// The pane is built once and cached in vgPropsPane. It stacks four rows: color with width,
		// fill with transparency, then the start and end style fields aligned to the right.
		if (vgPropsPane == null){
			
			vgPropsPane = new LinearLayout(getContext());
			
			((LinearLayout)vgPropsPane).setOrientation(LinearLayout.VERTICAL);
			
			int buttonWidth = ErrorDialogHelper.dpToPx(ErrorDialogHelper.COLOR_BUTTON_WIDTH, vgPropsPane.getContext());
			int buttonHeight = ErrorDialogHelper.dpToPx(ErrorDialogHelper.COLOR_BUTTON_HEIGHT, vgPropsPane.getContext());
			int spacer = ErrorDialogHelper.dpToPx(5, vgPropsPane.getContext());
			int lastRowSpacer = ErrorDialogHelper.dpToPx(3, vgPropsPane.getContext());
			
			//Labels
			TextView lblColor = new TextView(vgPropsPane.getContext());
			TextView lblFill = new TextView(vgPropsPane.getContext());
			lblColor.setTextColor(Color.LTGRAY);
			lblFill.setTextColor(Color.LTGRAY);
			lblColor.setText(Localizer.getString("color"));
			lblFill.setText(Localizer.getString("fill"));
			// The labels are measured before layout so the wider one of each pair can set a shared
			// width, which lines up the controls of the first two rows.
			lblColor.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lblFill.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			//Make the two labels the width of the widest of the two with some spacing after.
			int lblWidth = Math.max(lblColor.getMeasuredWidth(), lblFill.getMeasuredWidth()) + spacer;
	        // For example, if the color label measures 40 px, the fill label 52 px and the spacer
	        // is 10 px, both labels get 62 px.
	        lblColor.setLayoutParams(new LinearLayout.LayoutParams(lblWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
	        lblFill.setLayoutParams(new LinearLayout.LayoutParams(lblWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
	        
	        TextView lblWidth2 = new TextView(vgPropsPane.getContext());
			TextView lblTransparency = new TextView(vgPropsPane.getContext());
			lblWidth2.setTextColor(Color.LTGRAY);
			lblTransparency.setTextColor(Color.LTGRAY);
			
			lblWidth2.setText(Localizer.getString("width"));
			lblTransparency.setText(Localizer.getString("transparencypercent"));
			lblWidth2.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lblTransparency.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			//Make the two labels the width of the widest of the two with some spacing after.
			int lblWidth3 = Math.max(lblWidth2.getMeasuredWidth(), lblTransparency.getMeasuredWidth()) + spacer;
	        // The same rule applies to the second column of labels, so the width and transparency
	        // fields start at the same x position.
	        lblWidth2.setLayoutParams(new LinearLayout.LayoutParams(lblWidth3, ViewGroup.LayoutParams.WRAP_CONTENT));
	        lblTransparency.setLayoutParams(new LinearLayout.LayoutParams(lblWidth3, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			//Button and textbox params
			getBColor().setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
			getBInternalColor().setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
			((LinearLayout.LayoutParams)getBColor().getLayoutParams()).rightMargin = spacer/2;
			((LinearLayout.LayoutParams)getBInternalColor().getLayoutParams()).rightMargin = spacer/2;
			// Both text fields get a fixed 70 dp width, built from a copy of a 70 dp by
			// wrap-content template.
			getEtBorderWidth().setLayoutParams(new LinearLayout.LayoutParams( new LinearLayout.LayoutParams(ErrorDialogHelper.dpToPx(70, vgPropsPane.getContext()), ViewGroup.LayoutParams.WRAP_CONTENT)));
			getEtTransparency().setLayoutParams(new LinearLayout.LayoutParams( new LinearLayout.LayoutParams(ErrorDialogHelper.dpToPx(70, vgPropsPane.getContext()), ViewGroup.LayoutParams.WRAP_CONTENT)));
			
			//First row
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = mTabPadding;
			lp.topMargin = mTabPadding;
			lp.rightMargin = mTabPadding;
			// Only the first row has mTabPadding above it. Rows one to three end with the 3 dp
			// gap, and the last row has none.
			lp.bottomMargin = lastRowSpacer;
			
			LinearLayout controlpanel = new LinearLayout(vgPropsPane.getContext());
			controlpanel.setLayoutParams(lp);
			
			controlpanel.addView(lblColor);
			controlpanel.addView(getBColor());
			controlpanel.addView(lblWidth2);
			controlpanel.addView(getEtBorderWidth());
			
			((LinearLayout)vgPropsPane).addView(controlpanel);
			
			//Second row
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp2.leftMargin = lp2.rightMargin = mTabPadding;
			lp2.bottomMargin = lastRowSpacer;
			
			controlpanel = new LinearLayout(vgPropsPane.getContext());
			controlpanel.setLayoutParams(lp2);
			
			controlpanel.addView(lblFill);
			controlpanel.addView(getBInternalColor());
			controlpanel.addView(lblTransparency);
			controlpanel.addView(getEtTransparency());
			
			((LinearLayout)vgPropsPane).addView(controlpanel);
			
			TextView lblStart = new TextView(vgPropsPane.getContext());
			lblStart.setTextColor(Color.LTGRAY);
			lblStart.setText(Localizer.getString("linestart"));
			lblStart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams)lblStart.getLayoutParams()).rightMargin = spacer*2;
			
	        // Each style field is twice as wide as a color button.
	        getStartEditText().setLayoutParams(new LinearLayout.LayoutParams(buttonWidth*2, ViewGroup.LayoutParams.WRAP_CONTENT));
	        
	        LinearLayout controlHolder = new LinearLayout(vgPropsPane.getContext());
			// Right gravity inside the vertical pane moves the start row to the right edge, and
			// the row also gets a 40 dp left margin and the 3 dp gap below.
			controlHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams)controlHolder.getLayoutParams()).gravity = Gravity.RIGHT;
			((LinearLayout.LayoutParams)controlHolder.getLayoutParams()).bottomMargin = lastRowSpacer;
			((LinearLayout.LayoutParams)controlHolder.getLayoutParams()).leftMargin = ErrorDialogHelper.dpToPx(40, vgPropsPane.getContext());
			
	        controlHolder.addView(lblStart);
	        controlHolder.addView(getStartEditText());
	        
	        ((LinearLayout)vgPropsPane).addView(controlHolder);
	        
	        TextView lblEnd = new TextView(vgPropsPane.getContext());
	        lblEnd.setTextColor(Color.LTGRAY);
	        lblEnd.setText(Localizer.getString("lineend"));
	        lblEnd.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        ((LinearLayout.LayoutParams)lblEnd.getLayoutParams()).rightMargin = spacer*2;
	        
	        getEndEditText().setLayoutParams(new LinearLayout.LayoutParams(buttonWidth*2, ViewGroup.LayoutParams.WRAP_CONTENT));
	        LinearLayout controlHolder2 = new LinearLayout(vgPropsPane.getContext());
			// The end row is right-aligned like the start row but has no left or bottom margin.
			controlHolder2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams)controlHolder2.getLayoutParams()).gravity = Gravity.RIGHT;
	        controlHolder2.addView(lblEnd);
	        controlHolder2.addView(getEndEditText());
	        
	        ((LinearLayout)vgPropsPane).addView(controlHolder2);
		}
		
		return vgPropsPane;
	}

	@Override
	protected void initProps() {
		// The parent's set-up runs first, and the style list and indexes are built after it.
		super.initProps();
		
		styleNames = new Vector<String>();
        styleNames.add(Localizer.getString("none"));
        styleNames.add(Localizer.getString("square"));
        styleNames.add(Localizer.getString("circle"));
        styleNames.add(Localizer.getString("diamond"));
        styleNames.add(Localizer.getString("openarrow"));
        styleNames.add(Localizer.getString("closedarrow"));

        // Each code read from the annotation is used directly as a position in styleNames, so a
        // code of 2 shows the circle name. A code outside 0 to 5 would make styleNames.get throw.
        lineStartIndex = ((LineAnnotation)m_Annot).getLineStartStyle();
        lineEndIndex = ((LineAnnotation)m_Annot).getLineEndStyle();

        getEndEditText().setText(styleNames.get(lineEndIndex));
        getStartEditText().setText(styleNames.get(lineStartIndex));
	}
	
	
	/**
	 * The gesture callbacks other than onSingleTapUp do nothing and report the event as not
	 * consumed.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// The picker opens with the touched field's current name and the full list of names.
		OptionPickerDialog optionPicker = new OptionPickerDialog(getContext() , activeEditText.getText().toString() ,styleNames);
        
        // The choice is read when the picker is dismissed, and activeEditText is read at that
        // moment, not at tap time. The field changes only when NumberParser.isNullOrEmpty is false
        // for the selection.
        optionPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface arg0) {
                // apply selected option...
                OptionPickerDialog opd = (OptionPickerDialog) arg0;
                String chose = opd.getSelection();
                if (!NumberParser.isNullOrEmpty(chose))
                    activeEditText.setText(chose);
            }
        });
        
        
        optionPicker.show();
        
		// It returns false even though the tap was handled, and onTouch passes this on as its own
		// result.
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The touched field is recorded before forwarding, because the detector calls
		// onSingleTapUp from inside onTouchEvent.
		activeEditText = (EditText)v;
        
		return m_GestureScanner.onTouchEvent(event);
	}

	@Override
	protected boolean updateAnnot() {
		// The parent's result is kept so that a change at either level requests a redraw.
		boolean needsInvalidate = super.updateAnnot();
		
		 // The shown names are mapped back to style codes by their position in styleNames, so a
		 // field showing the circle name gives 2.
		 int updatedStart = styleNames.indexOf(startEditText.getText().toString());
         int updatedEnd = styleNames.indexOf(endEditText.getText().toString());

         // Each index is compared with the code loaded in initProps, and only a changed end is
         // written to the annotation.
         if (updatedStart != lineStartIndex){
             ((LineAnnotation)m_Annot).updateStartStyle(updatedStart);
             needsInvalidate = true;
         }
         if (updatedEnd != lineEndIndex){
             ((LineAnnotation)m_Annot).updateEndStyle(updatedEnd);
             needsInvalidate = true;
         }
		
		return needsInvalidate;
	}
	
	@Override
	protected void updateAnnotDefaults() {
		// Values are read back from the annotation, not from the dialog's fields, and only when
		// save-as-default is on.
		if (LineAnnotSettings.IS_SAVEAS_DEFAULT){
			LineAnnotSettings.BORDER_WIDTH = m_Annot.getBorderWidth();	
			LineAnnotSettings.BORDER_COLOR = m_Annot.getColor();	
			
			LineAnnotSettings.LINEENDING_END = ((LineAnnotation)m_Annot).getLineEndStyle();	
			LineAnnotSettings.LINEENDING_START = ((LineAnnotation)m_Annot).getLineStartStyle();	

			LineAnnotSettings.HAS_FILL_COLOR = ((LineAnnotation)m_Annot).hasInternalColor();	
			LineAnnotSettings.FILL_COLOR = ((LineAnnotation)m_Annot).getInternalColor();	
			
			// Alpha comes from the top byte of the stroke color, so a color beginning 0x80 gives
			// 128.
			LineAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
		}		
	}

}
