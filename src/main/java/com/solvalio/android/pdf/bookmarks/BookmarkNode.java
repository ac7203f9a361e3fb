/*
 * Builds an in-memory tree from PDF outline item dictionaries and, when modifications are allowed,
 * keeps those dictionaries in step with edits to the tree. The recursive constructor walks each
 * First/Next sibling chain and keeps an identity map of visited dictionaries to stop on cycles. It
 * also turns each item's A or Dest entry into Action objects. Edits such as addChild, insertChild
 * and removeChild first rewire the First, Last, Prev, Next and Parent references, then change the
 * children vector, then rewrite Count. When dictionary is null the node is purely in-memory, and
 * setters change only the Java fields.
 */
package com.solvalio.android.pdf.bookmarks;

import android.graphics.Color;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.Bookmark;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.support.ActionUtil;
import com.solvalio.android.pdf.objects.PDFNull;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.model.OptionalContentManager;
import com.solvalio.android.pdfViewer.model.PageGeometry;

import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Vector;

public class BookmarkNode implements Bookmark {
	/**
	 * Actions run when the bookmark is activated; filled from the item's A or Dest entry by
	 * loadActions, or later by addAction and setActions.
	 */
	private Vector<Action> actions;
	private Vector<Bookmark> children;
	private String title;
	private int textColor;
	private int textStyle;
	private Bookmark parent;
	/**
	 * Mirrors the sign of the Count entry: a negative Count means the item is shown collapsed.
	 */
	private boolean open = true;

	private static final String COUNT = "Count"; //$NON-NLS-1$
	private static final String PREV = "Prev"; //$NON-NLS-1$
	private static final String NEXT = "Next"; //$NON-NLS-1$
	private static final String FIRST = "First"; //$NON-NLS-1$
	private static final String LAST = "Last"; //$NON-NLS-1$
	private static final String PARENT = "Parent"; //$NON-NLS-1$
	private static final String TITLE = "Title"; //$NON-NLS-1$

	/**
	 * Outline item dictionary this node writes back into; null when loaded with allowModifications
	 * false or created without a backed parent, which turns every linking and setter call into a
	 * field-only change.
	 */
	private PdfDictionary dictionary;

	/**
	 * Dictionary from which addAction reads the Pages entry; propagated to children by
	 * linkChildAt.
	 */
	private PdfDictionary rootDictionary;

	private PDFDocument document;

	/**
	 * Counts the rows visible under this node when it is expanded: each child adds one, plus its
	 * own visible count if that child is open. Example: a first child that is open with three
	 * leaves, and a closed second child with five, give 1 + 3 + 1 = 5.
	 */
	private int countVisible() {
		if (children == null)
			return 0;
		int i, j = 0;
		for (i = 0; i < children.size(); i++) {
			j++;
			BookmarkNode child = (BookmarkNode) children.get(i);
			if (child.isOpen())
				j += child.countVisible();
		}
		return j;
	}

	/**
	 * Writes Count as the visible total, negated when this node is closed (5 becomes -5); a total
	 * of zero removes the entry instead of storing 0.
	 */
	private void updateCountEntry() {
		if (dictionary == null)
			return;

		int cnt = countVisible();
		if (!open)
			cnt = -cnt;
		if (cnt == 0)
			dictionary.removeIgnoreCase(COUNT);
		else
			dictionary.put(COUNT, new PdfInteger(cnt));
	}

	/**
	 * Bare node used by addChildBookmark and insertChildBookmark: no dictionary, no title, open by
	 * default.
	 */
	private BookmarkNode(Bookmark parent) {
		this.parent = parent;
		actions = new Vector<Action>();
		children = new Vector<Bookmark>();
	}

	public Bookmark getParent() {
		return parent;
	}

	public int indexOfChild(Bookmark child) {
		if (children == null)
			return -1;
		return children.indexOf(child);
	}

	public BookmarkNode(BookmarkNode parent, PdfDictionary bookmark, PdfDictionary rDict, PDFDocument doc, Destinations destinations, OptionalContentManager ocm, boolean allowModifications) throws PDFException {
		// Each top-level load gets a fresh identity map, so cycle detection never carries over
		// between separate trees.
		this(parent, bookmark, rDict, doc, destinations, ocm, allowModifications, new IdentityHashMap<PdfDictionary, Boolean>());
	}

	private BookmarkNode(BookmarkNode parent, PdfDictionary bookmark, PdfDictionary rDict, PDFDocument doc, Destinations destinations, OptionalContentManager ocm, boolean allowModifications, IdentityHashMap<PdfDictionary, Boolean> visited) throws PDFException {
		this(parent);
		// Marked before any child is visited, so a First or Next that points back to this item or
		// to an earlier one ends the walk instead of recursing forever; keys are compared by
		// identity, not equals.
		visited.put(bookmark, Boolean.TRUE);
		// Only an editable tree keeps the dictionaries and the document; otherwise the node holds
		// just the parsed title, state, colour, style and actions.
		if (allowModifications) {
			dictionary = bookmark;
			rootDictionary = rDict;
			document = doc;
		}

		if (bookmark.getResolvedIgnoreCase(TITLE) != null)
			title = bookmark.getResolvedIgnoreCase(TITLE).getStringValue();
		int i = NumberParser.getInt(bookmark.getResolvedIgnoreCase(COUNT));
		// Only a negative Count marks the item closed; zero or a positive count leaves it open.
		if (i < 0) {
			open = false;
		} else {
			open = true;
		}

		loadActions(bookmark, destinations, ocm);

		children = new Vector<Bookmark>();
		PdfObject d = bookmark.getResolvedIgnoreCase(FIRST);

		// The sibling walk stops at a non-dictionary value, a dictionary already visited, the item
		// that is identical to this item's Last, or a missing or null Next.
		while (d != null && d instanceof PdfDictionary) {
			PdfDictionary current = (PdfDictionary) d;
			if (visited.containsKey(current))
				break;
			BookmarkNode child = new BookmarkNode(this, current, rDict, doc, destinations, ocm, allowModifications, visited);
			children.add(child);
			// Identity check against the resolved Last, so the walk ends there even if the Last
			// item still carries a Next entry.
			if (d == bookmark.getResolvedIgnoreCase(LAST))
				break;
			d = current.getResolvedIgnoreCase(NEXT);
			if (d instanceof PDFNull)
				d = null;
		}
		
		PdfObject c = bookmark.getResolvedIgnoreCase("C"); //$NON-NLS-1$
		
		// C holds colour components in 0..1 scaled to 0..255 and truncated; for example [1 0.5 0]
		// gives rgb(255, 127, 0).
		if (c != null && c instanceof PdfArray) {
			PdfArray colorArray = (PdfArray)c;
			textColor = Color.rgb((int) (NumberParser.getFloat(colorArray.getObject(0))*255.0f),
								  (int) (NumberParser.getFloat(colorArray.getObject(1))*255.0f),
								  (int) (NumberParser.getFloat(colorArray.getObject(2))*255.0f));
		}

		PdfObject fDict = bookmark.getResolvedIgnoreCase("F");  //$NON-NLS-1$
		
		// F is kept as a raw integer of style flags; any non-integer value leaves textStyle at 0.
		if (fDict != null && fDict instanceof PdfInteger) {
			textStyle = ((PdfInteger) fDict).getValue();
		}
	}

	/**
	 * Rewires the sibling chain around a child that is still in children, since the indices come
	 * from that vector. First child: First moves to the second child, which loses Prev; only
	 * child: First and Last are removed; last child: Last moves to its predecessor, which loses
	 * Next; middle child: its neighbours are linked to each other. The removed child's own Prev,
	 * Next and Parent entries are left as they were.
	 */
	private void unlinkChild(BookmarkNode child) throws PDFException {
		int cc = getChildCount();
		int idx = indexOfChild(child);

		if (idx == 0) {
			if (cc > 1) {
				BookmarkNode c = (BookmarkNode) getChildAt(1);
				dictionary.putReference(FIRST, c.dictionary);
				c.dictionary.removeIgnoreCase(PREV);
			} else {
				dictionary.removeIgnoreCase(FIRST);
				dictionary.removeIgnoreCase(LAST);
			}
		} else if (idx == cc - 1) {
			if (cc > 1) {
				BookmarkNode c = (BookmarkNode) getChildAt(cc - 2);
				dictionary.putReference(LAST, c.dictionary);
				c.dictionary.removeIgnoreCase(NEXT);
			}
		} else {
			BookmarkNode prev = (BookmarkNode) getChildAt(idx - 1);
			BookmarkNode next = (BookmarkNode) getChildAt(idx + 1);
			prev.dictionary.putReference(NEXT, next.dictionary);
			next.dictionary.putReference(PREV, prev.dictionary);
		}
	}

	public void removeChildAt(int index) {
		removeChild(getChildAt(index));
	}

	public Bookmark getChildAt(int index) {
		if (children == null)
			return null;
		return children.get(index);
	}

	/**
	 * @param child
	 *            a child to be added
	 */
	public void addChild(BookmarkNode child) throws PDFException {
		if (children == null)
			children = new Vector<Bookmark>();
		// Linking must come before the add: linkChild uses the current child count as the new
		// index, so the old last child becomes Prev. When this node has a dictionary, the child
		// must have one too.
		if (dictionary != null)
			linkChild(child);
		children.add(child);
		child.setParent(this);
		updateCountEntry();
	}

	public void removeChild(Bookmark child) {
		try {
			// Unlinking must come before removal, because unlinkChild finds the neighbours by
			// index in the children vector; a PDFException is logged, not rethrown.
			if (dictionary != null)
				unlinkChild((BookmarkNode) child);
			if (children != null && children.contains(child))
				children.remove(child);
			updateCountEntry();
		} catch (PDFException e) {
			DebugFlags.logException(e);
		}

	}

	public void detach() {
		((BookmarkNode) getParent()).removeChild(this);
	}

	private void linkChild(BookmarkNode child) throws PDFException {
		linkChildAt(child, getChildCount());
	}

	public void setChildTitle(Bookmark item, String newValue) {
		if (children == null)
			return;
		// Titles change only for items that are currently children of this node.
		if (!children.contains(item))
			return;
		if (item != null)
			item.setTitle(newValue);
	}

	private void loadActions(PdfDictionary actions2, Destinations destinations, OptionalContentManager ocm) throws PDFException {
		// An A entry takes precedence over Dest; a Dest that Destinations cannot resolve adds no
		// action.
		PdfDictionary acObject = (PdfDictionary) actions2.getResolved("A"); //$NON-NLS-1$
		PdfObject dObject = actions2.getResolved("Dest");  //$NON-NLS-1$

		if (acObject != null) {
			Vector action = new Vector();
			// ActionUtil gathers every action in the A dictionary's chain into a raw vector, and
			// each one is appended in order.
			ActionUtil.collectActions(acObject, action, destinations, ocm);

			for (int i1 = 0; i1 < action.size(); i1++)
				actions.add((Action) action.get(i1));
		} else if (dObject != null) {
			PageGeometry dest = destinations.resolveDest(dObject);
			if (dest == null){
				return;
			}
			GotoPageAction action = new GotoPageAction(dest.getPage());
			ActionUtil.applyDestination(action, dest);
			actions.add(action);
		}
	}

	/**
	 * index is the position the child will take, and this must run before the child enters
	 * children. The node at index - 1 becomes its Prev and the node currently at index becomes its
	 * Next. Index 0 makes it First, and index equal to the child count makes it Last. Example:
	 * with three children and index 1, child 0's Next and child 1's Prev point to the new
	 * dictionary.
	 */
	private void linkChildAt(BookmarkNode child, int index) throws PDFException {
		// The child inherits document and root so that later edits to it and its descendants can
		// reach Pages.
		child.document = document;
		child.rootDictionary = rootDictionary;
		int cc = getChildCount();
		if (index > 0) {
			BookmarkNode prev = (BookmarkNode) getChildAt(index - 1);
			prev.dictionary.putReference(NEXT, child.dictionary);
			child.dictionary.putReference(PREV, prev.dictionary);
		} else {
			dictionary.putReference(FIRST, child.dictionary);
			child.dictionary.removeIgnoreCase(PREV);
		}

		if (index < cc) {
			BookmarkNode next = (BookmarkNode) getChildAt(index);
			next.dictionary.putReference(PREV, child.dictionary);
			child.dictionary.putReference(NEXT, next.dictionary);
		} else {
			dictionary.putReference(LAST, child.dictionary);
			child.dictionary.removeIgnoreCase(NEXT);
		}
		child.dictionary.putReference(PARENT, dictionary);
	}

	/**
	 * Works only for dictionary-backed nodes, then recurses into every child.
	 */
	public void removePageReferences(PdfDictionary ref, PDFPage pg) throws PDFException {
		if (dictionary == null)
			return;
		PdfObject dest = dictionary.getResolved("Dest");  //$NON-NLS-1$
		if (dest != null) {
			// A direct destination is dropped only when its first element is the same page object
			// reference; action chains are passed on to ActionUtil instead.
			if (dest instanceof PdfArray && ((PdfArray) dest).getObject(0) == ref)
				dictionary.removeIgnoreCase("Dest");  //$NON-NLS-1$
		} else {
			// An A chain is passed to ActionUtil with the page reference, which can rewrite the A
			// entry on this dictionary.
			PdfDictionary a = (PdfDictionary) dictionary.getResolved("A");  //$NON-NLS-1$
			if (a != null)
				ActionUtil.updateNextEntry(dictionary, "A", a, ref);  //$NON-NLS-1$
		}
		int i;
		for (i = 0; i < actions.size(); i++) {
			// In-memory GotoPageActions are matched to the page object by identity.
			Action action = actions.get(i);
			if (action instanceof GotoPageAction && ((GotoPageAction) action).getPage() == pg)
				actions.remove(i);
		}
		for (i = 0; i < children.size(); i++)
			((BookmarkNode) children.get(i)).removePageReferences(ref, pg);
	}

	public void setParent(BookmarkNode parent) {
		// A null argument is ignored, so the current parent is kept.
		if (parent != null)
			this.parent = parent;
	}

	public void insertChild(BookmarkNode child, int index) {
		if (child == null)
			return;
		try {
			// As in addChild, the chain is relinked before the vector changes; if linking throws,
			// the stack trace is printed and the child is not inserted.
			if (dictionary != null)
				linkChildAt(child, index);
			if (children == null)
				children = new Vector<Bookmark>();
			children.insertElementAt(child, index);
			child.setParent(this);
			updateCountEntry();
		} catch (PDFException e) {
			e.printStackTrace();
		}
	}

	public void copyChildren(PDFDocument doc, BookmarkNode otherBookmark, Hashtable replacements, Destinations destinations, OptionalContentManager ocm) throws PDFException {
		BookmarkNode clone;
		int i;
		for (i = 0; i < otherBookmark.getChildCount(); i++) {
			// Each source child's dictionary is copied, its Parent is dropped, and it is updated
			// from the replacements table. It is then loaded as an editable node and appended, so
			// addChild relinks it under this node. Every source child must have a dictionary.
			PdfDictionary copy = (PdfDictionary) ((BookmarkNode) otherBookmark.getChildAt(i)).dictionary.copy();
			copy.removeIgnoreCase(PARENT);
			copy.updateFrom(replacements);
			clone = new BookmarkNode(this, copy, rootDictionary, doc, destinations, ocm, true);
			addChild(clone);
		}
	}

	public void setTitleFrom(Object item) {
		if (item != null)
			setTitle(item.toString());
	}

	public void setActions(Vector action) throws PDFException {
		// The in-memory list is cleared first, and a node without a dictionary returns there, so
		// the given actions are added only to dictionary-backed nodes.
		actions = new Vector<Action>();
		if (dictionary == null)
			return;
		// The old A chain is dropped, so the following addAction calls build a fresh one.
		dictionary.removeIgnoreCase("A"); //$NON-NLS-1$
		if (action != null) {
			for (int i = 0; i < action.size(); i++)
				addAction((Action) action.get(i));
		}
	}

	@Override
	public void addAction(Action action) throws PDFException {
		actions.add(action);
		if (dictionary != null) {
			PdfDictionary pages = (PdfDictionary) rootDictionary.getResolvedIgnoreCase("Pages"); //$NON-NLS-1$
			
			PdfDictionary ac = ActionUtil.toActionDict(action, pages);
			// A new action is appended to the end of any existing A chain by following Next links,
			// so earlier actions still run first.
			PdfDictionary cur = (PdfDictionary) dictionary.getResolved("A");  //$NON-NLS-1$
			if (cur == null) {
				dictionary.putReference("A", ac);  //$NON-NLS-1$
			} else {
				PdfDictionary last;
				do {
					last = cur;
					cur = (PdfDictionary) cur.getResolvedIgnoreCase("Next");  //$NON-NLS-1$
				} while (cur != null);
				last.putReference("Next", ac); //$NON-NLS-1$
			}
		}
	}

	@Override
	public Bookmark addChildBookmark(String string) throws PDFException {
		BookmarkNode child = new BookmarkNode(this);
		// The child gets a fresh dictionary only when this node has one, because linking in
		// addChild writes into child.dictionary.
		if (dictionary != null)
			child.dictionary = new PdfDictionary();
		child.setTitle(string);
		addChild(child);
		return child;
	}

	@Override
	public Vector<Action> getActions() {
		return actions;
	}

	@Override
	public int getBookmarkIndex(Bookmark child) {
		// Anything other than a BookmarkNode reports -1.
		if (child instanceof BookmarkNode)
			return indexOfChild((BookmarkNode) child);

		return -1;
	}

	@Override
	public Bookmark getChildBookmarkAt(int i) {
		return getChildAt(i);
	}

	@Override
	public int getChildCount() {
		if (children == null)
			return 0;
		return children.size();
	}

	@Override
	public Vector<Bookmark> getChildren() {
		// Returns the live vector, so changes made through it bypass the dictionary linking and
		// the Count update.
		return children;
	}

	@Override
	public Bookmark getParentBookmark() {
		return getParent();
	}

	@Override
	public int getTextColor() {
		return textColor;
	}

	@Override
	public int getTextStyle() {
		return textStyle;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Bookmark insertChildBookmark(String title, int index) throws PDFException {
		BookmarkNode child = new BookmarkNode(this);
		// Same dictionary rule as addChildBookmark; the index must lie between 0 and the child
		// count.
		if (dictionary != null)
			child.dictionary = new PdfDictionary();
		child.setTitle(title);
		insertChild(child, index);
		return child;
	}

	@Override
	public boolean isLeaf() {
		return children == null || children.size() == 0;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void removeChildBookmark(int index) throws PDFException {
		removeChildAt(index);
	}

	@Override
	public void setOpen(boolean b) {
		// Only the field changes; Count is rewritten only when a child is added to or removed from
		// this node.
		open = b;
	}

	@Override
	public void setTextColor(int color) {
		textColor = color;

		if (dictionary != null) {
			// Components are scaled back to 0..1; for example, red 255 becomes 1.0 and 128 becomes
			// about 0.502.
			PdfArray colorArray = new PdfArray();
			colorArray.add(new PdfNumber(Color.red(color) / 255.0));
			colorArray.add(new PdfNumber(Color.green(color) / 255.0));
			colorArray.add(new PdfNumber(Color.blue(color) / 255.0));
			
			dictionary.put("C", colorArray);  //$NON-NLS-1$
		}
	}

	@Override
	public void setTextStyle(int style) {
		textStyle = style;
		
		if (dictionary != null) {
			dictionary.put("F", new PdfInteger(style)); //$NON-NLS-1$
		}
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		
		if (dictionary != null) {
			dictionary.put("Title", new PdfString(title));  //$NON-NLS-1$
		}
	}

	@Override
	public String toString() {
		return title;
	}
}
