/*
 * Lets the user press on the screen to find the highest touch or trackball pressure. It starts
 * from the value stored under "maxpressure" and returns the peak as the "maxPressure" extra when
 * Back is pressed. It only reads the preference and never writes it.
 */
package de.melrobex.signosign.einstellungen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import de.melrobex.signosign.R;

public class SetMaxPressure extends Activity {

	private TextView mPressure;
	private float    maxPressure = 0.0f;
	
	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		// The result is set before super.onBackPressed finishes the activity, so the caller gets
		// the peak value.
		returnIntent.putExtra("maxPressure",maxPressure);
		setResult(RESULT_OK,returnIntent);
        super.onBackPressed();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setmaxpressure);
		mPressure = (TextView)findViewById(R.id.tx_pressurevalue);
		
		// load previously stored maximum pressure
		SharedPreferences prefs = this.getSharedPreferences(
		  this.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	    // 0.0f when nothing is stored, so the first press sets the peak.
	    maxPressure = prefs.getFloat("maxpressure", 0.0f);		
	    mPressure.setText(""+maxPressure);
	}
	
	public boolean onTouchEvent (MotionEvent event)
	{
		// Batched samples since the previous event are checked before the current one, so a peak
		// between frames is not lost; maxPressure only ever rises on this screen.
		final int length = event.getHistorySize();
		for (int i = 0; i < length; i++) {
			if(event.getHistoricalPressure(i)>maxPressure) {
				maxPressure = event.getHistoricalPressure(i);
				mPressure.setText(""+maxPressure);
			}
		}
		if(event.getPressure()>maxPressure) {
			maxPressure = event.getPressure();
			mPressure.setText(""+maxPressure);
		}
		
		return super.onTouchEvent(event);
	}
	
	public boolean onTrackballEvent (MotionEvent event)
	{
		
		final int length = event.getHistorySize();
		for (int i = 0; i < length; i++) {
			if(event.getHistoricalPressure(i)>maxPressure) {
				maxPressure = event.getHistoricalPressure(i);
				mPressure.setText(""+maxPressure);
			}
		}
		if(event.getPressure()>maxPressure) {
			maxPressure = event.getPressure();
			mPressure.setText(""+maxPressure);
		}
		return super.onTrackballEvent(event);
	}
}
