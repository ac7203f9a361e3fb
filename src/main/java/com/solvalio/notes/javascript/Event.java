/*
 * Holds the state of one form event for scripts, filled once from a Hashtable given to the
 * JavaScript constructor. The public name constants are the keys that table must use, and the
 * casts in the constructor fix the value type each key must carry. Most properties are read-only
 * to scripts; change, rc, selStart, selEnd and value have setters, so a script can alter them and
 * the new values are read back through the getters, e.g. rc set to false.
 */
package com.solvalio.notes.javascript;

import java.util.Hashtable;

import org.mozilla.javascript.ScriptableObject;

/**
 * Implementation of the <b>Event</b> Acrobat JavaScript class.
 * Partially implements acrobat Event class. See Acrobat documentation for an explanation of each of the properties. 
 * parameters:<br>
 * change 
 * changeEx
 * commitKey 
 * keyDown 
 * modifier 
 * name 
 * rc 
 * selEnd 
 * selStart 
 * shift 
 * silenceErrors 
 * source 
 * target
 * targetName 
 * type
 * value
 * willCommit 
 * 
 */
public class Event extends ScriptableObject {
	private String change;
	private Object changeEx;
	private Integer commitKey;
	private Boolean keyDown;
	private Boolean modifier;
	private String name;
	/**
	 * Starts true, so rc reads true unless the table or a script sets it otherwise; silenceErrors
	 * likewise starts false.
	 */
	private Boolean returnCode = Boolean.TRUE;
	private Integer selEnd;
	private Integer selStart;
	private Boolean shift;
	private Boolean silenceErrors = Boolean.FALSE;
	private Object source;
	private Object target;
	private String targetName;
	private String type;
	private Object value;
	private Boolean willCommit;
	
	/**
	 * Each key equals the name of the matching script property, so a table entry and the value
	 * scripts see share one name.
	 */
	public static final String CHANGE = "change";
	public static final String CHANGE_EX = "changeEx";
	public static final String COMMIT_KEY = "commitKey";
	public static final String KEY_DOWN = "keyDown";
	public static final String MODIFIER = "modifier";
	public static final String NAME = "name";
	public static final String RC = "rc";
	public static final String SEL_END = "selEnd";
	public static final String SEL_START = "selStart";
	public static final String SHIFT = "shift";
	public static final String SILENCE_ERRORS = "silenceErrors";
	public static final String SOURCE = "source";
	public static final String TARGET = "target";
	public static final String TARGET_NAME = "targetName";
	public static final String TYPE = "type";
	public static final String VALUE = "value";
	public static final String WILL_COMMIT = "willCommit";
	
	@Override
	public String getClassName() {
		return "Event";
	}

	/**
	 * eventProperties must be a Hashtable and each value must have the type cast for its key, else
	 * ClassCastException; an absent key leaves its property null.
	 */
	public void jsConstructor( Object eventProperties ) {
		
		Hashtable ep = (Hashtable)eventProperties;
		this.change = (String)ep.get(CHANGE);
		this.changeEx = ep.get(CHANGE_EX);
		this.commitKey = (Integer)ep.get(COMMIT_KEY);
		this.keyDown = (Boolean)ep.get(KEY_DOWN);
		this.modifier = (Boolean)ep.get(MODIFIER);
		this.name = (String)ep.get(NAME);
		// A Hashtable holds no null values, so this check only asks whether rc is present; when
		// absent the true default is kept, and silenceErrors is handled the same way.
		if (ep.get(RC) != null) {
			this.returnCode = (Boolean)ep.get(RC);
		}
		this.selEnd = (Integer)ep.get(SEL_END);
		this.selStart = (Integer)ep.get(SEL_START);
		this.shift = (Boolean)ep.get(SHIFT);
		if (ep.get(SILENCE_ERRORS) != null) {
			this.silenceErrors = (Boolean)ep.get(SILENCE_ERRORS);
		}
		this.source = ep.get(SOURCE);
		this.target = ep.get(TARGET);
		this.targetName = (String)ep.get(TARGET_NAME);
		this.type = (String)ep.get(TYPE);
		this.value = ep.get(VALUE);
		this.willCommit = (Boolean)ep.get(WILL_COMMIT);
	}
	
	/**
	 * Each jsGet_ method becomes a script property; one without a matching jsSet_ method can't be
	 * assigned from scripts.
	 */
	public String jsGet_change() {
		return this.change;
	}
	
	public Object jsGet_changeEx() {
		return this.changeEx;
	}
	
	public Integer jsGet_commitKey() {
		return this.commitKey;
	}
	
	public Boolean jsGet_keyDown() {
		return this.keyDown;
	}
	
	public Boolean jsGet_modifier() {
		return this.modifier;
	}
	
	public String jsGet_name() {
		return this.name;
	}
	
	public Boolean jsGet_rc() {
		return this.returnCode;
	}
	
	public Integer jsGet_selEnd() {
		return this.selEnd;
	}
	
	public Integer jsGet_selStart() {
		return this.selStart;
	}
	
	public Boolean jsGet_shift() {
		return this.shift;
	}
	
	public Boolean jsGet_silenceErrors() {
		return this.silenceErrors;
	}
	
	public Object jsGet_source() {
		return this.source;
	}
	
	public Object jsGet_target() {
		return this.target;
	}
	
	public String jsGet_targetName() {
		return this.targetName;
	}
	
	public String jsGet_type() {
		return this.type;
	}
	
	public Object jsGet_value() {
		return this.value;
	}
	
	public Boolean jsGet_willCommit() {
		return this.willCommit;
	}
	
	/**
	 * Only these five properties can be assigned from scripts; each setter stores the value as
	 * given for its getter to return.
	 */
	public void jsSet_change(String change) {
		this.change = change;
	}
	
	public void jsSet_rc(Boolean rc) {
		this.returnCode = rc;
	}
	
	public void jsSet_selEnd(Integer selEnd) {
		this.selEnd = selEnd;
	}
	
	public void jsSet_selStart(Integer selStart) {
		this.selStart = selStart;
	}
	
	public void jsSet_value(Object value) {
		this.value = value;
	}
	
	/**
	 * Prints every property as one "name: value" line in declaration order; unset properties show
	 * null, and rc shows true unless changed.
	 */
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(CHANGE + ": " + this.change +
				"\n" + CHANGE_EX + ": " + this.changeEx +
				"\n" + COMMIT_KEY + ": " + this.commitKey +
				"\n" + KEY_DOWN + ": " + this.keyDown +
				"\n" + MODIFIER + ": " + this.modifier +
				"\n" + NAME + ": " + this.name +
				"\n" + RC + ": " + this.returnCode +
				"\n" + SEL_END + ": " + this.selEnd +
				"\n" + SEL_START + ": " + this.selStart + 
				"\n" + SHIFT + ": " + this.shift +
				"\n" + SILENCE_ERRORS + ": " + this.silenceErrors +
				"\n" + SOURCE + ": " + this.source +
				"\n" + TARGET + ": " + this.target +
				"\n" + TARGET_NAME + ": " + this.targetName + 
				"\n" + TYPE + ": " + this.type +
				"\n" + VALUE + ": " + this.value +
				"\n" + WILL_COMMIT + ": " + this.willCommit);
		return b.toString();
	}
}
