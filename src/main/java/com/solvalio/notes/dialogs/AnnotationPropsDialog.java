/*
 * Builds the properties dialog of one annotation in code: a TabHost with a properties tab from
 * getPropsPane, plus a contents tab for annotations that carry text, and OK and Cancel buttons.
 * initProps writes the annotation's current values into the views and records them as the initial
 * values. On OK, updateAnnot compares each view with its recorded value and writes only what
 * changed. If anything changed, subclasses store defaults through updateAnnotDefaults and the
 * component is told to refresh. The editor views are created lazily by their getters, so subclass
 * panes and this class share the same instances.
 */
package com.solvalio.notes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.android.pdf.annotations.appearance.ContentAnnotation;
import com.solvalio.notes.dialogs.signature.ColorPickerDialog;
import com.solvalio.notes.views.annotcomps.AnnotComponentHideable;
import com.solvalio.notes.views.colors.ColorButton;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Base dialog for the properties of an annotation: a tab with the properties pane of the kind of
 * annotation (by default its colour and transparency) and, for annotations with a text, a tab
 * with the text. OK writes what was changed into the annotation, and, where the settings say so,
 * into the style of new annotations of the kind.
 */
public abstract class AnnotationPropsDialog extends Dialog implements View.OnClickListener {
	protected BaseAnnotation m_Annot;
	/**
	 * Null when the component is not an AnnotComponentHideable; OK then still changes the
	 * annotation but refreshes no component.
	 */
	protected AnnotComponentHideable m_Comp;
	protected boolean mJustAdded;
	/**
	 * 10 dp in pixels, set before buildContent because the rows use it for padding.
	 */
	protected int mTabPadding;
	protected ViewGroup vgPropsPane;
	protected Button bOk;
	protected Button bCancel;
	protected ColorButton bColor;
	protected EditText etBorderWidth;
	protected EditText etTransparency;
	protected EditText etContents;
	protected TabHost tabs;

	/**
	 * The colour without its alpha; the alpha is edited as the transparency.
	 */
	protected Integer initColor;
	/**
	 * Starts as initColor and is replaced only by a colour chosen in the picker; it holds no
	 * alpha.
	 */
	protected Integer mNewColor;
	/**
	 * Alpha from 0 to 255, kept apart so the transparency field can be compared and rebuilt into
	 * the colour.
	 */
	protected int initAlpha;
	protected float initBorderWidth;
	protected String initContents;

	public AnnotationPropsDialog(Activity activity, AnnotComponent comp, boolean mJustAdded) {
		super(activity);
		setOwnerActivity(activity);
		setCanceledOnTouchOutside(true);
		this.m_Annot = comp.getAnnot();
		// Comes before buildContent because getEtContents and the contents tab test read m_Annot.
		this.m_Comp = comp instanceof AnnotComponentHideable ? (AnnotComponentHideable) comp : null;
		this.mJustAdded = mJustAdded;
		mTabPadding = ErrorDialogHelper.dpToPx(10, activity);

		setTitle(m_Annot.getDisplayName());
		// Subclass overrides of getPropsPane and initProps run here, inside this constructor,
		// before the subclass's own field initializers have run.
		setContentView(buildContent());
		// Runs after the views exist, because it fills them.
		initProps();
	}

	private View buildContent() {
		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setMinimumWidth(getMinWidth());

		TabWidget tabWidget = new TabWidget(getContext());
		tabWidget.setId(android.R.id.tabs);
		FrameLayout tabContent = new FrameLayout(getContext());
		tabContent.setId(android.R.id.tabcontent);
		LinearLayout tabLayout = new LinearLayout(getContext());
		tabLayout.setOrientation(LinearLayout.VERTICAL);
		tabLayout.addView(tabWidget);
		tabLayout.addView(tabContent);

		// setup() finds the tab widget and the content by their ids; each tab shows the view of
		// its id in the content.
		tabs = new TabHost(getContext(), null);
		tabs.setId(android.R.id.tabhost);
		tabs.addView(tabLayout);
		tabs.setup();
		addTab(tabContent, "props", Localizer.getString("properties"), getPropsPane());
		// The contents tab is added only for annotations that have a text.
		if (m_Annot instanceof ContentAnnotation)
			addTab(tabContent, "contents", Localizer.getString("contents"), getEtContents());
		root.addView(tabs);

		LinearLayout buttons = new LinearLayout(getContext());
		buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		// Width 0 with weight 1 splits the row evenly between OK and Cancel; Cancel gets its own
		// copy of these parameters.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		buttons.addView(getBOk(), lp);
		bCancel = new Button(getContext());
		bCancel.setText(android.R.string.cancel);
		bCancel.setOnClickListener(this);
		buttons.addView(bCancel, new LinearLayout.LayoutParams(lp));
		root.addView(buttons);
		return root;
	}

	private void addTab(FrameLayout tabContent, String tag, String label, View content) {
		// A fresh id for each content view lets setContent find it inside the tab content.
		content.setId(View.generateViewId());
		tabContent.addView(content);
		tabs.addTab(tabs.newTabSpec(tag).setIndicator(label).setContent(content.getId()));
	}

	public TabHost getTabs() {
		return tabs;
	}

	protected int getMinWidth() {
		return ErrorDialogHelper.dpToPx(200, getContext());
	}

	public Button getBOk() {
		// Created once, so the button in the layout is the same object onClick compares against.
		if (bOk == null) {
			bOk = new Button(getContext());
			bOk.setText(android.R.string.ok);
			bOk.setOnClickListener(this);
		}
		return bOk;
	}

	public Button getBColor() {
		if (bColor == null) {
			bColor = new ColorButton(getContext());
			bColor.setOnClickListener(this);
		}
		return bColor;
	}

	public EditText getEtBorderWidth() {
		if (etBorderWidth == null) {
			etBorderWidth = new EditText(getContext());
			etBorderWidth.setSingleLine();
			// Decimals are allowed but not a sign, so a negative width cannot be typed.
			etBorderWidth.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		return etBorderWidth;
	}

	public EditText getEtTransparency() {
		if (etTransparency == null) {
			etTransparency = new EditText(getContext());
			etTransparency.setSingleLine();
			// Whole numbers only, read as a percentage.
			etTransparency.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		return etTransparency;
	}

	public EditText getEtContents() {
		if (etContents == null) {
			etContents = new EditText(getContext());
			etContents.setGravity(Gravity.TOP);
			etContents.setMinLines(4);
			// Filled only on first creation, so later calls keep what the user typed.
			if (m_Annot instanceof ContentAnnotation && ((ContentAnnotation) m_Annot).getContents() != null)
				etContents.setText(((ContentAnnotation) m_Annot).getContents());
		}
		return etContents;
	}

	/**
	 * The colour and the transparency of the annotation.
	 */
	protected ViewGroup getPropsPane() {
		if (vgPropsPane == null) {
			LinearLayout pane = new LinearLayout(getContext());
			pane.setOrientation(LinearLayout.VERTICAL);
			// The default pane has colour and transparency only. The border width field exists
			// only if a subclass pane adds it.
			pane.addView(buildRow(Localizer.getString("color"), getBColor(), ErrorDialogHelper.dpToPx(ErrorDialogHelper.COLOR_BUTTON_WIDTH, getContext())));
			pane.addView(buildRow(Localizer.getString("transparencypercent"), getEtTransparency(), ErrorDialogHelper.dpToPx(70, getContext())));
			vgPropsPane = pane;
		}
		return vgPropsPane;
	}

	/**
	 * A row of a label and the view that edits the value, of the given width.
	 */
	protected LinearLayout buildRow(String label, View editor, int editorWidth) {
		LinearLayout row = new LinearLayout(getContext());
		row.setPadding(mTabPadding, mTabPadding / 2, mTabPadding, 0);
		TextView tv = new TextView(getContext());
		tv.setText(label);
		tv.setTextColor(Color.LTGRAY);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(tv, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		row.addView(editor, new LinearLayout.LayoutParams(editorWidth, LayoutParams.WRAP_CONTENT));
		return row;
	}

	/**
	 * Shows the values the annotation has now.
	 */
	protected void initProps() {
		int color = m_Annot.getColor();
		// The alpha is stripped so the colour button shows the opaque colour.
		initColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
		mNewColor = initColor;
		((ColorButton) getBColor()).setColor(initColor);
		initAlpha = Color.alpha(color);
		// Transparency is the complement of alpha as a percentage: alpha 255 shows 0, and alpha
		// 129 shows round(126 * 100 / 255) = 49.
		getEtTransparency().setText(String.valueOf(Math.round((255 - initAlpha) * 100 / 255f)));
		initBorderWidth = m_Annot.getBorderWidth();
		// Whole widths drop the decimal part, so 2.0 shows 2 and 1.5 shows 1.5. Either text parses
		// back to the same float, so an untouched field counts as unchanged.
		getEtBorderWidth().setText(initBorderWidth == (int) initBorderWidth ? String.valueOf((int) initBorderWidth) : String.valueOf(initBorderWidth));
		if (m_Annot instanceof ContentAnnotation)
			initContents = ((ContentAnnotation) m_Annot).getContents();
	}

	/**
	 * Writes the changed values into the annotation.
	 * 
	 * @return whether anything was changed
	 */
	protected boolean updateAnnot() {
		boolean modFlag = false;
		int alpha = initAlpha;
		try {
			// Values are clamped to 0 to 100, so 150 becomes 100, which gives alpha 0.
			int transparency = Math.max(0, Math.min(100, Integer.parseInt(getEtTransparency().getText().toString().trim())));
			// The comparison uses the rounded percentage that was shown. An untouched field keeps
			// the exact alpha, where 49 would otherwise turn alpha 129 into round(51 * 255 / 100)
			// = 130.
			if (transparency != Math.round((255 - initAlpha) * 100 / 255f))
				alpha = Math.round((100 - transparency) * 255 / 100f);
		} catch (NumberFormatException e) {
			// not a number: the transparency stays
		}
		if (!mNewColor.equals(initColor) || alpha != initAlpha) {
			// Colour and alpha are written together whenever either changed.
			m_Annot.setColor(Color.argb(alpha, Color.red(mNewColor), Color.green(mNewColor), Color.blue(mNewColor)));
			modFlag = true;
		}

		try {
			float width = Float.parseFloat(getEtBorderWidth().getText().toString().trim());
			// A width equal to the initial one is not a change, so a border width field no
			// subclass shows never changes the annotation.
			if (width >= 0 && width != initBorderWidth) {
				m_Annot.setBorderWidth(width);
				modFlag = true;
			}
		} catch (NumberFormatException e) {
			// not a number: the width stays
		}

		if (m_Annot instanceof ContentAnnotation) {
			String contents = getEtContents().getText().toString();
			// A missing text counts as empty, so an empty field on an annotation without contents
			// is no change.
			if (!contents.equals(initContents == null ? "" : initContents)) {
				((ContentAnnotation) m_Annot).setContents(contents);
				modFlag = true;
			}
		}
		return modFlag;
	}

	/**
	 * Keeps the style of the annotation for new ones of its kind, where the settings say so.
	 */
	protected abstract void updateAnnotDefaults();

	@Override
	public void onClick(View v) {
		if (v == getBOk()) {
			if (updateAnnot()) {
				// Defaults are kept only when something actually changed; the dialog closes either
				// way.
				updateAnnotDefaults();
				if (m_Comp != null)
					m_Comp.annotationChanged();
			}
			dismiss();
		} else if (v == bCancel) {
			// cancel() closes the dialog without reading any field.
			cancel();
		} else if (v == bColor) {
			final ColorPickerDialog colorDialog = new ColorPickerDialog(getContext(), false);
			colorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// The colour changes only when the picker reports a new, non-null selection;
					// the alpha is untouched and is joined with the colour on OK.
					if (colorDialog.isNewColorSelected() && colorDialog.getSelectedColor() != null) {
						mNewColor = colorDialog.getSelectedColor();
						bColor.setColor(mNewColor);
					}
				}
			});
			colorDialog.show();
		}
	}
}
