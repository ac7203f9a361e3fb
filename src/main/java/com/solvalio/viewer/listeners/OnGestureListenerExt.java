package com.solvalio.viewer.listeners;

import android.view.GestureDetector;

/**
 * Receives every gesture the viewer's touch handler recognises, taps and double taps included.
 */
public interface OnGestureListenerExt extends GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
}
