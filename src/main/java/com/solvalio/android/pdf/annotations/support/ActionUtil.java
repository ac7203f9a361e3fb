package com.solvalio.android.pdf.annotations.support;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.objects.PDFNull;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.GotoPageRemoteAction;
import com.solvalio.android.pdfViewer.actions.HideShowAction;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.LaunchAction;
import com.solvalio.android.pdfViewer.actions.NamedAction;
import com.solvalio.android.pdfViewer.actions.NullAction;
import com.solvalio.android.pdfViewer.actions.ResetForm;
import com.solvalio.android.pdfViewer.actions.SetOCGState;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.android.pdfViewer.model.OptionalContentManager;
import com.solvalio.android.pdfViewer.model.PageGeometry;
import com.solvalio.android.pdfViewer.model.PageNode;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Converts between Action objects and PDF action dictionaries, and walks or prunes the 'Next'
 * chains between actions.
 */
public class ActionUtil
{
	final public static String FILE_KEY = "F";// file name
	final public static String DEST_KEY = "D";// destination

	/**
	 * Serializes an action into a dictionary
	 * 
	 * @param action
	 *            The action to store into the dictionary
	 * @param doc
	 *            The document to reference in the action
	 * @return The action dictionary
	 */
	public static PdfDictionary toActionDict(Action action, PdfDictionary doc) throws PDFException
	{
		// Every action gets Type and S; an unsupported action type yields a dictionary with only
		// these two entries.
		PdfDictionary actionDict = new PdfDictionary();
		actionDict.put("Type", new PdfName("Action"));
		actionDict.put("S", new PdfName(action.getActionType()));

		if (action instanceof GotoPageAction)
		{
			GotoPageAction gact = (GotoPageAction) action;
			buildGotoDest(gact, actionDict, doc);
		}
		else if (action instanceof GotoPageRemoteAction)
		{
			GotoPageRemoteAction gact = (GotoPageRemoteAction) action;
			actionDict.put(FILE_KEY, new PdfString(gact.getFileName()));
			PdfArray dest = new PdfArray();
			// Stored as a zero-based page index, so page 1 is written as 0; parseAction adds the 1
			// back.
			dest.add(new PdfInteger(gact.getPageNumber() - 1));
			dest.add(new PdfName("Fit"));
			actionDict.put(DEST_KEY, dest);
		}
		else if (action instanceof LaunchAction)
		{
			LaunchAction gact = (LaunchAction) action;
			actionDict.put(FILE_KEY, new PdfString(gact.getFileName()));
		}
		else if (action instanceof NullAction)
		{
			// do nothing
		}
		else if (action instanceof URLAction)
		{
			URLAction gact = (URLAction) action;
			actionDict.put("URI", new PdfString(gact.getURL()));
		}
		else if (action instanceof HideShowAction)
		{
			HideShowAction hact = (HideShowAction) action;
			actionDict.put("T", new PdfString(hact.getFieldName()));
			actionDict.put("H", new PdfBoolean(hact.isHide()));
		}
		else if (action instanceof ResetForm)
		{
			// do nothing
		}
		else if (action instanceof NamedAction)
		{
			NamedAction nact = (NamedAction) action;
			actionDict.put("N", new PdfName(nact.getActionName()));
		}
		else
		{
			if (DebugFlags.isEnabled())
				System.out.println("ActionUtil.getActionDict Unsupported Action Type: " + action.getActionType()); //$NON-NLS-1$
		}
		return actionDict;
	}
	
	/**
	 * If the given dictionary is a GoTo action whose destination array starts with the given
	 * dictionary, returns that array. Otherwise, returns null.
	 * @param containerDict
	 *            The action dictionary
	 * @param doc
	 *            The dictionary the destination has to point to
	 * @return The destination array, or null
	 */
	private static PdfArray findDestArray(PdfDictionary containerDict, PdfDictionary doc) throws PDFException
	{
		// The cast throws ClassCastException if S is present but not a name.
		PdfName sValue = (PdfName) containerDict.getResolved("S");
		if (sValue == null || !sValue.matches("GoTo"))
		{
			return null;
		}

		PdfObject destObject = containerDict.getResolvedIgnoreCase(DEST_KEY);
		if (destObject != null && destObject instanceof PdfArray)
		{
			PdfArray dest = (PdfArray) destObject;
			Object destPage = dest.getObject(0);
			// Identity comparison: the first array element must be this very dictionary object,
			// not just an equal one.
			if (destPage == doc)
			{
				return dest;
			}
		}

		return null;
	}

	/**
	 * Converts an action dictionary to an action
	 * 
	 * @param actionDict
	 *            The action dictionary
	 * @param dest
	 *            The destination manager
	 * @param ocm
	 *            The optional content manager
	 * @return The action
	 * @throws PDFException
	 *             There was a problem converting the action to its object
	 */
	private static Action parseAction(PdfDictionary actionDict, Destinations dest, OptionalContentManager ocm) throws PDFException
	{
		PdfName sValue = (PdfName) actionDict.getResolved("S");
		if (sValue == null)
		{
			return new NullAction();
		}

		if (sValue.matches("GoTo"))
		{
			// A destination that cannot be resolved gives a NullAction instead of an exception.
			PageGeometry destInfo = dest.resolveDest(actionDict.getResolved(DEST_KEY));
			if (destInfo != null)
			{
				GotoPageAction action = new GotoPageAction(destInfo.getPage());
				applyDestination(action, destInfo);
				return action;
			}
			else
			{
				return new NullAction();
			}
		}
		else if (sValue.matches("GoToR"))
		{
			PdfObject destVal = actionDict.getResolved(DEST_KEY);

			if (destVal instanceof PdfArray)
			{
				PdfArray destAry = (PdfArray) destVal;

				// The file holds a zero-based index and the action is one-based, so index 0
				// becomes page 1.
				int pageNum = NumberParser.toInt(destAry.getObject(0));
				String fileName = readFileName(actionDict.getResolved(FILE_KEY));

				return new GotoPageRemoteAction(fileName, pageNum + 1);
			}
			else
			{
				return new NullAction();
			}

		}
		else if (sValue.matches("URI"))
		{
			PdfObject uriVal = actionDict.getResolved("URI");

			if (uriVal instanceof PdfString)
			{
				return new URLAction(((PdfString) uriVal).getText());
			}
			else
			{
				// A missing URI, or one that is not a string, still gives a URLAction, with a null
				// URL.
				return new URLAction(null);
			}
		}
		else if (sValue.matches("Launch"))
		{
			String fileName = readFileName(actionDict.getResolvedIgnoreCase(FILE_KEY));
			return new LaunchAction(fileName);
		}
		else if (sValue.matches("Hide"))
		{
			String target = null;
			boolean hide = true;

			if (actionDict.getResolvedIgnoreCase("T") instanceof PdfString)
			{
				target = ((PdfString) actionDict.getResolvedIgnoreCase("T")).getText();
			}

			// Hiding is the default when H is absent or not a boolean.
			if (actionDict.getResolvedIgnoreCase("H") != null)
			{
				if (actionDict.getResolvedIgnoreCase("H") instanceof PdfBoolean)
				{
					hide = ((PdfBoolean) actionDict.getResolvedIgnoreCase("H")).getValue();
				}
			}

			return new HideShowAction(target, hide);
		}
		else if (sValue.matches("ResetForm"))
		{
			return new ResetForm();
		}
		else if (sValue.matches("SetOCGState"))
		{
			// State alternates a state name with the groups it applies to, e.g. [/OFF g1 g2 /ON
			// g3] gives OFF{g1,g2} then ON{g3}. Any name other than Toggle or OFF counts as ON,
			// and entries that are neither names nor dictionaries are skipped.
			PdfArray stateDict = (PdfArray) actionDict.getResolvedIgnoreCase("State");
			Vector v = new Vector();
			// the inner loop leaves i on the next state name
			for (int i = 0; i < stateDict.size();)
			{
				PdfName dir = (PdfName) stateDict.getObject(i);

				int nOn = SetOCGState.OCG_ACTION_ON;

				if (dir.matches("Toggle"))
				{
					nOn = SetOCGState.OCG_ACTION_TOGGLE;
				}
				else if (dir.matches("OFF"))
				{
					nOn = SetOCGState.OCG_ACTION_OFF;
				}

				// Steps past the state name. The inner loop stops on the next name and leaves i
				// there for the outer loop.
				i++;
				Vector s = new Vector();
				for (; i < stateDict.size(); i++)
				{
					PdfObject obj = stateDict.getObject(i);
					if (obj instanceof PdfName)
					{
						break;
					}
					else if (obj instanceof PdfDictionary)
					{
						PdfDictionary dict = (PdfDictionary) obj;
						s.add(ocm.getGroup(dict));
					}
				}

				v.add(new SetOCGState.Sequence(nOn, s));
			}

			return new SetOCGState(v);
		}
		else if (sValue.matches("Named"))
		{
			PdfObject nameObj = actionDict.getResolvedIgnoreCase("N");
			String name = null;
			if (nameObj instanceof PdfName)
			{
				PdfName namedDest = (PdfName) nameObj;
				name = namedDest.getName();
			}
			else if (nameObj instanceof PdfString)
			{
				name = ((PdfString) nameObj).getText();
			}

			return new NamedAction(name);
		}
		else if (sValue.matches("JavaScript"))
		{
			PdfObject scriptObj = actionDict.getResolvedIgnoreCase("JS");
			if(scriptObj != null)
			{
				if (scriptObj instanceof PDFStream)
				{
					// A stream supplies its raw data; any other object supplies its string value.
					return new JSAction(((PDFStream) scriptObj).getData());
					
				}
				else
				{
					return new JSAction(scriptObj.stringValue());
				}
			}
			else
			{
				return new NullAction();	
			}			
		}
		else if (sValue.matches("SubmitForm"))
		{
			String fileName = null;
			PdfObject fileObj = actionDict.getResolvedIgnoreCase("F");
			if (fileObj != null && fileObj instanceof PdfDictionary)
			{
				PdfDictionary fileDict = (PdfDictionary) fileObj;

				PdfObject fileStr = fileDict.getResolvedIgnoreCase("F");
				if (fileStr != null)
				{
					fileName = fileStr.stringValue();
				}

			}
			else if (fileObj != null && fileObj instanceof PdfString)
			{
				PdfString fileStr = (PdfString) fileObj;
				fileName = fileStr.stringValue();
			}

			// Flags are read only once a target exists. A missing target normally gives a
			// NullAction, but with debug flags on it throws instead.
			int mascro = 0;

			if (fileName != null)
			{
				mascro = NumberParser.toInt(actionDict.getResolvedIgnoreCase("Flags"));

				SubmitFormAction action = new SubmitFormAction(fileName, mascro);

				PdfObject fields = actionDict.getResolvedIgnoreCase("Fields");

				if (fields != null)
				{
					action.setFields((PdfArray) fields);
				}

				return action;
			}
			else
			{
				if (DebugFlags.isEnabled())
					throw new PDFException("Invalid Submit Form Action"); //$NON-NLS-1$
				else
					return new NullAction();
			}
		}
		else
		{
			if (DebugFlags.isEnabled())
				System.out.println("Unusupported Action in pdfViewer.annots.ActionUtil.createAction: " + sValue); //$NON-NLS-1$

			return new NullAction();
		}
	}

	/**
	 * Extracts a file name from PDF object that is a String or File Specification Dictionary
	 * 
	 * @param obj
	 *            The object containing the file name, or the file name itself
	 * @return The file name, or null if the object is neither a string nor a dictionary
	 */
	private static String readFileName(PdfObject obj) throws PDFException
	{
		// For a file specification dictionary, the name comes from its own F entry, and that entry
		// is cast to a string.
		PdfObject f = null;

		if (obj instanceof PdfString)
		{
			f = obj;
		}
		else if (obj instanceof PdfDictionary)
		{
			f = ((PdfDictionary) obj).getResolved(FILE_KEY);
			if (f == null)
			{
				return null;
			}
		}
		else
		{
			return null;
		}

		return ((PdfString) f).getText();
	}

	/**
	 * Reads a list of field names from a field array
	 * 
	 * @param fieldArray
	 *            The fields array
	 * @return The list of field names
	 */
	private static List readFieldNames(PdfArray fieldArray) throws PDFException
	{
		List names = new Vector();

		for (int i = 0; i < fieldArray.size(); i++)
		{
			PdfObject obj = fieldArray.getObject(i);

			if (obj instanceof PdfString)
			{
				PdfString str = (PdfString) obj;
				names.add(str.getText());
			}
			else if (obj instanceof PdfDictionary)
			{
				PdfDictionary dict = (PdfDictionary) obj;
				names.add(BaseFormField.buildFullName(dict));
			}
		}

		return names;
	}

	/**
	 * Filters a list of form fields
	 * 
	 * @param exclude
	 *            True to keep the fields not named in the fields array, false to keep only the named ones
	 * @param fields
	 *            The array of field names, or null to keep all fields
	 * @param allFields
	 *            The form fields to filter
	 * @return The list of fields to use
	 * @throws PDFException
	 *             There was a problem reading the fields array
	 */
	public static List filterFormFields(boolean exclude, PdfArray fields, List allFields) throws PDFException
	{
		if (fields == null)
		{
			return allFields;
		}

		// The size only sets the initial capacity; the result can hold more or fewer fields.
		List filtered = new Vector(fields.size());

		List fieldNames = readFieldNames(fields);

		// Fields are matched by full field name: exclude keeps the fields not listed, and
		// otherwise only the listed fields are kept.
		for (int i = 0; i < allFields.size(); i++)
		{
			if (exclude && !fieldNames.contains(((FormField) allFields.get(i)).getFullFieldName()))
			{
				filtered.add(allFields.get(i));
			}
			else if (!exclude && fieldNames.contains(((FormField) allFields.get(i)).getFullFieldName()))
			{
				filtered.add(allFields.get(i));
			}
		}

		return filtered;
	}

	/**
	 * If the next action is a GoTo action pointing to the given dictionary, replaces the entry
	 * with the next action's own resolved 'Next' entry, or removes it if there is none
	 * 
	 * @param action
	 *            The action to be updated
	 * @param actionKey
	 *            The key of the entry to update
	 * @param nextAction
	 *            The next action in the series
	 * @param doc
	 *            The dictionary the destination is compared with
	 * @throws PDFException
	 *             There was a problem updating the action
	 */
	public static void updateNextEntry(PdfDictionary action, String actionKey, PdfDictionary nextAction, PdfDictionary doc) throws PDFException
	{
		// This runs before the destination check because it may rewrite nextAction's own 'Next'
		// entry, so any value stored below is already pruned.
		PdfObject destObject = resolveNext(nextAction, doc);
		PdfArray dest = findDestArray(nextAction, doc);

		if (dest != null)
		{
			if (destObject != null)
			{
				action.put(actionKey, destObject);
			}
			else
			{
				action.removeIgnoreCase(actionKey);
			}
		}
	}

	/**
	 * Callers pass a truncated x coordinate, so -0.5 becomes 0 and is written as 0, not as null.
	 */
	private static void addPageIndex(PdfArray array, int index)
	{
		// negative values are written as null
		if (index >= 0)
		{
			array.add(new PdfInteger(index));
		}
		else
		{
			array.add(new PDFNull());
		}
	}

	/**
	 * Replaces or removes the GoTo actions in this Next array whose destination is the given
	 * dictionary, and removes nested arrays that end up empty
	 * 
	 * @param nextArray
	 *            The array of next actions
	 * @param doc
	 *            The dictionary the destinations are compared with
	 * @throws PDFException
	 *             There was a problem updating the next actions
	 */
	public static void pruneDestinations(PdfArray nextArray, PdfDictionary doc) throws PDFException
	{
		// Walks backwards so that removing or replacing entry i does not shift entries not yet
		// visited.
		for (int i = nextArray.size() - 1; i >= 0; i--)
		{
			PdfObject nextItem = nextArray.getObject(i);
			if (nextItem instanceof PdfArray)
			{
				PdfArray nItemArray = (PdfArray) nextItem;
				pruneDestinations(nItemArray, doc);

				// A nested array that pruning has emptied is removed as well.
				if (nItemArray.size() == 0)
				{
					nextArray.remove(i);
				}
			}
			else if (nextItem instanceof PdfDictionary)
			{
				PdfDictionary nItemDict = (PdfDictionary) nextItem;
				PdfObject refNextEntry = resolveNext(nItemDict, doc);
				PdfArray actionDest = findDestArray(nItemDict, doc);
				if (actionDest == null)
				{
					continue;
				}
				// A GoTo to doc is spliced out: it is replaced by its own already-pruned 'Next',
				// or dropped if there is none.
				if (refNextEntry != null)
				{
					nextArray.set(i, refNextEntry);
				}
				else
				{
					nextArray.remove(i);
				}
			}
		}
	}

	/**
	 * Adds the top of the destination to the given destination array
	 * 
	 * @param dest
	 *            The destination array
	 * @param action
	 *            The destination as a GoTo action
	 */
	private static void addDestTop(PdfArray dest, GotoPageAction action)
	{
		float top = 0;
		int rot = action.getPage().getPageRotation();
		// Brings negative rotations into range, e.g. -90 becomes 270.
		while (rot < 0)
		{
			rot += 360;
		}

		// 180 must be tested before 90 because it is also a multiple of 90. A rotation that is not
		// a multiple of 90 falls through to the crop box bottom.
		if (rot % 360 == 0)
		{
			// Converts y into a distance from the crop box bottom, e.g. bottom 792 and y 100 give
			// a top of 692.
			top = action.getPage().getCropBox().bottom - action.getY();
		}
		else if (rot % 270 == 0)
		{
			top = action.getPage().getCropBox().right - action.getY();
		}
		else if (rot % 180 == 0)
		{
			top = action.getY() + action.getPage().getCropBox().top;
		}
		else if (rot % 90 == 0)
		{
			top = action.getY() + action.getPage().getCropBox().left;
		}
		else
		{
			top = action.getPage().getCropBox().bottom;
		}

		dest.add(new PdfInteger((int) top));
	}

	/**
	 * Builds a GoTo action destination entry
	 * 
	 * @param action
	 *            The action
	 * @param actionDict
	 *            The destination entry is added into this dictionary
	 * @param doc
	 *            The dictionary used to look up the page reference; if null, the page index is stored instead
	 * @throws PDFException
	 *             There was a problem building the GoTo action
	 */
	private static void buildGotoDest(GotoPageAction action, PdfDictionary actionDict, PdfDictionary doc) throws PDFException
	{
		PdfArray dest = new PdfArray();

		// Without a document, the destination holds the page index instead of a page reference.
		if (doc == null)
		{
			dest.add(new PdfInteger(action.getPage().getPageIndex()));
		}
		else
		{
			dest.add(PageNode.getPage(doc, action.getPage().getPageIndex()));
		}

		// Modes 1, 2, 3 and 4 give Fit, FitH, FitV and XYZ. Any other mode gives XYZ with a null
		// zoom, which the PDF format reads as leaving the zoom unchanged.
		switch (action.getZoomMode())
		{
			case 1:
				dest.add(new PdfName("Fit"));
				break;

			case 2:
				dest.add(new PdfName("FitH"));

				addDestTop(dest, action);
				break;

			case 3:
				dest.add(new PdfName("FitV"));
				addPageIndex(dest, (int) action.getX());
				break;
			case 4:
				dest.add(new PdfName("XYZ"));
				addPageIndex(dest, (int) action.getX());
				addDestTop(dest, action);
				// A scale of zero or less is written as null, so the viewer keeps its current
				// zoom.
				if (action.getScale() <= 0)
				{
					dest.add(new PDFNull());
				}
				else
				{
					dest.add(new PdfNumber(action.getScale()));
				}

				break;
			default:
				dest.add(new PdfName("XYZ"));
				addPageIndex(dest, (int) action.getX());
				addDestTop(dest, action);
				dest.add(new PDFNull());
		}

		actionDict.put(DEST_KEY, dest);
	}

	public static void applyDestination(GotoPageAction action, PageGeometry destinationInfo)
	{
		// Codes 0-3 map to zoom modes 4, 1, 2 and 3. Code 7 sets only the position and keeps the
		// current zoom mode, and any other code leaves the action unchanged.
		if (destinationInfo.getMinX() == 0)
		{
			action.setZoomMode(4);
			action.setX(destinationInfo.getMinY());
			action.setY(destinationInfo.getRotatedOffsetY());
			action.setScale(destinationInfo.getMaxY());
		}
		else if (destinationInfo.getMinX() == 1)
		{
			action.setZoomMode(1);
		}
		else if (destinationInfo.getMinX() == 2)
		{
			action.setZoomMode(2);
			action.setY(destinationInfo.getRotatedOffsetY());
		}
		else if (destinationInfo.getMinX() == 3)
		{
			action.setZoomMode(3);
			action.setX(destinationInfo.getMinY());
		}
		else if (destinationInfo.getMinX() == 7)
		{
			action.setX(destinationInfo.getMinY());
			action.setY(destinationInfo.getRotatedOffsetY());
		}
	}

	public static boolean collectActions(PdfDictionary actionEntry, Vector actions, Destinations dests, OptionalContentManager ocm) throws PDFException
	{
		// The identity-based set compares dictionary objects, not their contents, so two distinct
		// but equal dictionaries are both followed.
		return collectActions(actionEntry, actions, dests, ocm, Collections.newSetFromMap(new IdentityHashMap()));
	}

	private static boolean collectActions(PdfDictionary actionEntry, Vector actions, Destinations dests, OptionalContentManager ocm, Set inProgress) throws PDFException
	{
		// an action that refers back to itself through its 'Next' chain is only followed once
		if (!inProgress.add(actionEntry))
		{
			return false;
		}

		Action a = parseAction(actionEntry, dests, ocm);
		// The result is true if this action, or any action reached through 'Next', is JavaScript.
		boolean containsJS = (a instanceof JSAction);
		actions.add(a);

		PdfObject nextActionEntry = actionEntry.getResolved("Next");
		if (nextActionEntry != null)
		{
			if (nextActionEntry instanceof PdfDictionary)
			{
				containsJS |= collectActions((PdfDictionary) nextActionEntry, actions, dests, ocm, inProgress);
			}
			else if (nextActionEntry instanceof PdfArray)
			{
				PdfArray na = (PdfArray) nextActionEntry;
				for (int j = 0; j < na.size(); j++)
				{
					// Every element of a 'Next' array is cast to a dictionary.
					PdfDictionary nactionEntry = (PdfDictionary) na.getObject(j);
					containsJS |= collectActions(nactionEntry, actions, dests, ocm, inProgress);
				}
			}
		}

		// Removing the entry after its children means only a dictionary on the current path is
		// skipped. A dictionary reached through two separate branches is parsed once for each.
		inProgress.remove(actionEntry);
		return containsJS;
	}

	/**
	 * Determines, and extracts, the 'Next' entry in an action
	 * 
	 * @param action
	 *            The action to check for a 'Next'
	 * @param doc
	 *            The dictionary the destinations are compared with
	 * @return The 'Next' entry
	 * @throws PDFException
	 *             There was a problem resolving the 'Next' entry
	 */
	private static PdfObject resolveNext(PdfDictionary action, PdfDictionary doc) throws PDFException
	{
		PdfObject nextVal = action.getResolved("Next");

		if (nextVal instanceof PdfDictionary)
		{
			PdfDictionary nextAction = (PdfDictionary) nextVal;
			// updateNextEntry may rewrite this action's 'Next' in place, so the entry is read
			// again.
			updateNextEntry(action, "Next", nextAction, doc);
			return action.getResolved("Next");
		}
		else if (nextVal instanceof PdfArray)
		{
			PdfArray nActionArray = (PdfArray) nextVal;
			pruneDestinations(nActionArray, doc);

			// An array that pruning has emptied removes 'Next' altogether.
			if (nActionArray.size() == 0)
			{
				action.removeIgnoreCase("Next");
				return null;
			}
		}

		return nextVal;
	}

}
