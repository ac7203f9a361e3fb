/*
 * Opens the platform date picker, time picker or a combined dialog for a field row, depending on
 * the field's format type. Each picker callback updates one shared calendar in place. It then
 * prints that calendar with the date format found in the field's keystroke script and hands the
 * calendar and text to the row. The format comes from parsing the script text, with month/day/year
 * as the fallback.
 */
package com.solvalio.notes.javascript.picker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.acroform.TextFieldWidget;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.notes.FormFillActivity;
import com.solvalio.notes.formfield.MultilineTextFieldView;
import com.solvalio.notes.javascript.DateTimeField;
import com.solvalio.notes.javascript.Util;
import com.solvalio.viewer.dialogs.DateTimeDialog;

import java.util.Calendar;
import java.util.Vector;

/**
 * Picks the date, the time or both for a field whose script formats a date or a time, and shows
 * the pick in the field's row written in the format that the script gives.
 */
public class DateTimePickerHelper implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
		DateTimeDialog.DateTimeListener {

	private MultilineTextFieldView fieldView;
	private FormFillActivity activity;
	/**
	 * Set by showDateTimePickerDialog and changed in place by the callbacks. The same object is
	 * handed to the field view, so it must be set before any callback runs.
	 */
	private Calendar calendar;

	public DateTimePickerHelper(MultilineTextFieldView fieldView, FormFillActivity activity) {
		this.fieldView = fieldView;
		this.activity = activity;
	}

	/**
	 * Opens the date picker, the time picker or both, as the field's format asks, starting at the
	 * given date and time.
	 */
	public void showDateTimePickerDialog(Calendar start) {
		// Kept as the given object, not copied, so the caller should pass a calendar it no longer
		// needs, such as the clone from getCachedCalendar.
		calendar = start;
		int year = start.get(Calendar.YEAR);
		int month = start.get(Calendar.MONTH);
		int day = start.get(Calendar.DAY_OF_MONTH);
		int hour = start.get(Calendar.HOUR_OF_DAY);
		int minute = start.get(Calendar.MINUTE);

		DateTimeField.JSFormatType type = fieldView.getField().getJSFormat();
		if (type == DateTimeField.JSFormatType.TIME) {
			// The time picker is in 24-hour mode; NORMAL, NUMERIC and DATE all fall through to the
			// date picker.
			new TimePickerDialog(activity, this, hour, minute, true).show();
		} else if (type == DateTimeField.JSFormatType.DATETIME) {
			new DateTimeDialog(activity, this, year, month, day, hour, minute).show();
		} else {
			new DatePickerDialog(activity, this, year, month, day).show();
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Setting year, month and day keeps the calendar's hour and minute.
		calendar.set(year, monthOfYear, dayOfMonth);
		showPick();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// The date part stays as it was.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		showPick();
	}

	@Override
	public void onDateTimeChanged(int year, int month, int day, int hour, int minutes) {
		calendar.set(year, month, day, hour, minutes);
		showPick();
	}

	private void showPick() {
		// The milliseconds are passed as a double, which printd converts back into a Date; the
		// format is a string, so printd uses it as given.
		String text = new Util().jsFunction_printd(getFormat(fieldView.getField()), (double) calendar.getTimeInMillis());
		fieldView.setValue(calendar, text);
	}

	/**
	 * The date format of the field's keystroke script: the quoted format of AFDate_KeystrokeEx
	 * or AFDate_FormatEx, the format numbered in AFTime_Keystroke or AFTime_Format, and otherwise
	 * month/day/year, with hours and minutes where the field holds a time.
	 */
	static String getFormat(TextFieldWidget field) {
		// Stays empty when the field has no keystroke script, which leads to the default format.
		String script = "";
		try {
			// Only the first keystroke action is examined, and only when it is a script action.
			Vector actions = field.getTriggerActions() != null ? field.getTriggerActions().getKeystrokeActions() : null;
			if (actions != null && actions.size() > 0 && actions.get(0) instanceof JSAction)
				script = ((JSAction) actions.get(0)).getJavascript();
		} catch (PDFException e) {
			// no script: the default format below
		}

		// Takes the first quoted string in the script; for example
		// 'AFDate_KeystrokeEx("dd.mm.yyyy");' gives "dd.mm.yyyy".
		int quote = script.indexOf('"');
		if (script.contains("AFDate_") && quote >= 0 && script.indexOf('"', quote + 1) > quote)
			return script.substring(quote + 1, script.indexOf('"', quote + 1));
		int open = script.indexOf("AFTime_");
		if (open >= 0) {
			// Same order as TIME_FORMATS in QJavaScript, which the ptf number indexes.
			String[] formats = { "HH:MM", "h:MM tt", "HH:MM:ss", "h:MM:ss tt" };
			open = script.indexOf('(', open);
			try {
				// Example: "AFTime_Keystroke(1);" gives "1", which selects "h:MM tt".
				return formats[Integer.parseInt(script.substring(open + 1, script.indexOf(')', open)).trim())];
			} catch (RuntimeException e) {
				return formats[0];
			}
		}
		// The fallback adds hours and minutes only for DATETIME fields.
		return field.getJSFormat() == DateTimeField.JSFormatType.DATETIME ? "mm/dd/yyyy HH:MM" : "mm/dd/yyyy";
	}
}
