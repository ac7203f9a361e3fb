/*
 * Keeps the strokes of an ink annotation as Vertices entries in a ModifiedList. addGesture creates
 * each new stroke as a VertexList, while appendGesture accepts any Vertices. The modified query
 * and the setter reach into the strokes as well as the set itself.
 */
package com.solvalio.android.pdf.annotations.appearance;

import com.solvalio.android.pdf.annotations.GestureList;
import com.solvalio.android.pdf.annotations.Vertices;

/**
 * The strokes of an ink annotation. The set counts as modified when a stroke was added or removed
 * or when any stroke's points changed; clearing the flag clears it on every stroke.
 */
public class GestureSet extends ModifiedList implements GestureList {

	public GestureSet() {
		super(false);
	}

	@Override
	public Vertices addGesture() {
		Vertices gesture = new VertexList();
		add(gesture);
		return gesture;
	}

	public void appendGesture(Vertices gesture) {
		add(gesture);
	}

	@Override
	public Vertices getGesture(int index) {
		return (Vertices) get(index);
	}

	@Override
	public int getGestureCount() {
		return size();
	}

	@Override
	public boolean isModified() {
		if (super.isModified())
			return true;
		for (int i = 0; i < size(); i++) {
			// Only strokes that are VertexList instances are checked, so a stroke of another
			// Vertices type added through appendGesture never marks the set modified.
			if (get(i) instanceof VertexList && ((VertexList) get(i)).isModified())
				return true;
		}
		return false;
	}

	@Override
	public void setModified(boolean modified) {
		super.setModified(modified);
		// Setting the flag to true marks only the set; each stroke keeps its own flag.
		if (!modified) {
			for (int i = 0; i < size(); i++)
				getGesture(i).setModified(false);
		}
	}
}
