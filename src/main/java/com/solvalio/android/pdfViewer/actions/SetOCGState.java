/*
 * Keeps an ordered list of Sequence objects, each pairing an int state, such as one of the
 * OCG_ACTION constants, with its groups; both lists are raw Vectors stored as given.
 */
package com.solvalio.android.pdfViewer.actions;

import java.util.Vector;

/**
 * Switch optional content groups on, off or over, one sequence after the other.
 */
public class SetOCGState extends Action {
	public static final int OCG_ACTION_ON = 0;
	public static final int OCG_ACTION_OFF = 1;
	public static final int OCG_ACTION_TOGGLE = 2;

	/**
	 * One state and the groups it applies to.
	 */
	public static class Sequence {
		private int state;
		private Vector groups;

		public Sequence(int state, Vector groups) {
			this.state = state;
			this.groups = groups;
		}
	}

	private Vector sequences;

	/**
	 * @param sequences the Sequence objects, in the order they apply
	 */
	public SetOCGState(Vector sequences) {
		this.sequences = sequences;
	}

	@Override
	public String getActionType() {
		return "SetOCGState";
	}
}
