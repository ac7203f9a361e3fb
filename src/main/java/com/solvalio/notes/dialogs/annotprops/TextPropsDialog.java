/*
 * Edits a text-bearing annotation's box colour, text colour, text size and font, and writes only
 * the changed values back. initProps reads the annotation into the fields and remembers each
 * starting value. updateAnnot then compares the edited values with those and sets just the ones
 * that differ, adding to whatever the parent dialog changed. Clicks on the text colour button and
 * the font field open pickers whose dismiss listeners fill in the new values. Every other click
 * goes to the parent dialog.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.annotations.appearance.LinearAnnotation;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.dialogs.signature.ColorPickerDialog;
import com.solvalio.notes.dialogs.signature.OptionPickerDialog;
import com.solvalio.notes.views.UnEditableEditText;
import com.solvalio.notes.views.colors.ColorButton;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Vector;

/**
 * Properties dialog for annotations that show a text (free text and callouts): besides the
 * colour of the box, the colour, size and font of the text. The font is picked from a list.
 */
public class TextPropsDialog extends AnnotationPropsDialog {
	/**
	 * Created lazily by getBTextColor, so getPropsPane and initProps must reach it through that
	 * getter before onClick can match it.
	 */
	protected ColorButton bTextColor;
	protected EditText etTextFont;
	protected EditText etTextSize;
	/**
	 * Opaque copy of the annotation's text colour, read in initProps and compared with
	 * mNewTextColor.
	 */
	protected Integer initTextColor;
	/**
	 * Starts equal to initTextColor and only changes when a colour is picked, so an untouched
	 * button writes nothing back.
	 */
	protected Integer mNewTextColor;
	/**
	 * Display name that the font field starts with; updateAnnot only calls setFont when the
	 * field's text differs from it.
	 */
	protected String initTextFont;
	protected int initTextSize;

	public TextPropsDialog(Activity activity, AnnotComponent comp, boolean mJustAdded) {
		super(activity, comp, mJustAdded);
	}

	/**
	 * Created once, with this dialog as click listener, so onClick can tell it apart by identity.
	 */
	public Button getBTextColor() {
		if (bTextColor == null) {
			bTextColor = new ColorButton(getContext());
			bTextColor.setOnClickListener(this);
		}
		return bTextColor;
	}

	/**
	 * Number-only, single-line input; the typed text is parsed in updateAnnot.
	 */
	public EditText getEtTextSize() {
		if (etTextSize == null) {
			etTextSize = new EditText(getContext());
			etTextSize.setSingleLine();
			etTextSize.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		return etTextSize;
	}

	/**
	 * Not typeable; the click listener makes a tap open the font list in onClick.
	 */
	public EditText getEtTextFont() {
		if (etTextFont == null) {
			etTextFont = new UnEditableEditText(getContext());
			etTextFont.setSingleLine();
			etTextFont.setOnClickListener(this);
		}
		return etTextFont;
	}

	@Override
	protected ViewGroup getPropsPane() {
		// Built once and cached in vgPropsPane. The two colour rows share the dp-converted colour
		// button width, while the size and font rows get 70 dp and 110 dp.
		if (vgPropsPane == null) {
			int colorButWidth = ErrorDialogHelper.dpToPx(ErrorDialogHelper.COLOR_BUTTON_WIDTH, getContext());
			LinearLayout pane = new LinearLayout(getContext());
			pane.setOrientation(LinearLayout.VERTICAL);
			pane.addView(buildRow(Localizer.getString("color"), getBColor(), colorButWidth));
			pane.addView(buildRow(Localizer.getString("textcolor"), getBTextColor(), colorButWidth));
			pane.addView(buildRow(Localizer.getString("textsize"), getEtTextSize(), ErrorDialogHelper.dpToPx(70, getContext())));
			pane.addView(buildRow(Localizer.getString("textfont"), getEtTextFont(), ErrorDialogHelper.dpToPx(110, getContext())));
			vgPropsPane = pane;
		}
		return vgPropsPane;
	}

	@Override
	protected void initProps() {
		super.initProps();
		// The cast assumes the dialog is only opened for annotations of this appearance type.
		LinearAnnotation annot = (LinearAnnotation) m_Annot;
		initTextSize = annot.getFontSize();
		getEtTextSize().setText(String.valueOf(initTextSize));
		int color = annot.getTextColor();
		// Rebuilding from the red, green and blue parts drops alpha, so for example 0x80FF0000
		// becomes 0xFFFF0000 and the button shows an opaque colour.
		initTextColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
		mNewTextColor = initTextColor;
		((ColorButton) getBTextColor()).setColor(initTextColor);
		// Only the lower-case names "courier" and "times-roman" are recognised; any other name, or
		// null, falls back to "Helvetica".
		String fontName = annot.getFontName();
		if ("courier".equals(fontName))
			initTextFont = "Courier";
		else if ("times-roman".equals(fontName))
			initTextFont = "Times New Roman";
		else
			initTextFont = "Helvetica";
		// The display name goes into the field, so it matches one of the entries that onClick
		// offers.
		getEtTextFont().setText(initTextFont);
	}

	@Override
	protected boolean updateAnnot() {
		// Starts from the parent's result, so the box colour change counts as a modification too.
		boolean modFlag = super.updateAnnot();
		LinearAnnotation annot = (LinearAnnotation) m_Annot;
		// Integer objects are compared by value with equals, not by identity.
		if (!mNewTextColor.equals(initTextColor)) {
			annot.setTextColor(mNewTextColor);
			modFlag = true;
		}
		// The display name chosen in the list is what gets passed to setFont.
		String font = getEtTextFont().getText().toString();
		if (!font.equals(initTextFont)) {
			annot.setFont(font);
			modFlag = true;
		}
		try {
			// Trimmed before parsing, so "12 " reads as 12; an empty field throws and is skipped.
			int size = Integer.parseInt(getEtTextSize().getText().toString().trim());
			// Zero or negative sizes, and an unchanged size, leave the annotation alone.
			if (size > 0 && size != initTextSize) {
				annot.setFontSize(size);
				modFlag = true;
			}
		} catch (NumberFormatException e) {
			// not a number: the size stays
		}
		return modFlag;
	}

	/**
	 * Free text and callouts keep no style for new ones.
	 */
	@Override
	protected void updateAnnotDefaults() {
	}

	@Override
	public void onClick(View v) {
		// The views are matched by identity against the lazily created fields.
		if (v == bTextColor) {
			final ColorPickerDialog colorDialog = new ColorPickerDialog(getContext(), false);
			colorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// Closing the picker without choosing keeps the previous text colour.
					if (colorDialog.isNewColorSelected() && colorDialog.getSelectedColor() != null) {
						mNewTextColor = colorDialog.getSelectedColor();
						bTextColor.setColor(mNewTextColor);
					}
				}
			});
			colorDialog.show();
		} else if (v == etTextFont) {
			// Same three display names that initProps maps the stored font names to.
			Vector<String> fonts = new Vector<String>();
			fonts.add("Helvetica");
			fonts.add("Courier");
			fonts.add("Times New Roman");
			// Passing the current text lets the picker pre-check the current font.
			final OptionPickerDialog picker = new OptionPickerDialog(getContext(), etTextFont.getText().toString(), fonts);
			picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// Null when the picker was cancelled, so the field keeps its font.
					if (picker.getSelection() != null)
						etTextFont.setText(picker.getSelection());
				}
			});
			picker.show();
		} else {
			super.onClick(v);
		}
	}
}
