/*
 * Shows the editable fields of the static CURRENT_DOC as editable views, grouped under per-page
 * labels in one vertical container inside a scroll view. onCreate walks the pages in order, sorts
 * each page's widgets by tabbing order, and adds one view per supported field, choosing the view
 * by field type. Large screens place a page ListView beside the scroll view; other screens put a
 * page Spinner above it. Scroll position, spinner picks and list clicks stay in step through
 * pageOffsets, selectedPage and the suppressSelection flag. Taps reach fields through a
 * GestureDetector and open choice, date or time dialogs. Back or home recalculates the form and
 * returns RESULT_OK, while the discard item returns RESULT_CANCELED.
 */
package com.solvalio.notes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.appearance.Annotation2;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.form.acroform.AbstractChoiceField;
import com.solvalio.android.pdf.form.acroform.AcroFormImpl;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.form.acroform.CheckBoxFieldImpl;
import com.solvalio.android.pdf.form.acroform.RadioButtonGroup;
import com.solvalio.android.pdf.form.acroform.TextFieldWidget;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.formfield.ChoiceFieldView;
import com.solvalio.notes.formfield.DateFieldView;
import com.solvalio.notes.formfield.TextFieldView;
import com.solvalio.notes.formfield.ChoiceDialog;
import com.solvalio.notes.formfield.FormScrollView;
import com.solvalio.notes.formfield.TextChoiceDialog;
import com.solvalio.notes.formfield.CheckBoxFieldView;
import com.solvalio.notes.formfield.FormFieldView;
import com.solvalio.notes.formfield.MultilineTextFieldView;
import com.solvalio.notes.formfield.ListBoxFieldView;
import com.solvalio.notes.formfield.ComboBoxFieldView;
import com.solvalio.notes.javascript.DateTimeField;
import com.solvalio.notes.javascript.picker.DateTimePickerHelper;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.dialogs.DateTimeDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class FormFillActivity extends Activity implements AdapterView.OnItemSelectedListener, View.OnTouchListener,
		GestureDetector.OnGestureListener, View.OnKeyListener, DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, DateTimeDialog.DateTimeListener,
		android.content.DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {

	/**
	 * Must be set before the activity starts, because onCreate dereferences it with no null check.
	 */
	public static PDFDocument CURRENT_DOC;

	private ScrollView scrollView;
	private LinearLayout fieldContainer;
	private GestureDetector gestureDetector;
	private DateFieldView activeDateField;
	private static final int borderColor = Color.parseColor("#AAAAAA");
	private static final int fieldBackgroundColor = Color.parseColor("#dbdbdb");
	private MenuItem discardItem;
	private MenuItem resetItem;
	
	private Spinner spinner;
	private ListView listView;

	private List<CharSequence> pageLabels;
	private List<Integer> pageOffsets;
	private boolean suppressSelection;
	/**
	 * Index of the highlighted page row in list mode. It stays -1 until setupPageList selects row
	 * 0, and the adapter's getView compares rows against it.
	 */
	private int selectedPage = -1;
	/**
	 * Set by onTouch just before the gesture detector runs, so onSingleTapUp knows which view was
	 * tapped.
	 */
	private View touchedView;
	/**
	 * Scroll offset saved when a choice dialog opens, then restored in onDismiss.
	 */
	private int savedScrollY;
	
	/**
	 * Highlights the page row that matches the scroll position. In spinner mode it sets
	 * suppressSelection before calling setSelection, so the onItemSelected that follows does not
	 * scroll back. In list mode a pending suppressSelection left by onItemClick is used up here
	 * and skips one highlight.
	 */
	@SuppressLint("NewApi")
	private void highlightPage(int pageNum) {
		if (listView == null) {
			if (spinner.getSelectedItemPosition() != pageNum) {
				suppressSelection = true;
				spinner.setSelection(pageNum);
			}
		} else {
			if (suppressSelection) {
				suppressSelection = false;
			} else {
				int cpos = listView.getCheckedItemPosition();
				if (cpos != pageNum) {
					if (cpos >= 0) {
						listView.setItemChecked(cpos, false);
					}
					selectedPage = pageNum;
					listView.setItemChecked(pageNum, true);
				}
			}
		}
	}

	/**
	 * Adds a label row for the zero-based page number, so page 0 shows "Page 1". The label text is
	 * also appended to pageLabels, keeping label index i equal to row i in the spinner or list.
	 * The first label gets no top margin.
	 */
	private void addPageLabel(int pageNumber, boolean asFirst) {
		String pageLabel = "Page " + (pageNumber + 1);

		CheckedTextView ctv = new CheckedTextView(getApplicationContext());

		ctv.setBackgroundColor(Color.parseColor("#CCCCCC"));
		ctv.setTextColor(Color.parseColor("#000000"));
		ctv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		ctv.setPadding(ErrorDialogHelper.dpToPx(20, this), ErrorDialogHelper.dpToPx(1, this), 0, ErrorDialogHelper.dpToPx(1, this));
		ctv.setText(pageLabel);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int margin = ErrorDialogHelper.dpToPx(10, this);
		layout.bottomMargin = margin;
		if (!asFirst) {
			layout.topMargin = margin;
		}
		ctv.setLayoutParams(layout);
		fieldContainer.addView(ctv);
		pageLabels.add(pageLabel);
	}

	/**
	 * True only for a TextFieldView whose document has a JS handler and whose widget has the
	 * NUMERIC JS format.
	 */
	private boolean isNumericScripted(FormFieldView ffv) {
		return ffv instanceof TextFieldView && ((TextFieldWidget) ffv.getField()).getForm().getDocument().getJSHandler() != null && ((TextFieldWidget) ffv.getField()).getJSFormat() == DateTimeField.JSFormatType.NUMERIC;
	}
	
	/**
	 * Chooses the view class from the field type. DATE, DATETIME and TIME formats get a
	 * DateFieldView, other date/time-formatted text gets a MultilineTextFieldView, and remaining
	 * text gets a TextFieldView. Fields of any other type get no view and nothing is added. A
	 * divider follows every field view except when isLast is true.
	 */
	private void addField(BaseFormField field, boolean isLast) {
		FormFieldView ffv = null;
		if (field instanceof TextFieldWidget) {
			TextFieldWidget textField = (TextFieldWidget) field;
			TextField.FormatType formatType = textField.getFormatType();
			if (formatType == TextField.FormatType.DATE || formatType == TextField.FormatType.DATETIME || formatType == TextField.FormatType.TIME) {
				ffv = new DateFieldView(getApplicationContext());
			} else if (textField.hasDateTimeFormat()) {
				ffv = new MultilineTextFieldView(getApplicationContext());
			} else {
				ffv = new TextFieldView(getApplicationContext());
			}

		} else if (field instanceof CheckBoxFieldImpl) {
			ffv = new CheckBoxFieldView(getApplicationContext());
		} else if (field instanceof AbstractChoiceField) {
			ffv = new ListBoxFieldView(getApplicationContext());
		} else if (field instanceof RadioButtonGroup) {
			ffv = new ComboBoxFieldView(getApplicationContext());
		}

		if (ffv != null) {
			ffv.setField(field, this);
			fieldContainer.addView(ffv);
			if (!isLast) {
				fieldContainer.addView(new DividerView(this));
			}

			// Only NUMERIC-format text fields get this touch listener, so only their taps pass
			// through onTouch and the gesture detector to onSingleTapUp.
			if (field instanceof TextFieldWidget && ((TextFieldWidget) field).getJSFormat() == DateTimeField.JSFormatType.NUMERIC) {
				((TextFieldView)ffv).getEtValue().setOnTouchListener(this);
			}
		}
	}

	/**
	 * Spinner layout: a vertical stack with the page spinner in a bordered strip above the scroll
	 * view.
	 */
	private View buildSpinnerLayout() {
		LinearLayout ll = new LinearLayout(this);
		LinearLayout selectorLayout = new LinearLayout(this);
		selectorLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		selectorLayout.setBackgroundColor(borderColor);
		
		selectorLayout.addView(getSpinner());
		ll.addView(selectorLayout);
		ll.addView(getScrollView());
		ll.setOrientation(LinearLayout.VERTICAL);

		return ll;
	}

	/**
	 * Sizes the page list against the current window with a 0.25 factor through the helper.
	 * onConfigurationChanged calls it again so the list follows rotation.
	 */
	private void dimBackground() {
		ErrorDialogHelper.sizeToWindow(listView, getWindow(), 0.25f); 
	}
	
	private Drawable createListBackground() {
		Drawable background;
		PaintDrawable pd = new PaintDrawable(fieldBackgroundColor);
		background = pd;
		return background;
	}
	
	/**
	 * Created lazily and reused, so buildListLayout and onCreate both receive the same ListView.
	 */
	private ListView getListView() {
		if (listView == null) {
			listView = new ListView(this);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			listView.setBackgroundDrawable(createListBackground());
		}
		return listView;
	}

	private Spinner getSpinner() {
		if (spinner == null) {
			spinner = new Spinner(this);
			
			spinner.setLayoutParams(new RelativeLayout.LayoutParams(ErrorDialogHelper.dpToPx(150, this), ViewGroup.LayoutParams.MATCH_PARENT));
			spinner.setBackgroundColor(borderColor);
		}
		return spinner;
	}

	private boolean isListLayout() {
		return ErrorDialogHelper.isLargeScreen(this);
	}
	
	/**
	 * Lazily created vertical container. Every page label, field view and divider is its direct
	 * child, and the page offset and reset logic rely on that.
	 */
	private LinearLayout getFieldContainer() {
		if (fieldContainer == null) {
			fieldContainer = new LinearLayout(this);
			fieldContainer.setOrientation(LinearLayout.VERTICAL);
			fieldContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return fieldContainer;
	}

	/**
	 * The scroll view is a FormScrollView, and onCreate depends on that when it casts and calls
	 * setFormFillActivity.
	 */
	private ScrollView getScrollView() {
		if (scrollView == null) {
			scrollView = new FormScrollView(this, null);
			scrollView.setFillViewport(true);
			scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			scrollView.addView(getFieldContainer());
		}
		return scrollView;
	}

	/**
	 * Saving path: recalculation starts on a background thread, and the result is set to RESULT_OK
	 * before the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		recalculateFields();
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	protected String getDiscardChangesLabel() {
		return "Discard changes";
	}
	
	protected String getResetFieldsLabel() {
		return "ResetFields";
	}
	
	/**
	 * The ListView is non-null only in list layout, so only that layout is resized on
	 * configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (listView != null) {
			dimBackground();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity is its own gesture listener, and only onSingleTapUp reacts.
		gestureDetector = new GestureDetector(this);
		if (isListLayout()) {
			setContentView(buildListLayout());
			listView = getListView();
			listView.setOnItemClickListener(this);
			dimBackground();
		} else {
			setContentView(buildSpinnerLayout());
		}

		// Created before the page loop because addPageLabel appends to it. The spinner and list
		// adapters later use this same list as their backing data.
		pageLabels = new ArrayList<CharSequence>();
		((FormScrollView) scrollView).setFormFillActivity(this);

		// Cast to AcroFormImpl so the tab-order sorter filterWidgets can be used.
		AcroFormImpl acroForm = (AcroFormImpl) CURRENT_DOC.getAcroForm();

		try {
			boolean addedPageLabels = false;
			for (int i = 0; i < CURRENT_DOC.getPageCount(); i++) {
				// A Vector is used because several widgets can belong to one field; the contains
				// check below keeps each field once per page, in tab order.
				Vector<BaseFormField> pageFields = new Vector<BaseFormField>();
				Vector<Annotation2> pageWidgets = new Vector<Annotation2>();

				for (Annotation annotation : CURRENT_DOC.getPage(i).getAnnotations()) {
					if (annotation instanceof Annotation2) {
						pageWidgets.add((Annotation2) annotation);
					}
				}

				if (pageWidgets.size() > 0) {
					List<Annotation2> widgets = (Vector<Annotation2>) acroForm.filterWidgets(pageWidgets, CURRENT_DOC.getPage(i).getTabbingOrder());
					for (Annotation2 widget : widgets) {
						if (!pageFields.contains(widget.getField())) {
							pageFields.add((BaseFormField) widget.getField());
						}
					}
				}

				// Read-only fields are skipped. A page label is added only before a page's first
				// editable field, so pages with none get no label and no entry in the page
				// selector. isLast refers to the final entry of pageFields, counting read-only
				// fields.
				if (pageFields.size() > 0) {
					boolean foundPageFields = false;
					for (int j = 0; j < pageFields.size(); j++) {
						if (!pageFields.get(j).isReadOnly()) {
							if (!foundPageFields) {
								addPageLabel(i, !addedPageLabels);
								addedPageLabels = true;
								foundPageFields = true;
							}

							addField(pageFields.get(j), j == pageFields.size() - 1);
						}
					}
				}
			}

			setupPageList();
		} catch (PDFException e) {
			ErrorDialogHelper.showError(this, e);
		}
	}
	
	@SuppressLint("NewApi")
	private void setupPageList() {
		if (isListLayout()) {
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(FormFillActivity.this, android.R.layout.simple_list_item_activated_1, pageLabels) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					int color;
					if (selectedPage == position) {
						color = -1593868288;
					} else {
						color = 0x0;
					}
					view.setBackgroundColor(color);
					return view;
				}
			};
			listView.setAdapter(adapter);
			if (pageLabels.size() > 0) {
				listView.setItemChecked(0, true);
				selectedPage = 0;
			}
		}
	}

	/**
	 * Non-editable choice fields, and every field that is not an AbstractChoiceField, get a
	 * ChoiceDialog. The scroll offset is saved first so onDismiss can restore it after the dialog
	 * closes.
	 */
	private void openFieldEditor(FormFieldView ffv) {
		Dialog ch;
		// Editable choice fields get a dialog that takes free text; everything else gets a
		// plain choice dialog.
		if (!(ffv.getField() instanceof AbstractChoiceField) || !((AbstractChoiceField) ffv.getField()).isEditable()) {
			ch = new ChoiceDialog(this, (ChoiceFieldView) ffv);
		} else {
			ch = new TextChoiceDialog(this, (ChoiceFieldView) ffv);
		}
		savedScrollY = scrollView.getScrollY();
		ch.setOnDismissListener(this);
		ch.show();
	}

	/**
	 * Stores the field in activeDateField so the picker callbacks know which field to update.
	 * Example: 3 PM gives HOUR 3 and AM_PM 1, so hourOfDay becomes 15. The time picker is created
	 * with 24-hour mode off.
	 */
	private void openDatePicker(DateFieldView dfv) {
		this.activeDateField = dfv;
		Calendar cal = dfv.getDate();
		TextField.FormatType formatType = dfv.getField().getFormatType();
		// Calendar.HOUR is the 12-hour value; add 12 when AM_PM says PM
		// to get the 24-hour value for the pickers.
		int hourOfDay = cal.get(Calendar.HOUR);
		if (cal.get(Calendar.AM_PM) == 1) {
			hourOfDay += 12;
		}
		if (formatType == TextField.FormatType.DATE) {
			DatePickerDialog dateDialog = new DatePickerDialog(this, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			dateDialog.show();

		} else if (formatType == TextField.FormatType.TIME) {
			TimePickerDialog timeDialog = new TimePickerDialog(this, this, hourOfDay, cal.get(Calendar.MINUTE), false);
			timeDialog.setCanceledOnTouchOutside(true);
			timeDialog.show();
		} else if (formatType == TextField.FormatType.DATETIME) {
			DateTimeDialog dateTimeDialog = new DateTimeDialog(this, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), hourOfDay,
					cal.get(Calendar.MINUTE));
			dateTimeDialog.show();
		}
	}

	/**
	 * List layout: the page list and the scroll view sit side by side in a horizontal
	 * LinearLayout.
	 */
	private LinearLayout buildListLayout() {
		LinearLayout linearLayout = new LinearLayout(this);	
		linearLayout.addView(getListView());
		linearLayout.addView(getScrollView());
		return linearLayout;
	}

	/**
	 * Resets each FormFieldView child in order. The first exception shows an error and stops the
	 * remaining resets.
	 */
	private void resetFields() {
		try {
			for (int i = 0; i < fieldContainer.getChildCount(); i++) {
				if (fieldContainer.getChildAt(i) instanceof FormFieldView) {
					FormFieldView ffv = (FormFieldView) fieldContainer.getChildAt(i);
					ffv.reset();
				}
			}
		} catch (Exception e) {
			ErrorDialogHelper.showError(this, e);
		}
	}

	private void discardAndFinish() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		discardItem = menu.add(getDiscardChangesLabel());
		discardItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		resetItem = menu.add(getResetFieldsLabel());
		resetItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	/**
	 * Home is handled like back, so it also recalculates and returns RESULT_OK. Discard skips
	 * recalculation and returns RESULT_CANCELED.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem optionItem) {
		if (optionItem == discardItem) {
			discardAndFinish();
		} else if (optionItem == resetItem) {
			resetFields();
		} else if (optionItem.getItemId() == android.R.id.home) {
			onBackPressed();			
		}
		return true;
	}

	/**
	 * A null ListView means spinner layout. The spinner adapter is attached here, after onCreate
	 * has filled pageLabels.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (listView == null) {
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, pageLabels);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(this);
		}
	}

	/**
	 * Runs off the UI thread. Each field's updateWidget receives a one-slot flag, and the loop
	 * polls every 25 ms until the flag becomes 1 or 3000 ms pass. An interrupt ends the wait for
	 * that field only. For example, a field that never sets the flag delays the loop by about 3 s.
	 * After all fields are processed, calculateNow is posted back to the UI thread.
	 */
	private void recalculateFields() {
		final PDFDocument doc = CURRENT_DOC;
		Runnable r = new Runnable() {
			public void run() {
				final Integer[] flag = { 0 };
				for (int i = 0; i < fieldContainer.getChildCount(); i++) {
					View v = fieldContainer.getChildAt(i);
					if (v instanceof FormFieldView) {
						try {
							flag[0] = 0;
							FormFieldView ffv = (FormFieldView) v;
							ffv.updateWidget(flag);
							long start = System.currentTimeMillis();
							while (flag[0] != 1 && System.currentTimeMillis() - start < 3000L) {
								try {
									Thread.sleep(25);
								} catch (InterruptedException e) {
									break;
								}
							}
						} catch (PDFException e) {
							e.printStackTrace();
						}
					}
				}

				runOnUiThread(new Runnable() {
					public void run() {
						doc.calculateNow(null);
					}
				});
			}
		};

		if (fieldContainer != null) {
			Thread thread = new Thread(r);
			thread.start();
		}
	}

	/**
	 * Spinner callback. If highlightPage caused the selection, the flag is cleared and no scroll
	 * happens; otherwise pos 2 scrolls to pageOffsets.get(2), the top of the third label.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		computePageOffsets();
		if (suppressSelection) {
			suppressSelection = false;
		} else {
			scrollView.scrollTo(0, pageOffsets.get(pos));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		try {
			activeDateField.setDate(year, monthOfYear, dayOfMonth, 0, 0);
		} catch (PDFException e) {
			ErrorDialogHelper.showError(this, e);
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		try {
			activeDateField.setDate(0, 0, 0, hourOfDay, minute);
		} catch (PDFException e) {
			ErrorDialogHelper.showError(this, e);
		}
	}

	@Override
	public void onDateTimeChanged(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
		try {
			activeDateField.setDate(year, monthOfYear, dayOfMonth, hourOfDay, minute);
		} catch (PDFException e) {
			ErrorDialogHelper.showError(this, e);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		// restore the scroll position saved when the dialog was opened
		scrollView.scrollTo(0, savedScrollY);
	}

	/**
	 * Records getTop of each TextView child, which includes the page labels. The list is built
	 * once and cached, so the first call must happen after layout. Index i matches pageLabels
	 * index i only while the labels are the container's only TextView children.
	 */
	private void computePageOffsets() {
		if (pageOffsets == null) {
			pageOffsets = new ArrayList<Integer>();
			for (int i = 0; i < fieldContainer.getChildCount(); i++) {
				if (fieldContainer.getChildAt(i) instanceof TextView) {
					pageOffsets.add(fieldContainer.getChildAt(i).getTop());
				}
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

    /**
     * Marks the page whose label top is at or above the middle of the viewport. Example: offsets
     * [0, 800, 1600], scrollY 700 and height 400 give ycur 900. 800 ≤ 900 sets page 1, and 1600 >
     * 900 stops the loop, so page 1 is highlighted. If there is no label, page 0 is used.
     */
    public void updatePageNumber() {
		computePageOffsets();
		int ycur = scrollView.getScrollY() + scrollView.getHeight() / 2;
		int page = 0;
		int i = 1;
		while (i < pageOffsets.size() && pageOffsets.get(i) <= ycur) {
			page = i;
			++i;
		}
		highlightPage(page);
    }
	
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Acts only when the tapped view's direct parent is a FormFieldView. It moves focus to that
	 * field, then picks a dialog by view type: choice editor, date picker, or JS date/time picker
	 * for multiline fields with a date/time format. NUMERIC scripted text fields get a digits key
	 * listener that allows a sign and a decimal point. Returning false lets the tap reach the
	 * view.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (touchedView.getParent() instanceof FormFieldView) {
			FormFieldView ffv = (FormFieldView) touchedView.getParent();
			ffv.getParent().requestChildFocus(ffv, ffv);
			if (ffv instanceof ChoiceFieldView) {
				openFieldEditor((ChoiceFieldView) ffv);
			} else if (ffv instanceof DateFieldView) {
				openDatePicker((DateFieldView) ffv);
			} else if (ffv instanceof MultilineTextFieldView) {
				TextFieldWidget field = (TextFieldWidget) ffv.getField();
				if (field.getForm().getDocument().getJSHandler() != null) {
					if (field.hasDateTimeFormat()) {
						MultilineTextFieldView multilineField = (MultilineTextFieldView) ffv;
						DateTimePickerHelper dtph = new DateTimePickerHelper(multilineField, this);
						dtph.showDateTimePickerDialog(multilineField.getCachedCalendar());
					}
				}
			} else if (isNumericScripted(ffv)) {
				((TextFieldView)ffv).getEtValue().setKeyListener(new DigitsKeyListener(true, true));
			}
		}
		return false;
	}

	/**
	 * Always returns the detector's result, so the touched view handles the event normally unless
	 * the detector consumes it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		touchedView = v;
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}

		return false;
	}

	/**
	 * Zero width and height, so it draws nothing; only its 4 dp top margin adds space between
	 * fields.
	 */
	private class DividerView extends View {

		public DividerView(Context context) {
			super(context);
			this.setBackgroundColor(Color.LTGRAY);
			int margin = ErrorDialogHelper.dpToPx(4, FormFillActivity.this);
			int padding = 0;
			ViewGroup.MarginLayoutParams layout = new LinearLayout.LayoutParams(padding, padding);
			layout.setMargins(padding, margin, padding, padding);
			this.setLayoutParams(layout);
		}

	}

	/**
	 * Enter released on a Spinner opens the editor for the Spinner's parent field view. Returning
	 * false lets other key handling continue.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_ENTER && v instanceof Spinner) {
				View v1 = (View) v.getParent();
				// The Spinner's parent is its ChoiceFieldView.
				openFieldEditor((FormFieldView) v1);
			}
		}
		return false;
	}

	/**
	 * List-mode page click. suppressSelection is set even when the row is already selected;
	 * otherwise the view scrolls to that page's label offset. notifyDataSetChanged makes getView
	 * repaint the highlight for the new selectedPage.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		suppressSelection = true;
		if (index != selectedPage) {
			computePageOffsets();
			selectedPage = index;
			scrollView.scrollTo(0, pageOffsets.get(index));
			((ArrayAdapter<?>)listView.getAdapter()).notifyDataSetChanged();
		}
	}
}
