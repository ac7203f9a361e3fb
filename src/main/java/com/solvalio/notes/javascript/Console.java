/*
 * Gives scripts a console whose println writes each line to the Android log under the tag
 * JS_CONSOLE.
 */
package com.solvalio.notes.javascript;

import android.util.Log;

import org.mozilla.javascript.ScriptableObject;

public class Console extends ScriptableObject {

	@Override
	public String getClassName() {
		return "Console";
	}

	public void clear() {
		
	}

	public void hide() {

	}

	public void jsConstructor() {
		
	}

	public void jsFunction_println( String s ) {
		Log.i("JS_CONSOLE", s);
	}
}
