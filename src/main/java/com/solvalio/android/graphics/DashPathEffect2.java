/*
 * Passes the pattern to the platform DashPathEffect and keeps its own copy for reading back.
 */
package com.solvalio.android.graphics;

import android.graphics.DashPathEffect;

/**
 * A dash path effect that remembers its dash intervals and phase, so a paint's dash pattern can be
 * written back into a PDF border or dash array.
 */
public class DashPathEffect2 extends DashPathEffect {

	private final float[] intervals;
	private final float phase;

	public DashPathEffect2(float[] intervals, float phase) {
		super(intervals, phase);
		// Cloned so that later writes to the caller's array leave the kept pattern unchanged.
		this.intervals = intervals.clone();
		this.phase = phase;
	}

	/**
	 * Returns the kept array itself, not a new copy.
	 */
	public float[] getIntervals() {
		return intervals;
	}

	public float getPhase() {
		return phase;
	}
}
