package com.solvalio.android.pdfViewer.model;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Utility class for managing resource names in a PDF Resource dictionary.
 */
public class ResourceNamer {

	/** The nameCounter is used to create new names */
	private int nameCounter = 1;

	/**
	 * Maps objects back to the names assigned earlier, keyed by the reference
	 * of the object.
	 */
	private Hashtable assignedNames = new Hashtable();

	/**
	 * Set of resources, or null if the resources have not been located.
	 */
	PdfDictionary m_pdResources;

	/** name of the resources category */
	private String dictKey;
	
	private String prefix;

	/**
	 * Retrieves a resource from the resources associated with the content
	 * stream. If the resource does not exist, returns null.
	 * 
	 * @param name
	 *            name of resource to retrieve
	 * @return the resource associated with name, or null if none exist
	 */
	public PdfObject getResource(String name) throws PDFException {
		// An exact-case lookup is tried first, and the case-insensitive match is the fallback.
		if (m_pdResources != null) {
			PdfObject resource = m_pdResources.getResolved(name);
			if (resource == null)
				resource = m_pdResources.getResolvedIgnoreCase(name);
			return resource;
		}
		return null;
	}


	/**
	 * Matches by resource key first. If that fails, it takes the first dictionary whose BaseFont
	 * name equals basefontname exactly.
	 */
	public PdfDictionary findFontDictionary(String basefontname) throws PDFException {
		if (m_pdResources != null) {
			PdfDictionary resource = (PdfDictionary) m_pdResources.getResolved(basefontname);
			if (resource == null)
				resource = (PdfDictionary) m_pdResources.getResolvedIgnoreCase(basefontname);

			// First look the name up as a key; if that fails, match it
			// against the BaseFont entry of each font dictionary.
			
			if (resource == null) {

				for (Enumeration e = m_pdResources.getValues(); e.hasMoreElements();) {

					PdfObject o = ((PdfObject) e.nextElement()).resolve();
					if (o instanceof PdfDictionary) {
						PdfDictionary dict = (PdfDictionary) o;
						PdfName basefont = (PdfName) dict.getResolvedIgnoreCase("BaseFont");
						if (basefont != null && basefont.toString().equals(basefontname)) {
							resource = dict;
							break;
						}
					}

				}

			}
			
			
			return resource;
		}
		
		return null;
	}
	
	
	public String assignName(PdfReference reference, PdfDictionary resource) throws PDFException {
		return assignNameWithPrefix(reference, resource, prefix);
	}

	/**
	 * Only entries stored as indirect references are listed. Direct objects are left out.
	 */
	public Vector listNames() {
		if (m_pdResources == null)
			return null;

		Vector resources = new Vector();
		Enumeration e = m_pdResources.getValues();
		while (e.hasMoreElements()) {
			Object obj = e.nextElement();
			if (obj instanceof PdfReference) {
				resources.add(obj);
			}
		}
		return resources;
	}

	/**
	 * Assigns a dictionary to the resources. If the dictionary is already
	 * registered with the resources, returns the name that was already
	 * assigned. Otherwise assigns a new name for the dictionary. The new name
	 * will be the prefix, followed by a unique number.
	 * 
	 * @param reference
	 *            reference to the object to register
	 * @param resource
	 *            PDF resource dictionary
	 * @param prefix
	 *            prefix of the new name
	 * @return name in resources correspond to dictionary
	 * @throws PDFException
	 */
	public String assignNameWithPrefix(PdfReference reference,
			PdfDictionary resource, String prefix) throws PDFException {
		// A reference that was named before returns its old name, even when a different resource
		// dictionary is passed in.
		String name = (String) assignedNames.get(reference);
		if (name != null)
			return name;

		PdfDictionary dRes = (PdfDictionary) resource
				.getResolvedIgnoreCase(dictKey);
		// A missing category dictionary is created, stored under dictKey, and becomes this namer's
		// resources.
		if (dRes == null) {
			dRes = new PdfDictionary();
			resource.put(dictKey, dRes);
			m_pdResources = dRes;
		}

		if (m_pdResources == null)
			m_pdResources = dRes;

		// find a new name, accessing the name counter must be synchronized
		synchronized (this) {
			name = prefix + nameCounter++;
			while (dRes.getResolvedIgnoreCase(name) != null)
				name = prefix + nameCounter++;

		}

		// assign the dictionary to the new name
		dRes.put(name, reference);

		// remember the name assigned to this reference
		assignedNames.put(reference, name);

		return name;
	}

	public Enumeration keys() {
		if (m_pdResources != null)
			return m_pdResources.getKeys();
		return null;
	}

	/**
	 * With no source resources, this namer is cleared and the category is removed from ds.
	 * Otherwise a new dictionary holding the same values replaces it.
	 */
	public void copyResourcesFrom(ResourceNamer resources, PdfDictionary ds) throws PDFException {
		if (resources == null || resources.m_pdResources == null) {
			m_pdResources = null;
			if (ds.getResolvedIgnoreCase(dictKey) != null) {
				ds.removeIgnoreCase(dictKey);
			}
			return;
		}
		
		m_pdResources = new PdfDictionary();
		for (Enumeration e = resources.m_pdResources.getKeys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			m_pdResources.put(name, resources.m_pdResources.getIgnoreCase(name));
		}
		
		ds.put(dictKey, m_pdResources);
	}
	
	public ResourceNamer(PdfDictionary res, String dictKey, String prefix) {
		this.m_pdResources = res;
		this.dictKey = dictKey;
		this.prefix = prefix;
	}

}
