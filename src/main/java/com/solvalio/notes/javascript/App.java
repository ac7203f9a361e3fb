/*
 * Exposes an App object to scripts with two static functions: alert hands its arguments to a new
 * Alert and blocks until that dialog reports a button code, and beep plays one short notification
 * tone.
 */
package com.solvalio.notes.javascript;

import android.media.AudioManager;
import android.media.ToneGenerator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Implements the <b>App</b> Acrobat JavaScript class.
 */

public class App extends ScriptableObject {

	@Override
	public final String getClassName() {
		return "App";
	}

	public void jsConstructor() {
	}
	
	public static Integer jsFunction_alert( Context cx, Scriptable thisObj, Object[] args, Function funObj ) {
		Alert alert = new Alert();
		return alert.getInput(args);
	}


	public static void jsFunction_beep( Context cx, Scriptable thisObj, Object[] args, Function funObj ) {
		// Volume 100 is the top of ToneGenerator's 0 to 100 scale.
		ToneGenerator toneG = new ToneGenerator( AudioManager.STREAM_NOTIFICATION, 100 );
		toneG.startTone( ToneGenerator.TONE_PROP_BEEP );
		toneG.release();
	}

	
}
