package com.solvalio.android.pdf.output;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.LayerListener;
import com.solvalio.android.pdf.objects.PdfReference;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class OptionalContentLayer extends Layer {
	private boolean visible;
	private String name;
	
	private HashSet listeners;
	private PdfReference owner;
	
	
	public PdfReference getOwner() {
		return owner;
	}
	
	private Vector siblings;
	
	public void setSiblings(Vector siblings) {
		this.siblings = siblings;
	}

	public OptionalContentLayer(PdfReference owner, String n, int defaultstate) {
		name = n;
		// Only state 1 starts visible; any other value starts hidden.
		visible = (defaultstate == 1); // == true if default state is ON, false otherwise.
		this.owner = owner;
	}

	@Override
	public void addLayerListener(LayerListener listener) {
		if (listeners == null) {
			listeners = new HashSet();
		}
		
		listeners.add(listener);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void removeLayerListener(LayerListener listener) {
		// The set is created lazily, so it may still be null here.
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			// if this layer were visible, then we need to turn off the other visible sibling, if any.
			if (visible && siblings != null) {
				for (int i = 0; i < siblings.size(); ++i) {
					if (siblings.get(i) != this)
						((OptionalContentLayer)siblings.get(i)).setVisible(false);
				}
			}

			if (listeners != null) {
				Iterator iter = listeners.iterator();
				while (iter.hasNext()) {
					((LayerListener) iter.next()).stateChanged(this, visible);
				}
			}
		}
	}

}
