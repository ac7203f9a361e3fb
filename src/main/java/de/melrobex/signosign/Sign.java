package de.melrobex.signosign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import de.melrobex.signosign.helperclasses.AndroidFunctions;
import de.melrobex.signosign.helperclasses.MyToast;
import de.melrobex.signosign.helperclasses.SampleRate;
import de.melrobex.signosign.subclasses.SignData;
import de.melrobex.signosign.subclasses.SignView;

import java.io.ByteArrayOutputStream;

@SuppressLint("ResourceAsColor")
public class Sign extends Activity implements DialogInterface.OnCancelListener {
	public static final String TAG = "signoSign.mobil";

	/**
	 * Static, so it is shared across instances. It is set in onCreate from the display density.
	 */
	public static int myDensity;
	private int screenOrientation;
	private int lastOrientation;
	private int lastRotation;

	/**
	 * Set all values defined in Settings in the view that handle them.
	 */
	private void SetupSignView() {
        // Any failure while reading the preferences is logged, and the view keeps the values it
        // already has.
        try {
            SignView signview = (SignView) findViewById(R.id.sign_View);
            SharedPreferences sp;
            // aquire preferences, only the private preferences it's enough
            sp = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

            // Stored colours must be in a format Color.parseColor accepts; the default is blue.
            String colorS = sp.getString("signcolor", "#0000FF");
            signview.signcolor = Color.parseColor(colorS);
            signview.paint.setColor(Color.parseColor(colorS));


            // A stored 0, or no stored value, becomes 1 so that the division below never divides
            // by zero.
            signview.fPressurefactor = sp.getFloat("maxpressure", 0);
            if (signview.fPressurefactor == 0)
                signview.fPressurefactor = 1;

            // The multiplier is divided each time this runs, so repeated calls on the same view
            // keep shrinking it.
            signview.PressureMultiplicator /= signview.fPressurefactor;
            signview.showPressure = sp.getBoolean("signwithpresure", false);
            signview.UseAStylus = sp.getBoolean("usestylus", false);

            //get biometric boolean
            SignView.getBiometricData=sp.getBoolean("getBiometric",false);
        }
		catch (Exception ex) {
		    String message = ex.getMessage();
		    AndroidFunctions.writeLogFile("Sign_onCreate",message, AndroidFunctions.MessageType.Error,this);
        }
	}


    /**
     * Fixes the screen orientation to the current one while signing.
     */
    private void blockOrientationChange() {
        // Locks to the orientation that matches the current rotation, including reverse portrait
        // or landscape, so the screen does not flip while signing.
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int configOrientation = getResources().getConfiguration().orientation;
        switch (configOrientation) {

            case  Configuration.ORIENTATION_PORTRAIT:
                try {
                    {
                        // Portrait is locked as normal portrait at rotation 0 or 270, and as
                        // reverse portrait otherwise.
                        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //ScreenOrantation is portrade

                        } else {
                            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); //Device reverse portrade
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
                break;

            case  Configuration.ORIENTATION_LANDSCAPE:
                try {

                    {
                        // Landscape is locked as normal landscape at rotation 0 or 90, and as
                        // reverse landscape otherwise.
                        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //ScreenOrantation is linscape

                        } else {
                            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); //Device reverse ladscape
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }

                break;

        }
    }

	/**
	 * Return with no sign data.
	 */
	private void close() {
		// Create new intent.
		Intent intent = new Intent();
		// The caller always receives the "signoSign.signData" key, holding an empty string on
		// cancel.
		intent.putExtra("signoSign.signData", "");
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Set the background bitmap.
	 *
	 * @param bitmap
	 */
	private void setBitmapToView(Bitmap bitmap) {
		try {

			final SignView v = (SignView) findViewById(R.id.sign_View);
			Display display1 = ((WindowManager) getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();
			int rotation = display1.getRotation();
			int configOrientation = getResources().getConfiguration().orientation;

			Log.d(getString(R.string.ApplicationTag),
					"start setBitmapToView (" + display1.getOrientation() + ")");
			Log.d(getString(R.string.ApplicationTag), "Height:" + bitmap.getHeight());
			Log.d(getString(R.string.ApplicationTag), "Width:" + bitmap.getWidth());
			Log.d(getString(R.string.ApplicationTag), "DisplayWidth: " + display1.getWidth());
			Log.d(getString(R.string.ApplicationTag),
					"DisplayHeight: " + display1.getHeight());

			Bitmap bitmap_new = null;

			// Centre-crops the picture to the display's aspect ratio before using it as the
			// background.
			switch (configOrientation) {

			case Configuration.ORIENTATION_LANDSCAPE:
			    //If Android orantatian is propet set use this
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
					// With a 2000px wide bitmap and a 1000x600 display the factor is 2, the crop
					// is 1200px high, and it starts at y = (bitmap height - 1200)/2. The offset is
					// computed from the height.
					float factor = (float) bitmap.getWidth()
							/ (float) display1.getWidth();
					Log.d(getString(R.string.ApplicationTag), "factor: " + factor);
					int y = (int) (bitmap.getHeight() - display1.getHeight()
							* factor) / 2;
					Log.d(getString(R.string.ApplicationTag), "y: " + y);
					bitmap_new = Bitmap.createBitmap(bitmap, 0, (int) ((bitmap
							.getHeight() - display1.getHeight() * factor) / 2),
							bitmap.getWidth(), (int) ((float) display1.getHeight()
									* factor));
				} else
				    //if Android orantatian is reverse  use this
				{
					float factor = (float) bitmap.getWidth()
							/ (float) display1.getWidth();
					Log.d(getString(R.string.ApplicationTag), "factor: " + factor);
					int y = (int) (bitmap.getHeight() - display1.getHeight()
							* factor) / 2;
					Log.d(getString(R.string.ApplicationTag), "y: " + y);
					bitmap_new = Bitmap.createBitmap(bitmap, 0, (int) ((bitmap
							.getHeight() - display1.getHeight() * factor) / 2),
							bitmap.getWidth(), (int) ((float) display1.getHeight()
									* factor));
				}
				break;

			case Configuration.ORIENTATION_PORTRAIT:
			    //If Android orantatian is propet use this
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
					// With a 2000px high bitmap and a 600x1000 display the factor is 2, the crop
					// is 1200px wide, and it starts at x = (bitmap width - 1200)/2.
					float factor = (float) bitmap.getHeight()
							/ (float) display1.getHeight();
					bitmap_new = Bitmap.createBitmap(bitmap, (int) ((bitmap
							.getWidth() - display1.getWidth() * factor) / 2), 0,
							(int) ((float) display1.getWidth() * factor),
							bitmap.getHeight());
				} else
                    //If Android orantatian is reverse  use this
				{
					float factor = (float) bitmap.getHeight()
							/ (float) display1.getHeight();
					bitmap_new = Bitmap.createBitmap(bitmap, (int) ((bitmap
							.getWidth() - display1.getWidth() * factor) / 2), 0,
							(int) ((float) display1.getWidth() * factor),
							bitmap.getHeight());
				}
				break;
			}

			// If the orientation is neither portrait nor landscape, bitmap_new stays null and the
			// background is set from null.
			v.setBackgroundDrawable(new BitmapDrawable(bitmap_new));

		} catch (Exception ex) {
			Log.d(getString(R.string.ApplicationTag), "error setBitmapToView: " + ex.getMessage());

            AndroidFunctions.writeLogFile("setBitmapToView", "Error: "+ex.getMessage(),AndroidFunctions.MessageType.Error,this);

		}
	}

	/**
	 * Return with signature. Check first if there are enough signature points and if the signature
	 * is big enough.
	 */
	private void sign() {

		SignView v = (SignView) findViewById(R.id.sign_View);

        if (v.alSignData.size() == 0) {
            MyToast.showToast(getText(R.string.signtoshort1).toString(),this);
            return;
        }

        SharedPreferences sp;
        // aquire preferences
        sp = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // Without biometric data, 50 is used as the sample count, so at least 10 points are
        // required.
        int signSize=50;
        // Return if signature is too small.
        if (SignView.getBiometricData)
            signSize = SampleRate.getSampleRate(v.alSignData);

        // 20 percent of the sample rate. For example, a rate of 100 requires 20 signature points.
        int minsignsize =(int) (0.2*signSize);

        if (v.alSignData.size() < minsignsize) {
            MyToast.showToast(getText(R.string.signtoshort2).toString(),this);
            return;
        }




        // Create new bitmap.
        // Force create a new bitmap by calling bitmapRedraw().
        v.bitmapRedraw();

		// Create new intent.
		Intent intent = new Intent();
		
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		v.Xresulution = metrics.widthPixels;
		v.Yresulution = metrics.heightPixels;
		
				
		// Create array.
        v.cropBitmap();

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 50 has no effect on the output.
		v.bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
		intent.putExtra("signoSign.signData", stream.toByteArray());
		// Two extras are returned: the PNG bytes and the serialized point data.
		intent.putExtra("signoSign.signData.bio", SignData.serializeObject(v.alSignData,this));

	

		
		
		setResult(RESULT_OK, intent);

		
		// Finish this activity.
		finish();
	}

	/**
	 * Executed after cliking on "close" button.
	 *
	 * @param v
	 *            CLicked object.
	 */
	public void close_click(View v) {
		close();
	}

	/**
	 * Executed when a dialog is cancelled.
	 *
	 * @param dialog
	 */
	public void onCancel(DialogInterface dialog) {

	}

    /**
     * Reloads the sign view if it is not fixed, caches the new rotation
     * and shows the advice text and background picture again.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        SignView v = (SignView) findViewById(R.id.sign_View);
        // A fixed view keeps its current layout and strokes. Only an unfixed view is reinflated,
        // which discards what was drawn.
        if (!v.fixed) {

            setContentView(R.layout.sign);


            v = (SignView) findViewById(R.id.sign_View);
            // The new view needs the listener and preferences again, because reinflating replaced
            // the old view.
            v.setOnSignViewListener(new SignView.OnSignViewListener() {
                @Override
                public void fixScreen() {
                    blockOrientationChange();
                }
            });
            //Setup applications preferences.
            SetupSignView();


            lastRotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            Log.d("test", "Orientation:" + String.valueOf(lastRotation));
        }

            // Get extras.
            Intent intent = getIntent();

            // Get textview.
            final TextView textview = (TextView) findViewById(R.id.tv_sign_advise);

            // Check if intent has extra with key "DisplayText".
            if (intent.hasExtra("DisplayText"))
                textview.setText(intent.getStringExtra("DisplayText"));
            else
                textview.setText(getString(R.string.sign_advise));


            // For viewing background image picture, if it exists.
            if (intent.hasExtra("SIGNPIC")) {
                // Get bytearray.
                byte[] arSignpic = intent.getByteArrayExtra("SIGNPIC");
                // Set bitmap.
                setBitmapToView(BitmapFactory.decodeByteArray(arSignpic, 0,
                        arSignpic.length));
            } else
                // Clear text.
                textview.setText("");
    }

	/**
     * Enables full screen mode, gets the density and the initial orientation of the screen
     * and shows the background picture, if one is given.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        //Enables Fullscreen
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Open sign activity.
		setContentView(R.layout.sign);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        myDensity=metrics.densityDpi;

        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        lastOrientation = mWindowManager.getDefaultDisplay().getOrientation();
        lastRotation=mWindowManager.getDefaultDisplay().getRotation();

		// Get extras.
		final Intent intent = getIntent();

		// Get textview.
		final TextView textview = (TextView) findViewById(R.id.tv_sign_advise);

		// Check if intent has extra with key "DisplayText".
		if (intent.hasExtra("DisplayText"))
			textview.setText(intent.getStringExtra("DisplayText"));
		else
			textview.setText(getString(R.string.sign_advise));

		// For viewing background image picture, if it exists.
		if (intent.hasExtra("SIGNPIC")) {
			// Get bytearray.
			byte[] arSignpic = intent.getByteArrayExtra("SIGNPIC");
			// Set bitmap.
			setBitmapToView(BitmapFactory.decodeByteArray(arSignpic, 0,
					arSignpic.length));
		} else
			// Clear text.
			textview.setText("");

        final SignView v = (SignView) findViewById(R.id.sign_View);
         v.setOnSignViewListener(new SignView.OnSignViewListener() {
            @Override
            public void fixScreen() {
                blockOrientationChange();
            }
        });

        //Setup applications preferences.
		SetupSignView();
		
		
		// super.onCreate is called last, after the whole view setup.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Executed after clicking on "refresh" button.
	 *
	 * @param v
	 *            Clicked button.
	 */
	public void refresh_click(View v) {
		// Unlocks the orientation lock set by blockOrientationChange and clears the fixed state.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		SignView sv = (SignView) findViewById(R.id.sign_View);
		sv.fixed=false;
		sv.init();
		
	}
	

	/**
	 * Executed after clicking on "sign" button.
	 *
	 * @param v
	 *            Clicked object.
	 */
	public void sign_click(View v) {
		sign();
	}

}
