package com.solvalio.android.graphics;

import android.graphics.DashPathEffect;

/**
 * A dash path effect that remembers its dash intervals and phase, so a paint's dash pattern can be
 * written back into a PDF border or dash array.
 */
public class DashPathEffect2 extends DashPathEffect {

	private final double[] intervals;
	private final float phase;

	public DashPathEffect2(float[] intervals, float phase) {
		super(intervals, phase);
		this.intervals = new double[intervals.length];
		for (int i = 0; i < intervals.length; i++) {
			this.intervals[i] = intervals[i];
		}
		this.phase = phase;
	}

	public double[] getIntervals() {
		return intervals;
	}

	public float getPhase() {
		return phase;
	}
}
