/*
 * Wraps a PDFDocument for scripts: field lookup, field count and names by position, the document
 * path and the calculate flag. The document must be handed to the JavaScript constructor first,
 * because every other member reads it. Recalculation is posted to the UI thread instead of running
 * on the script thread.
 */
package com.solvalio.notes.javascript;

import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.javascript.scripting.JavaScriptEventBridge;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Implementation of the <b>Doc</b> Acrobat JavaScript class.
 * 
 */
public class Doc  extends ScriptableObject{
	PDFDocument document;

	@Override
	public String getClassName() {
		return "Doc";
	}

	public void jsConstructor( Object doc ) {
		this.document = (PDFDocument)doc;
	}
	
	public void jsFunction_calculateNow() {
		JavaScriptEventBridge.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				document.calculateNow(null);
			}
		});
	}
	
	public Object jsFunction_getField( String fieldName ) {
		
		Object args[] = new Object[1];
		FormField f = document.getAcroForm().getField(fieldName);
		if (f != null) {
			args[0] = f;
		} else if (f == null && fieldName.indexOf(".") > -1) { //check for a "name.index" reference to one widget of a field
			try {
				int id = Integer.parseInt(fieldName.substring(fieldName.lastIndexOf(".") + 1, fieldName.length()));
				String newFieldName = fieldName.substring(0, fieldName.lastIndexOf("."));
				FormField radio = document.getAcroForm().getField(newFieldName);
				if (radio != null && radio.getWidgets().size() > id) {
					args[0] = radio.getWidgets().get(id);
				}
			} catch (NumberFormatException e) {
				//let it fail leaving args[0] = null, the widget isn't found
			}
		}
		if (args[0] != null) {
			// Entering a Context is needed to build the Field wrapper, and exiting in finally
			// keeps the thread's entries balanced even when construction throws.
			Context cx = JavaScriptEventBridge.enterContext();
			try {
				return cx.newObject(this.getParentScope(), "Field", args);
			} finally {
				Context.exit();
			}
		} else if (!fieldName.equals(fieldName.trim())) {
			return jsFunction_getField(fieldName.trim());
		}
		
		return null;
	}
	
	/**
	 * n is a zero-based position in the field list; an out-of-range n throws.
	 */
	public String jsFunction_getNthFieldName( Integer n ) {
		return ((FormField) document.getAcroForm().getFieldList().get( n )).getFullFieldName();
	}
	
	public String jsGet_URL() {
		return document.getPDFSource().getPath();
	}
	
	public Boolean jsGet_calculate() {
		return document.isCalculate();
	}
	
	public Integer jsGet_numFields() {
		return new Integer(document.getAcroForm().getFieldList().size());
	}
	
	public void jsSet_calculate(Boolean value) {
		document.setCalculate(value.booleanValue());
	}
}
