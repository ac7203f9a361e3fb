package com.solvalio.notes.javascript;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import com.solvalio.notes.javascript.scripting.JavaScriptEventBridge;
import com.solvalio.notes.settings.JavaScriptSettings;

import java.util.Vector;

import org.mozilla.javascript.NativeObject;

/**
 * Implements the <b>Alert</b> Acrobat JavaScript class as a global method. <br>
 * The alert is called with parameters:<br>
 * alert(cMsg, nIcon, nType, cTitle, oDoc, oCheckbox) but cMsg, nType parameters
 * have only been implemented.<br>
 * <b>cMsg:</b> String to be displayed. Required parameter.<br>
 * <b>nIcon:</b> Icon type ranging from 0 to 3 (Error, Warning, Question, Status).
 * Optional parameter.<br>
 * <b>nType:</b> Type of buttons shown in the dialog ranging from 0 to 3
 * (OK, OK/Cancel, Yes/No, Yes/No/Cancel (in this order). Optional parameter.<br>
 * <b>cTitle:</b> Title of the dialog.<br>
 * <b>oDoc:</b> PDF document to which the dialog is attached.<br>
 * <b>oCheckbox:</b> List with characteristics of an optional checkbox. See
 * Acrobat documentation on optional checkbox initialisation.<br>
 */
public class Alert {
	private int retValue;

	/**
	 * Returns null when popups are disallowed and a type other than 0 was requested.
	 */
	private AlertDialog buildDialog( final Object[] args ) {
		AlertDialog.Builder builder = new AlertDialog.Builder(JavaScriptEventBridge.getActivity());
		builder.setCancelable(false);
		// If the developer wants to use the aliases
		// in the alert function, we need to create
		// that as an object and retrieve it.
		Object[] argList = args;
		// A single object argument is treated as named parameters and flattened into positional
		// order.
		if ( args.length > 0 && args[0] instanceof NativeObject ) {
			argList = extractArgs((NativeObject) args[0]);
		}

		String msg = "";
		if ( argList.length > 0 && argList[0] != null ) {
			msg = argList[0].toString();
		}

		builder.setMessage(msg);
		int type = 0;
		// just checking if the type of buttons was specified
		// in the call, if not just leave default
		if ( argList.length > 2 ) {
			Object jsType = argList[2];
			try {
				if ( jsType != null ) {
					// The value is parsed through Double so that script numbers such as "2.0"
					// become the int 2. Non-numeric text leaves type at 0.
					type = Double.valueOf( jsType.toString() ).intValue();
				}
			} catch ( NumberFormatException e ) {
				// leave default value
			}
		}
		// Settings may disallow popups; then only the plain "ok" type is accepted.
		if ( !JavaScriptSettings.isAllowPopups() ) {
			if ( type != 0 ) {
				Log.e( "JSException", "'type' parameter " + type + " is not supported in App.alert." );
				setRetValue( 0 );
				return null;
			} else // Force only an "ok" dialog
			{
				Log.e( "Alert", msg );
				// This signals a result before the dialog is shown. The OK button can later signal
				// 1 again.
				setRetValue( 1 );
			}
		}
		// Setting positive Button
		String defaultBtnLabel;
		DialogInterface.OnClickListener listener;
		if ( type == 2 || type == 3 ) {
			defaultBtnLabel = JavaScriptEventBridge.getActivity().getString( android.R.string.yes );
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					dialog.dismiss();
					setRetValue( 4 );
				}
			};
		} else {
			defaultBtnLabel = JavaScriptEventBridge.getActivity().getString( android.R.string.ok );
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					dialog.dismiss();
					setRetValue( 1 );
				}
			};

		}
		builder.setPositiveButton( defaultBtnLabel, listener );

		// Setting negative button only when yes/no option is needed
		if ( type == 2 || type == 3 ) {
			defaultBtnLabel = JavaScriptEventBridge.getActivity().getString( android.R.string.no );
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					dialog.dismiss();
					setRetValue( 3 );
				}
			};
			builder.setNegativeButton( defaultBtnLabel, listener );
		}

		// A neutral "cancel" button for the OK/Cancel and Yes/No/Cancel types.
		if ( type == 1 || type == 3 ) {
			defaultBtnLabel = JavaScriptEventBridge.getActivity().getString( android.R.string.cancel );
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					dialog.dismiss();
					setRetValue( 2 );
				}
			};
			builder.setNeutralButton( defaultBtnLabel, listener );
		}
		return builder.create();
	}

	/**
	 * Each key keeps its position; an absent key is null there, so buildDialog finds nType at
	 * index 2.
	 */
	private static Object[] extractArgs( NativeObject nativeObject ) {
		Vector<Object> argList = new Vector<Object>();
		argList.add( nativeObject.get( "cMsg" ) );
		argList.add( nativeObject.get( "nIcon" ) );
		argList.add( nativeObject.get( "nType" ) );
		argList.add( nativeObject.get( "cTitle" ) );
		return argList.toArray();
	}

	/**
	 * Blocks the calling script thread until a button sets the return value; the dialog is built
	 * and shown on the UI thread. Returns 1 for OK, 2 for Cancel, 3 for No and 4 for Yes.
	 */
	public int getInput( final Object[] args ) {
		try {
			synchronized( this ) {
				JavaScriptEventBridge.getActivity().runOnUiThread( new Runnable() {

					@Override
					public void run() {
						Dialog dialog = buildDialog(args);
						if ( dialog != null ) {
							dialog.show();
						}
					}
				});

				// The request is posted while holding the lock, so setRetValue cannot notify
				// before this wait starts. When buildDialog returns null, it sets 0 and notifies,
				// so this wait ends.
				wait();
			}
		} catch ( InterruptedException e ) {
			e.printStackTrace();
		}
		// After an interrupt, this returns whatever retValue held at the time, which is 0 if no
		// button was pressed.
		return retValue;
	}

	/**
	 * This is called from button listeners on the UI thread. The field is written outside the
	 * lock, and notify wakes one thread waiting in getInput.
	 */
	public void setRetValue( int retValue ) {
		this.retValue = retValue;
		synchronized( this ) {
			notify();
		}
	}
}
