/*
 * Alert dialog with a DatePicker above a TimePicker inside a ScrollView, set to the given date and
 * time. Pressing OK passes the picked values to a DateTimeListener. Cancel has no listener, so it
 * closes without a callback. The time is shown in 12-hour form.
 */
package com.solvalio.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.solvalio.viewer.cache.ErrorDialogHelper;

public class DateTimeDialog extends AlertDialog  implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener
{
	private DatePicker datePicker;
	private TimePicker timePicker;
	private final DateTimeListener listener;

	/**
	 * Receives the chosen date and time when OK is pressed.
	 */
	public interface DateTimeListener
	{
		void onDateTimeChanged(int year, int month, int day, int hour, int minutes);
	}

	public DateTimeDialog(Context activityContet, DateTimeListener listener, int year, int month, int day,
			int hour, int minutes)
	{
		super(activityContet);
		
		// The window feature is requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.listener = listener;

		// OK is routed to onClick; the null listener on Cancel means it only dismisses.
		setButton(activityContet.getString(android.R.string.ok), this);
		setButton2(activityContet.getString(android.R.string.cancel), (DialogInterface.OnClickListener)null);
		
		LayoutInflater inflater = (LayoutInflater) activityContet.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setView(buildLayout(activityContet));

		// initialize with the given date/time
		datePicker.init(year, month, day, this);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minutes);
		// Only the display is 12-hour; getCurrentHour still gives 0 to 23.
		timePicker.setIs24HourView(Boolean.FALSE);

	}

	/**
	 * Required by the listener interface; values are read only when OK is pressed.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		// empty
	}
	
	private View buildLayout(Context c)
	{
		// 5 dp side margin, converted to pixels.
		int sep = ErrorDialogHelper.dpToPx(5, c);
		
		datePicker = new DatePicker(c);
		
		android.widget.LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(sep, 0, sep, 0);
		
		datePicker.setLayoutParams(params);
		
		timePicker = new TimePicker(c);
		
		
		android.widget.LinearLayout.LayoutParams timeParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		timeParams.setMargins(sep, 0, sep, 0);
		
		timePicker.setLayoutParams(params);
		
		LinearLayout layout = new LinearLayout(c);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(datePicker);
		layout.addView(timePicker);
		
		// The scroll view keeps both pickers reachable when the dialog is shorter than their
		// combined height.
		ScrollView scroller = new ScrollView(c);
		scroller.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		scroller.addView(layout);
		
		return scroller;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// With no listener, OK just closes the dialog.
		if (listener != null)
		{
			// Focus is cleared first so a value still being typed in a picker field is taken in
			// before the getters are read.
			datePicker.clearFocus();
			timePicker.clearFocus();
			listener.onDateTimeChanged(datePicker.getYear(), datePicker.getMonth(),
					datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		}
	}
}
