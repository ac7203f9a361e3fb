package com.solvalio.android.pdf.form.acroform;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.NumberParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Holds the parsed datasets and template of a form's XFA entry and the model built by binding one
 * to the other.
 */
public class XfaData {

	/**
	 * Node representing the datasets section in the XFA form
	 */
	private DebugNode datasets;
	
	/**
	 * Node representing the template section in the XFA form
	 */
	private DebugNode template;
	
	/**
	 * Object for binding the form model from the XFA nodes.
	 */
	private DataBinder formModel;
	
	/**
	 * Reference to the PDF object that defines the xfa form fields data
	 */
	private PdfObject xfaEntry = null;
	
	public DebugNode getDatasets() {
		return datasets;
	}
	
	/**
	 * Finds an XFA object in the XFA array.
	 * @param xfaArray array of alternating names and streams
	 * @param name the name of the entry to find
	 * @return the stream following the name, or null if not found
	 * @throws PDFException 
	 */
	private static PDFStream findXfaEntry (PdfArray xfaArray, String name) throws PDFException {
		// The array alternates name, stream, so only even indices are read as names; a cast fails
		// if an even entry is not a string.
		for (int i = 0; i < xfaArray.size(); i += 2) {
			PdfString ndxName = (PdfString)xfaArray.getObject(i);
			if (NumberParser.namesMatch(ndxName.getText(), name)) {
				// A name in the last slot, with no stream after it, counts as not found.
				if (++i < xfaArray.size()) {
					return (PDFStream)xfaArray.getObject (i);
				}
				else {
					return null;
				}
			}
		}
		return null;
	}
	
	/**
	 * Loads the XFA form data defined in the specified PDF dictionary entry.
	 * @param dictionary The PDF acroform dictionary that contains an entry for XFA form data.
	 * @return XfaData instance that encapsulates the XFA form
	 * @throws PDFException 
	 */
	public static XfaData load (PdfDictionary dictionary) throws PDFException {
		PdfObject xfaObject = dictionary.getResolvedIgnoreCase("XFA");
		if (xfaObject == null) {
			return null;
		}
		
		XfaData xfaData = new XfaData();
		xfaData.xfaEntry = xfaObject;
		// Array form: each packet is its own stream. Stream form: one XDP document whose children
		// are the packets.
		if (xfaObject instanceof PdfArray) {
			PdfArray xfaArray = (PdfArray)xfaObject;
			PDFStream datasets = findXfaEntry (xfaArray, "datasets");
			PDFStream template = findXfaEntry (xfaArray, "template");
			
			// Nodes are created even when a packet is missing, so datasets is never null in array
			// form; an empty datasets node is kept.
			xfaData.datasets = new DebugNode ("datasets");
			xfaData.template = new DebugNode ("template");
			try {
				if (datasets != null) {
					xfaData.datasets.parse (datasets.getData ());
				}
				// A missing template stream is reported as a PDFException.
				if (template == null) {
					throw  new PDFException ("Error reading XFA form.");
				}
				xfaData.template.parse (template.getData ());
				
			}
			catch (IOException e) {
				throw  new PDFException ("Error reading XFA form.");
			}			
		}
		else {
			try {
				DebugNode xdpNode = new DebugNode ();
				xdpNode.parse (((PDFStream)xfaObject).getData ());
				
				xfaData.datasets = xdpNode.findChild ("datasets");
				if (xfaData.datasets == null) {
					// Datasets may appear with or without the "xfa:" prefix; template is looked up
					// only without it.
					xfaData.datasets = xdpNode.findChild ("xfa:datasets");
				}
				xfaData.template = xdpNode.findChild ("template");
			}
			catch (IOException e) {
				throw  new PDFException ("Error reading XFA form.");
			}			
		}
		xfaData.bindData ();		
		
		return xfaData;
	}
	
	/**
	 * Finds the template node for a form field in the data model.
	 * @param field the form field
	 * @return node in the template.
	 */
	public TemplateNode findNode (BaseFormField field) {
		return formModel.findFieldTemplate (field);
	}
	
	/**
	 * Finds a node in the template by the path name.
	 * @param pathName path name specified as a dot separated string of node names.
	 * @return node in the template.
	 */
	public TemplateNode findNodeByName (String pathName) {
		return formModel.findTemplateByPath(pathName);
	}
	
	/**
	 * Replacing the datasets rebinds the model, so later lookups reflect the new data.
	 */
	public void setDatasets (DebugNode datasets) {
		this.datasets = datasets;
		bindData ();
	}
	
	/**
	 * Saves the XFA form data and template into files located in the specified directory. 
	 * @param directory the target directory
	 * @throws IOException
	 */
	public void saveToDirectory (File directory) throws IOException {
		DebugNode datasetsNode = datasets;
		datasetsNode.save(new File (directory, "dataset.xml"));
		template.save(new File (directory, "template.xml"));
	}
	
	/**
	 * Binds the data into the data model from the template and data nodes.
	 */
	private void bindData () {
		// Without a template no model is built, and findNode and findNodeByName would throw on the
		// null formModel.
		if (template == null) {
			return;
		}
		formModel = new DataBinder (template);
		if (datasets != null) {
			DebugNode dataNode = datasets.findChild ("xfa:data");
			// Only the first child of xfa:data is bound as the data root.
			if (dataNode != null && dataNode.getChildren ().size () != 0) {
				DebugNode root = dataNode.getChildren ().get(0);
				formModel.bindData(root);
			}
		}
	}
	
	public DebugNode getTemplate () {
		return template;
	}
	
	/**
	 * Saves the XFA form data back to the XFA entry in the form dictionary.
	 * @throws PDFException
	 */
	public void saveData () throws PDFException {
		if (xfaEntry == null || datasets == null) {
			return;
		}		
		// In array form only the datasets stream is overwritten; if it is absent the data is not
		// saved.
		if (xfaEntry instanceof PdfArray) {
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream ();
				datasets.write (os, false);
				
				PDFStream xfaData = findXfaEntry ((PdfArray)xfaEntry, "datasets");
				if (xfaData != null) {
					xfaData.setData(os.toByteArray ());
				}
			}
			catch (IOException e) {
				throw  new PDFException ("Error reading XFA form.");
			}
		}
		else if (xfaEntry instanceof PDFStream) {
			try {
				DebugNode xdpNode = new DebugNode ();
				xdpNode.parse (((PDFStream)xfaEntry).getData ());
				
				// Stream form: the whole XDP is re-parsed and its "datasets" child replaced, so
				// other packets are kept; a child named "xfa:datasets" is removed as well before
				// adding.
				DebugNode datasetsRemove = xdpNode.findChild ("datasets");
				if (datasetsRemove == null) {
					datasetsRemove = xdpNode.findChild ("xfa:datasets");
				}
				
				if (datasetsRemove != null) {
					xdpNode.removeChild(datasetsRemove);
				}
				xdpNode.addChild (datasets);
				
				ByteArrayOutputStream os = new ByteArrayOutputStream ();
				xdpNode.write (os, false);				
				((PDFStream)xfaEntry).setData(os.toByteArray ());
			}
			catch (IOException e) {
				throw  new PDFException ("Error reading XFA form.");
			}
		}
	}
}
