/*
 * Carries nothing but the resource name a content stream uses to invoke the object.
 */
package com.solvalio.android.pdfProcess.metadata;

/**
 * An external object (image or form) as a content stream draws it: by its name in the resources.
 */
public class XObject {
	public String name;

	public XObject(String name) {
		this.name = name;
	}
}
