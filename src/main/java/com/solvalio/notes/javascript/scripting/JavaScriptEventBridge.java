/*
 * Runs PDF JavaScript actions (form-field events and the document-open action) in an embedded
 * Rhino engine against one shared top-level scope that holds the document object, helper objects
 * and global functions. Each fire method packs event properties into a Hashtable, and
 * dispatchEvent turns it into a script Event before running the action. Field events run in a
 * throwaway scope chained to the shared one, while the open action runs in the shared scope
 * itself. The static eventMode flag, set by each fire method just before dispatching, picks that
 * path and also switches Rhino's dynamic scope through the custom context factory. Every
 * Context.enter() is matched by a Context.exit() in a finally block, so nested entries from helper
 * methods stay balanced.
 */
package com.solvalio.notes.javascript.scripting;

import android.app.Activity;
import android.util.Log;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.notes.javascript.App;
import com.solvalio.notes.javascript.Color;
import com.solvalio.notes.javascript.Console;
import com.solvalio.notes.javascript.Doc;
import com.solvalio.notes.javascript.Event;
import com.solvalio.notes.javascript.Field;
import com.solvalio.notes.javascript.Global;
import com.solvalio.notes.javascript.QJavaScript;
import com.solvalio.notes.javascript.Util;
import com.solvalio.notes.settings.JavaScriptSettings;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JavaScriptEventBridge{
	/**
	 * Each name goes into the event's "name" entry and is also passed to Rhino as the script's
	 * source name, so an error in a Keystroke action is reported against "Keystroke".
	 */
	public static final String MOUSE_EXIT = "MouseExit"; //$NON-NLS-1$
	public static final String BLUR = "Blur"; //$NON-NLS-1$
	public static final String FIELD = "Field"; //$NON-NLS-1$
	public static final String CALCULATE = "Calculate"; //$NON-NLS-1$
	public static final String KEYSTROKE = "Keystroke"; //$NON-NLS-1$
	public static final String VALIDATE = "Validate"; //$NON-NLS-1$
	public static final String FOCUS = "Focus"; //$NON-NLS-1$
	/**
	 * Also used as the constructor name handed to newObject when the document object is built, and
	 * as the event type of the Open event.
	 */
	public static final String DOC = "Doc"; //$NON-NLS-1$
	public static final String MOUSE_ENTER = "MouseEnter"; //$NON-NLS-1$
	public static final String MOUSE_DOWN = "MouseDown"; //$NON-NLS-1$
	public static final String FORMAT = "Format"; //$NON-NLS-1$
	public static final String OPEN = "Open"; //$NON-NLS-1$
	public static final String MOUSE_UP = "MouseUp"; //$NON-NLS-1$

	// Turns on Rhino's dynamic scope feature while event scripts run.
	static class ScriptContextFactory extends ContextFactory {
		@Override
		protected boolean hasFeature(Context cx, int featureIndex) {
        	// eventMode is read every time Rhino asks, not when the Context is made, so toggling
        	// it changes the behaviour of contexts already entered.
        	if(featureIndex==Context.FEATURE_DYNAMIC_SCOPE) {
    			return eventMode;
    		}
        	return super.hasFeature(cx, featureIndex);
		}

		// Document scripts get no access to Java classes, except the arrays, strings and numbers
		// the bridge itself hands them (color.red, field values); their getClass() stays closed.
		@Override
		protected Context makeContext() {
			Context cx = super.makeContext();
			cx.setClassShutter( new ClassShutter(){
				@Override
				public boolean visibleToScripts( String fullClassName ){
					// String.matches needs the whole name to match, so only these five exact class
					// names pass; java.lang.Class, Boolean, Long and everything outside java.lang
					// stay hidden.
					return fullClassName.matches( "java\\.lang\\.(Object|String|Integer|Float|Double)" );
				}
			} );
			return cx;
		}

	}

	static{
		// Installed globally when the class loads, so every Context.enter() here, including
		// enterContext, gets a context from ScriptContextFactory with the class shutter and the
		// dynamic scope rule.
		ContextFactory.initGlobal( new ScriptContextFactory() );
	}

	private PDFDocument pdfDocument;

	// the Rhino scope that is universal to all event bindings
	private ScriptableObject scope;

	// the document level API
	private Doc jsDoc;

	/**
	 * Static, so it is shared by every bridge instance; the last fire method called decides the
	 * dispatch path and dynamic scope for all of them.
	 */
	private static boolean eventMode;

	/**
	 * Also static: getActivity and the error dialog in runScript use the activity passed to the
	 * most recently constructed bridge.
	 */
	private static Activity hostActivity;

	public JavaScriptEventBridge(PDFDocument pdfDocument, Activity ctx){
		this.pdfDocument = pdfDocument;
		hostActivity = ctx;
		// initScope builds the document object from pdfDocument, so the field has to be assigned
		// before this call.
		initScope();
	}

	public static Activity getActivity(){
		return( hostActivity );
	}

	public static Context enterContext(){
		// Context.enter() reuses a context already active on this thread and only counts the extra
		// entry, which is why every caller pairs it with Context.exit(); interpreted mode avoids
		// generating JVM bytecode, which Android cannot load at runtime.
		Context cx = Context.enter();
		// run scripts in interpreted mode
		cx.setOptimizationLevel( -1 );
		return(cx);
	}

	public Event fireCalculate( JSAction action, Field target, Field source,
		String targetName ){
		eventMode = true;
		@SuppressWarnings("rawtypes")
		Hashtable values = new Hashtable();
		values.put( "type", FIELD ); //$NON-NLS-1$
		values.put( "name", CALCULATE ); //$NON-NLS-1$
		values.put( "target", target ); //$NON-NLS-1$
		// Hashtable throws NullPointerException on a null value, so source is only added when
		// present; target and targetName are put unconditionally and must not be null.
		if( source != null ){
			values.put( "source", source ); //$NON-NLS-1$
		}
		values.put( "targetName", targetName ); //$NON-NLS-1$
		return(dispatchEvent( action, values, CALCULATE ));
	}

	private void initScope(){
		// Field events leave the static flag true; clearing it keeps dynamic scope off while the
		// shared scope is built.
		eventMode = false;

		Context cx = enterContext();
		scope = cx.initStandardObjects();
		try{
			try {
				// Each script class is registered before newObject looks up its constructor by
				// name, so the order within this block matters; the Doc built here is kept both as
				// jsDoc and as the global "doc".
				defineClass( Field.class );
				defineClass( Event.class );
				defineClass( Color.class );
				defineClass( Doc.class );
				jsDoc = (Doc)cx.newObject( scope, DOC, new Object[]{pdfDocument} );
				scope.put( "doc", scope, jsDoc ); //$NON-NLS-1$
				defineClass( Global.class );
				Scriptable globals = cx.newObject(scope, "Global" );
				scope.put( "global", scope, globals ); //$NON-NLS-1$
				defineClass( App.class );
				Scriptable app = cx.newObject(scope, "App" );
				scope.put( "app", scope, app ); //$NON-NLS-1$
				defineClass( Util.class );
				Scriptable util = cx.newObject(scope, "Util" );
				scope.put( "util", scope, util ); //$NON-NLS-1$
				defineClass( Console.class );
				Scriptable console = cx.newObject(scope, "Console" );
				scope.put( "console", scope, console ); //$NON-NLS-1$

				defineClass( Field.Display.class );
				Scriptable display = cx.newObject(scope, "Field.Display" );
				scope.put( "display", scope, display ); //$NON-NLS-1$

				defineClass( Field.Border.class );
				Scriptable border = cx.newObject(scope, "Field.Border" );
				scope.put( "border", scope, border ); //$NON-NLS-1$

				defineClass( Color.class );
				Scriptable color = cx.newObject(scope, "Color" ); //$NON-NLS-1$
				scope.put( "color", scope, color ); //$NON-NLS-1$
				scope.put( "xfa_installed", scope, Boolean.FALSE ); //$NON-NLS-1$

				// reported XFA version
				scope.put( "xfa_version", scope, 10 );
			} catch( IllegalAccessException e ){
				// A failed registration abandons the rest of this block, so every object after it
				// is missing from the scope; the error is printed only in debug builds and
				// construction carries on.
				if( DebugFlags.isDebug() ){
					e.printStackTrace();
				}
			} catch( InstantiationException e ){
				if( DebugFlags.isDebug() ){
					e.printStackTrace();
				}
			} catch( InvocationTargetException e ){
				if( DebugFlags.isDebug() ){
					e.printStackTrace();
				}
			}
		} finally{
			Context.exit();
		}

		// getDeclaredMethods skips inherited methods, so only public static methods declared on
		// QJavaScript itself become global functions of the same name; DONTENUM keeps them out of
		// for-in loops over the global object.
		final Method [] methods = QJavaScript.class.getDeclaredMethods();
		Vector<String> methodList = new Vector<String>();
		for( int i = 0; i < methods.length; i++ )
			if( Modifier.isPublic( methods[i].getModifiers() ) && Modifier.isStatic( methods[i].getModifiers() ) )
				methodList.add( methods[i].getName() );

		String[] mthds = new String[ methodList.size() ];
		methodList.toArray( mthds );
		
		scope.defineFunctionProperties( mthds, QJavaScript.class, ScriptableObject.DONTENUM );

		scope.put( "IDS_GT_AND_LT", scope, QJavaScript.IDS_GT_AND_LT ); //$NON-NLS-1$
		scope.put( "IDS_LESS_THAN", scope, QJavaScript.IDS_LESS_THAN ); //$NON-NLS-1$
		scope.put( "IDS_GREATER_THAN", scope, QJavaScript.IDS_GREATER_THAN ); //$NON-NLS-1$
		scope.put( "IDS_PM", scope, QJavaScript.IDS_PM ); //$NON-NLS-1$
		scope.put( "IDS_AM", scope, QJavaScript.IDS_AM ); //$NON-NLS-1$
		scope.put( "IDS_MONTH_INFO", scope, QJavaScript.IDS_MONTH_INFO ); //$NON-NLS-1$
		scope.put( "IDS_INVALID_VALUE", scope, QJavaScript.IDS_INVALID_VALUE ); //$NON-NLS-1$
		scope.put( "IDS_INVALID_DATE", scope, QJavaScript.IDS_INVALID_DATE ); //$NON-NLS-1$
	}

	public Event fireFormat( JSAction action, Field target, Integer commitKey,
		String targetName, Boolean willCommit, String value ){
		eventMode = true;
		@SuppressWarnings("rawtypes")
		Hashtable values = new Hashtable();
		values.put( "type", FIELD ); //$NON-NLS-1$
		values.put( "name", FORMAT ); //$NON-NLS-1$
		values.put( "target", target ); //$NON-NLS-1$
		values.put( "commitKey", commitKey ); //$NON-NLS-1$
		values.put( "targetName", targetName ); //$NON-NLS-1$
		values.put( "willCommit", willCommit ); //$NON-NLS-1$
		// commitKey, targetName and willCommit are put unconditionally and must not be null; only
		// value is optional.
		if( value != null ){
			values.put( "value", value ); //$NON-NLS-1$
		}
		return(dispatchEvent( action, values, FORMAT ));
	}

	public void fireMouseExit( JSAction action, Field target,
		Boolean modifier, Boolean shift, String targetName ){
		fireFieldEvent( action, target, modifier, shift, targetName,
			MOUSE_EXIT, MOUSE_EXIT );
	}

	public void fireMouseDown( JSAction action, Field target, Boolean modifier,
		Boolean shift, String targetName ){
		fireFieldEvent( action, target, modifier, shift, targetName,
			MOUSE_DOWN, MOUSE_DOWN );
	}

	public Event fireKeystroke( JSAction action, Field target,
		Integer commitKey, String change, String changeEx, Boolean keyDown,
		Boolean modifier, Boolean shift, Integer selStart, Integer selEnd,
		String targetName, String value, Boolean willCommit ){
		eventMode = true;
		@SuppressWarnings("rawtypes")
		Hashtable values = new Hashtable();
		// Every argument is put unconditionally, so none of them may be null.
		values.put( "type", FIELD ); //$NON-NLS-1$
		values.put( "name", KEYSTROKE ); //$NON-NLS-1$
		values.put( "target", target ); //$NON-NLS-1$
		values.put( "commitKey", commitKey ); //$NON-NLS-1$
		values.put( "change", change ); //$NON-NLS-1$
		values.put( "changeEx", changeEx ); //$NON-NLS-1$
		values.put( "keyDown", keyDown ); //$NON-NLS-1$
		values.put( "modifier", modifier ); //$NON-NLS-1$
		values.put( "shift", shift ); //$NON-NLS-1$
		values.put( "selStart", selStart ); //$NON-NLS-1$
		values.put( "selEnd", selEnd ); //$NON-NLS-1$
		values.put( "targetName", targetName ); //$NON-NLS-1$
		values.put( "value", value ); //$NON-NLS-1$
		values.put( "willCommit", willCommit ); //$NON-NLS-1$
		return(dispatchEvent( action, values, KEYSTROKE ));
	}

	public void fireBlur( JSAction action, Field target, Boolean modifier,
		Boolean shift, String targetName ){
		eventMode = true;
		@SuppressWarnings("rawtypes")
		Hashtable values = new Hashtable();
		values.put( "type", FIELD ); //$NON-NLS-1$
		values.put( "name", BLUR ); //$NON-NLS-1$
		values.put( "target", target ); //$NON-NLS-1$
		values.put( "modifier", modifier ); //$NON-NLS-1$
		values.put( "shift", shift ); //$NON-NLS-1$
		values.put( "targetName", targetName ); //$NON-NLS-1$
		// target must not be null since its value is read here; the current field value is passed
		// only when it exists.
		if( target.jsGet_value() != null ){
			values.put( "value", target.jsGet_value() ); //$NON-NLS-1$
		}
		// The resulting Event is discarded because blur has nothing to return.
		dispatchEvent( action, values, BLUR );
	}

	public Event fireValidate( JSAction action, Field target, String change,
		String changeEx, Boolean keyDown, Boolean modifier, Boolean shift,
		String targetName, String value ){
		eventMode = true;
		@SuppressWarnings("rawtypes")
		Hashtable values = new Hashtable();
		values.put( "type", FIELD ); //$NON-NLS-1$
		values.put( "name", VALIDATE ); //$NON-NLS-1$
		values.put( "target", target ); //$NON-NLS-1$
		values.put( "change", change ); //$NON-NLS-1$
		values.put( "changeEx", changeEx ); //$NON-NLS-1$
		values.put( "keyDown", keyDown ); //$NON-NLS-1$
		values.put( "modifier", modifier ); //$NON-NLS-1$
		values.put( "shift", shift ); //$NON-NLS-1$
		values.put( "targetName", targetName ); //$NON-NLS-1$
		values.put( "value", value ); //$NON-NLS-1$
		return(dispatchEvent( action, values, VALIDATE ));
	}

	public void fireFocus( JSAction action, Field target, Boolean modifier,
		Boolean shift, String targetName ){
		eventMode = true;
		@SuppressWarnings("rawtypes")
		Hashtable values = new Hashtable();
		values.put( "type", FIELD ); //$NON-NLS-1$
		values.put( "name", FOCUS ); //$NON-NLS-1$
		values.put( "target", target ); //$NON-NLS-1$
		values.put( "modifier", modifier ); //$NON-NLS-1$
		values.put( "shift", shift ); //$NON-NLS-1$
		values.put( "targetName", targetName ); //$NON-NLS-1$
		// Same handling as in fireBlur: target must not be null, and the Event is dropped.
		if( target.jsGet_value() != null ){
			values.put( "value", target.jsGet_value() ); //$NON-NLS-1$
		}
		dispatchEvent( action, values, FOCUS );
	}

	public void fireMouseEnter( JSAction action, Field target,
		Boolean modifier, Boolean shift, String targetName ){
		fireFieldEvent( action, target, modifier, shift, targetName,
			MOUSE_ENTER, MOUSE_ENTER );
	}

	@SuppressWarnings("rawtypes")
	private Event dispatchEvent( JSAction action, Hashtable values,
		String scriptName ){
		// Field events take the fresh-scope path. Open, or any call made while eventMode is false,
		// runs in the shared scope instead: the event replaces the previous global "event", and
		// the script runs with jsDoc as its scope, so functions and variables it declares land on
		// jsDoc and stay visible to later event scripts.
		if( eventMode ){
			return(dispatchInFreshScope( action, values, scriptName ));
		}
		
		Event resultInfo = createEvent( values, scope );
		scope.put( "event", scope, resultInfo ); //$NON-NLS-1$
		runScript( jsDoc, action, scriptName );
		// The returned Event is the same object the script saw, so properties the script set on it
		// are what the caller reads back.
		return(resultInfo);
	}

	@SuppressWarnings("rawtypes")
	private Event createEvent( Hashtable values, Scriptable scope ){
		Event resultEvent;
		Context ctx = enterContext();
		try{
			// The current silence-errors setting is added to the caller's table on every dispatch,
			// and Event receives the whole table as its single constructor argument.
			values.put( "silenceErrors", JavaScriptSettings.isSilenceErrors() ); //$NON-NLS-1$
			resultEvent = (Event)ctx.newObject( scope, "Event", //$NON-NLS-1$
				new Object[]{values} );
		} finally{
			Context.exit();
		}
		return(resultEvent);
	}

	@SuppressWarnings("rawtypes")
	private Event dispatchInFreshScope( JSAction action, Hashtable values,
		String scriptName ){
		Event resultInfo;
		Context ctx = enterContext();
		try{
			// eventScope inherits the shared scope through its prototype and has no parent, so it
			// acts as a new top-level scope; "event" set here shadows the shared one without
			// changing it and is dropped after the call.
			Scriptable eventScope = ctx.newObject( scope );
			// bring in the standard top level objects
			eventScope.setPrototype( scope );
			eventScope.setParentScope( null );
			resultInfo = createEvent( values, eventScope );
			eventScope.put( "event", eventScope, resultInfo ); //$NON-NLS-1$

			// A new Doc wrapping the same pdfDocument, with jsDoc as prototype, becomes the
			// script's scope; lookups try it, then jsDoc, then eventScope and the shared scope,
			// and top-level declarations of the script go onto these temporary objects and are
			// discarded after the run.
			Scriptable docScope = ctx.newObject( jsDoc, DOC, new Object[]{pdfDocument} );
			docScope.setPrototype( jsDoc );
			docScope.setParentScope( eventScope );
			runScript( docScope, action, scriptName );
		} finally{
			Context.exit();
		}
		return(resultInfo);
	}

	public Field wrapWidget( Widget w ){
		Field result;
		Context ctx = enterContext();
		try{
			// The Field constructor gets the widget as its only argument and is created in the
			// shared scope, so the result can serve as the target of any fire method.
			result = (Field)ctx.newObject( scope, "Field", new Object[]{w} ); //$NON-NLS-1$
		} finally{
			Context.exit();
		}
		return(result);
	}

	public Field wrapFormField( FormField f ){
		Field result;
		Context ctx = enterContext();
		try{
			// Same as wrapWidget, with the form field as the constructor argument.
			result = (Field)ctx.newObject( scope, "Field", new Object[]{f} ); //$NON-NLS-1$
		} finally{
			Context.exit();
		}
		return(result);
	}

	public void fireOpen( JSAction action ){
		// Earlier field events leave the static flag true, so it is cleared here to force the
		// shared-scope path and keep dynamic scope off while the open action runs.
		eventMode = false;
		@SuppressWarnings("rawtypes")
		Hashtable ev = new Hashtable();
		ev.put( "type", DOC ); //$NON-NLS-1$
		ev.put( "name", OPEN ); //$NON-NLS-1$
		ev.put( "target", jsDoc ); //$NON-NLS-1$
		ev.put( "targetName", "OpenAction" ); //$NON-NLS-1$ //$NON-NLS-2$
		dispatchEvent( action, ev, OPEN );
	}

	public void fireMouseUp( JSAction action, Field target, Boolean modifier,
		Boolean shift, String targetName ){
		fireFieldEvent( action, target, modifier, shift, targetName, MOUSE_UP,
			MOUSE_UP );
	}

	@SuppressWarnings("rawtypes")
	private void fireFieldEvent( JSAction action, Field target,
		Boolean modifier, Boolean shift, String targetName, String fieldName,
		String scriptName ){
		// Shared by the mouse events, where fieldName serves as both event name and script source
		// name; unlike fireFocus and fireBlur, no value entry is added.
		eventMode = true;
		@SuppressWarnings("rawtypes")
		Hashtable values = new Hashtable();
		values.put( "type", FIELD ); //$NON-NLS-1$
		values.put( "name", fieldName ); //$NON-NLS-1$
		values.put( "target", target ); //$NON-NLS-1$
		values.put( "modifier", modifier ); //$NON-NLS-1$
		values.put( "shift", shift ); //$NON-NLS-1$
		values.put( "targetName", targetName ); //$NON-NLS-1$
		dispatchEvent( action, values, scriptName );
	}

	private void defineClass( Class<? extends Scriptable> clz ) throws IllegalAccessException,
		InstantiationException, InvocationTargetException{
		// Registers clz as a script constructor on the shared scope; the checked exceptions come
		// from Rhino reflecting over the class and are handled in initScope.
		ScriptableObject.defineClass( scope, clz );
	}

	private void runScript( Scriptable scope, JSAction action, String scriptName ){
		// With no action the caller's Event still exists, so fire methods return an Event holding
		// only the values they packed.
		if(action == null){
			return;
		}
		Context ctx = enterContext();
		try{
			// Line numbers start at 1, and the null last argument attaches no security domain.
			ctx.evaluateString( scope, action.getJavascript(),
				scriptName, 1, null );
		} catch( RhinoException e ){
			Log.e("RHINO_EXCEPTION", e.getMessage());
		} catch( PDFException e ){
			e.printStackTrace();
		} catch(Exception e){
			//Just to handle other exceptions which are not captured by above catches
			if(hostActivity != null){
				ErrorDialogHelper.showError(hostActivity, e);
			}
		}
		finally{
			Context.exit();
		}
	}
}
