/*
 * Decides whether content tied to optional content is visible by combining one or more layers
 * under a policy. It either wraps a single Layer or reads a PDF dictionary. For an OCMD, its OCGs
 * entry, an array or one dictionary, is resolved through OptionalContentManager.getGroup, and P
 * sets the policy. Any other dictionary is treated as a single group. isVisible combines the
 * layers' current states, and the listener methods forward to every layer so one listener hears
 * changes to any member.
 */
package com.solvalio.android.pdfViewer.model;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.LayerListener;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.output.OptionalContentLayer;

import java.util.Vector;

public class VisibilityGate {


	/**
	 * These mode codes are only compared with each other.
	 */
	private static final int MODE_ANY_OFF = 3;
	private static final int MODE_ANY_ON = 2;
	private static final int MODE_ALL_ON = 1;
	private static final int MODE_ALL_OFF = 4;

	/**
	 * Holds Layer objects; a null result from getGroup is never added.
	 */
	private Vector layers = new Vector();
	private int visibilityMode = MODE_ALL_ON;
	public VisibilityGate(Layer layer) {
		visibilityMode = MODE_ALL_ON;
		layers.add(layer);
	}
	public void removeListener(LayerListener layerListener) {
		for (int i = 0; i < layers.size(); i++){
			Layer layer = (Layer) layers.get(i);
			layer.removeLayerListener(layerListener);
		}
	}

	public VisibilityGate(PdfDictionary obj, OptionalContentManager optionalContentManager) throws PDFException {
		visibilityMode = MODE_ALL_ON;
		PdfName type = (PdfName) obj.getResolvedIgnoreCase("Type"); //$NON-NLS-1$
		// Keys are read ignoring case, so "ocgs" and "p" also find OCGs and P.
		if (type != null && type.matches("OCMD")){ //$NON-NLS-1$
			PdfObject layerObj = obj.getResolvedIgnoreCase("ocgs"); //$NON-NLS-1$
			if (layerObj != null){
				if (layerObj instanceof PdfArray){
					PdfArray layerArr = (PdfArray) layerObj;
					for (int i = 0; i < layerArr.size(); i++){
						OptionalContentLayer layer = optionalContentManager.getGroup((PdfDictionary) layerArr.getObject(i));
						if (layer != null){
							layers.add(layer);
						}
					}
				} else if (layerObj instanceof PdfDictionary){
					OptionalContentLayer layer = optionalContentManager.getGroup((PdfDictionary)layerObj);
					if (layer != null){
						layers.add(layer);
					}
				}
			}
			// A missing or unrecognised policy keeps the AllOn default.
			PdfName policy = (PdfName) obj.getResolvedIgnoreCase("p"); //$NON-NLS-1$
			if (policy != null){
				if (policy.matches("AnyOn")){ //$NON-NLS-1$
					visibilityMode = MODE_ANY_ON;
				} else if (policy.matches("AnyOff")){ //$NON-NLS-1$
					visibilityMode = MODE_ANY_OFF;
				} else if (policy.matches("AllOff")){ //$NON-NLS-1$
					visibilityMode = MODE_ALL_OFF;
				}
			}
		} else {
			OptionalContentLayer layer = optionalContentManager.getGroup(obj);
			if (layer != null){
				layers.add(layer);
			}
		}
	}

	/**
	 * With no layers the content counts as visible. Under AnyOn, layers [off, on] return true at
	 * the second layer, while [off, off] fall through the loop to false.
	 */
	public boolean isVisible() {
		if (layers.size() == 0){
			return true;
		}
		for (int i = 0; i < layers.size(); i++){
			Layer layer = (Layer) layers.get(i);
			if (visibilityMode == MODE_ALL_ON){
				if (!layer.isVisible()){
					return false;
				}
			} else if (visibilityMode == MODE_ALL_OFF){
				if (layer.isVisible()){
					return false;
				}
			} else if (visibilityMode == MODE_ANY_ON){
				if (layer.isVisible()){
					return true;
				}
			} else if (visibilityMode == MODE_ANY_OFF){
				if (!layer.isVisible()){
					return true;
				}
			}
		}
		// No layer matched an Any mode; every layer agreed with an All mode.
		return visibilityMode == MODE_ALL_ON || visibilityMode == MODE_ALL_OFF;
	}
	public void addListener(LayerListener layerListener) {
		for (int i = 0; i < layers.size(); i++){
			Layer layer = (Layer) layers.get(i);
			layer.addLayerListener(layerListener);
		}
	}

}
