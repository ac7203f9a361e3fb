package com.solvalio.notes.javascript;

import org.mozilla.javascript.ScriptableObject;

/**
 * Implementation of the <b>Global</b> Acrobat JavaScript class.<br> 
 * 
 */
public class Global extends ScriptableObject {
 
	@Override
	public String getClassName() {
		// The script class name, which must match the JavaScript name it is registered under.
		return "Global";
	}
 
	public void jsConstructor() {
		
	}
}
