/*
 * Declares the note's icon name, its state and state model as strings, and whether it starts open.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A text note (sticky note) annotation.
 */
public interface Text extends Annotation {
	String getIconName();

	void setIconName(String name);

	String getState();

	void setState(String state);

	String getStateModel();

	void setStateModel(String model);

	boolean isInitialOpen();

	void setInitialOpen(boolean open);
}
