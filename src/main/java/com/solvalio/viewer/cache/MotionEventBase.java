/*
 * Abstract view of a MotionEvent's pointers by index, with the event held for subclasses; wrap
 * always returns a TouchPointers around the event.
 */
package com.solvalio.viewer.cache;

import android.view.MotionEvent;

/**
 * Access to the pointers of a MotionEvent.
 */
public abstract class MotionEventBase {
	protected MotionEvent event;

	protected MotionEventBase(MotionEvent e) {
		event = e;
	}

	/**
	 * Callers use this factory rather than naming the subclass.
	 */
	public static MotionEventBase wrap(MotionEvent e) {
		return new TouchPointers(e);
	}

	public abstract int getPointerCount();

	public abstract int getPointerId(int i);

	public abstract float getX(int i);

	public abstract float getY(int i);
}
