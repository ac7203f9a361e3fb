/*
 * Declares the stamp's name and rotation, each with a getter and a setter.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A rubber stamp annotation.
 */
public interface RubberStamp extends Annotation {
	String getStampName();

	void setStampName(String name);

	/**
	 * The rotation of the stamp in degrees.
	 */
	int getRotation();

	void setRotation(int rotation);
}
