package com.solvalio.android.pdfViewer.model;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.OptionalContentLayer;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps PDF optional content group dictionaries to layers and keeps the display order of listed
 * layers and their radio-button groupings.
 */
public class OptionalContentManager {

	/**
	 * map from PDF OC group dictionaries to layers
	 */
	private Hashtable groupsByDict = new Hashtable();

	/**
	 * A list of layers, in the order in which they should appear in the layer
	 * tree.
	 */
	private Vector layers = new Vector();

	/**
	 * The default state of optional content groups for which the PDF doesn't
	 * have an explicit state.
	 */
	private int defaultState = 1;

	/**
	 * set of dictionaries of optional content groups that must be in the ON
	 * state when the default states are being applied
	 */
	private HashSet onDicts = new HashSet();

	/**
	 * set of dictionaries of optional content groups that must be in the OFF
	 * state when the default states are being applied
	 */
	private HashSet offDicts = new HashSet();

	/**
	 * Vector of Vector of OptionalContentLayers consisting of the layers within
	 * each RBGroup, where it is only valid for one layer to turned on at a time
	 */
	private Vector radioGroups;

	public int getLayerCount() {
		return layers.size();
	}

	/**
	 * Returns the layer at the given index.
	 * 
	 * @param layernumber
	 * @return the layer at the given index
	 */
	public Layer getLayer(int layernumber) {
		return (Layer) layers.get(layernumber);
	}

	/***********************************************************************
	 * Optional content groups are looked up by their dictionary; a group
	 * that was not seen before is created on demand.
	 **********************************************************************/

	public OptionalContentLayer getGroup(PdfDictionary parent)
			throws PDFException {
		// Each dictionary yields one layer, and later lookups return that same object.
		OptionalContentLayer group = (OptionalContentLayer) groupsByDict
				.get(parent);
		if (group == null)
			group = createGroup(parent, false);

		return group;
	}

	/**
	 * Only listed groups join the ordered layers. Unlisted ones are reachable only through
	 * groupsByDict.
	 */
	private OptionalContentLayer createGroup(PdfDictionary parent,
			boolean listed) throws PDFException {
		// The group's Name entry is cast to PdfString, so a group without a string name fails
		// here.
		String name = ((PdfString) parent.getResolved("Name")).getText();

		// Explicit ON/OFF entries override the base state. A dictionary in both sets ends up ON.
		int defaultState = this.defaultState;
		if (onDicts.contains(parent))
			defaultState = 1;
		else if (offDicts.contains(parent))
			defaultState = 0;

		OptionalContentLayer oclayer = new OptionalContentLayer(parent.getReference(), name,
				defaultState);
		groupsByDict.put(parent, oclayer);
		if (listed)
			layers.add(oclayer);

		return oclayer;
	}

	public void registerLayer(PdfDictionary parent, Layer layer) {
		groupsByDict.put(parent, layer);
		layers.add(layer);
	}

	/**
	 * Returns the shared layers vector itself. When OCProperties or D is absent, it returns early
	 * and the ON/OFF sets and radio groups are left untouched.
	 */
	public Vector loadLayers(PdfDictionary root) throws PDFException {

		// load the layers based on the OCProperties dictionary
		PdfDictionary ocproperties = (PdfDictionary) root
				.getResolved("OCProperties");
		if (ocproperties == null)
			return layers;

		// the default configuration 'D' dictionary
		PdfDictionary d = (PdfDictionary) ocproperties.getResolved("D");
		if (d == null)
			return layers;

		// check the base state, only OFF changes the default
		PdfName basestate = (PdfName) d.getResolved("BaseState");
		// Any BaseState other than OFF keeps the current default, which starts at 1.
		if (basestate != null && basestate.matches("OFF"))
			defaultState = 0;

		// collect the ON set
		onDicts = new HashSet();
		// The ON and OFF sets must be filled before Order is read, because createGroup reads them.
		PdfArray array = (PdfArray) d.getResolved("ON");
		if (array != null) {
			for (int i = 0; i < array.size(); ++i)
				onDicts.add(array.getObject(i));
		}

		// collect the OFF set
		offDicts = new HashSet();
		array = (PdfArray) d.getResolved("OFF");
		if (array != null) {
			for (int i = 0; i < array.size(); ++i)
				offDicts.add(array.getObject(i));
		}

		// determine the order of the layers; text labels in nested arrays
		// are skipped
		array = (PdfArray) d.getResolved("Order");
		for (int i = 0; array != null && i < array.size(); ++i) {
			PdfObject obj = array.getObject(i);
			if (obj instanceof PdfDictionary)
				createGroup((PdfDictionary) obj, true);
			else if (obj instanceof PdfArray) {
				PdfArray childarray = (PdfArray) obj;
				// A text label in a nested array is skipped. Only dictionaries directly inside it
				// are read, and deeper nesting is ignored.
				for (int j = 0; j < childarray.size(); ++j) {
					PdfObject faceobj = childarray.getObject(j);
					if (faceobj instanceof PdfDictionary) {
						createGroup((PdfDictionary) faceobj, true);
					}
				}

			}
		}

		// handle the radio buttons groups
		PdfArray rbgroups = (PdfArray) d.getResolvedIgnoreCase("rbgroups");
		radioGroups = new Vector();
		if (rbgroups != null)
		{
			for (int i = 0; i < rbgroups.size(); ++i)
			{
				PdfArray rbgroup = (PdfArray) rbgroups.getObject(i);
				Vector group = new Vector();
				for (int j = 0; j < rbgroup.size(); ++j)
				{
					// Groups that appear only in a radio group are created here as unlisted
					// layers.
					OptionalContentLayer layer = getGroup(
							(PdfDictionary) rbgroup.getObject(j));
					group.add(layer);
					// Every layer in one radio group shares the same Vector as its siblings.
					layer.setSiblings(group);
				}
				radioGroups.add(group);
			}
		}


		return layers;
	}

}
