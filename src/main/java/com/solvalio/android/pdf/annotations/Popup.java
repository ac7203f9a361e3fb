/*
 * Declares the open state of a pop-up window, read and set.
 */
package com.solvalio.android.pdf.annotations;

/**
 * The pop-up window of a markup annotation.
 */
public interface Popup extends Annotation {
	boolean isOpen();

	void setOpen(boolean open);
}
