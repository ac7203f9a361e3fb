package com.solvalio.android.pdfViewer.model;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.XRefParser;
import com.solvalio.android.pdf.objects.PDFNull;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.PdfConversions;

/**
 * This class is responsbile for walking the overall page structure, retrieving individual
 * pages. It also creates the Java objects identifying some of the essential page attributes.
 */

public class PageNode {
	/**
	 * This interface is used by walkPages() to give the caller a chance
	 * to process things at each individual page.  
	 */
	public interface PageVisitor {
		public void visitPage(PageNode node, PdfDictionary pDict, int pageIdx) throws PDFException;
		
		/*
		 * Supplies the page dictionary stored in each PageNode created during the walk.
		 */
		public PdfDictionary getPageDict();
	}
	
	/**
	 * Another visitor interface that can be used for walking leaf nodes of
	 * the page tree. PageVisitor gives you a page index in addition to
	 * the page dictionary and provides a PageNode structure that keeps track
	 * of the resources and page properties like the MediaBox inherited from
	 * up the tree down to the page.
	 *  
	 * In contrast, LeafVisitor provides no page index, no resource inheritance, and no
	 * properties wrapping of pages.
	 */
	public interface LeafVisitor {
		public void visitLeaf(PdfDictionary pDict) throws PDFException;
	}
	
	/**
	 * Walks the page tree starting at root, calling the visitor on each leaf page. It walks
	 * the child nodes left to right to get the correct page order for our index.
	 * 
	 * @param root
	 * @param parent
	 * @param idx
	 * @param visitor
	 * @return The starting index value plus the number of pages encountered in the hierarchy.
	 * @throws PDFException
	 */
	public static int walkPages(PdfDictionary root, PageNode parent, int idx, PageVisitor visitor) throws PDFException {
		return walkPages(root, parent, idx, visitor, newPath());
	}

	private static int walkPages(PdfDictionary root, PageNode parent, int idx, PageVisitor visitor, Set<PdfDictionary> path) throws PDFException {
		if (root == null)
			throw new PDFException("Missing Pages entry in file catalog.");
		enterNode(path, root);

		// Built once per Pages node and passed down, so each leaf's PageNode reflects the
		// Resources, MediaBox, CropBox and Rotate inherited along its branch.
		PageNode pageNode = new PageNode(root, parent, visitor.getPageDict()); //Create a PageNode so we can inherit resources from above levels.
		
		PdfArray kids = (PdfArray) root.getResolvedIgnoreCase("Kids");
		for (int ii = 0; ii < kids.size(); ii++) {
			PdfDictionary kid = (PdfDictionary) kids.getObject(ii);
			String type = getNodeType(kid);
			
			// Identity comparison works only because getNodeType returns one of its two string
			// literals, which are interned; a type string built any other way would fall to the
			// else branch and be visited as a page.
			if (type == "Pages") {
				idx = walkPages(kid, pageNode, idx, visitor, path);
			} else {
				// Leaves receive their parent's PageNode together with their own dictionary and
				// the running index; idx then counts leaves in left-to-right order.
				visitor.visitPage(pageNode, kid, idx);
				idx++;
			}
		}

		// Removing the node on the way back up lets the same subtree be reached again through a
		// sibling without being reported as a cycle; only ancestors stay in the set.
		path.remove(root);
		return idx;
	}
	
	/**
	 * Find the specified page and return the Kid node mapping to it.
	 */
	public static PdfObject getPage(PdfDictionary root, int idx) throws PDFException {
		//Travers tree to locate the specified page
		PageLocation pl = findPageLocation(root, idx, newPath());
		
		if (pl != null) {
			// The entry is read straight from Kids, so it may still be a reference rather than a
			// resolved dictionary.
			return pl.kids.get(pl.index);
		}
		
		return new PDFNull();
	}
	
	private static PageLocation findPageLocation(PdfDictionary root, int idx, Set<PdfDictionary> path) throws PDFException {
		enterNode(path, root);
		PdfArray kids = (PdfArray)root.getResolvedIgnoreCase("Kids");
		int kidPagesCount = 0;
		
		for (int kidIndex = 0; kidIndex < kids.size(); kidIndex++) {
			PdfDictionary kidDict = (PdfDictionary)kids.getObject(kidIndex); 
			String type = getNodeType(kidDict);
			if (type == "Pages") 
			{
				int kidKids = NumberParser.toInt(kidDict.getResolvedIgnoreCase("Count"));
				
				// Uses the descendant's /Count to skip whole subtrees. Example: idx 5 with a first
				// subtree counting 3 skips it, then looks for index 2 in the next subtree.
				if (kidPagesCount + kidKids > idx) 
				{
					return findPageLocation(kidDict, idx - kidPagesCount, path);
				} 
				else 
				{
					kidPagesCount += kidKids;
				}
			}
			else 
			{
				// A leaf whose position equals the remaining index is the page being sought.
				if (kidPagesCount == idx) {
					return new PageLocation(root, kids, kidIndex); 
				} else {
					kidPagesCount++;
				}
			}
		}

		// Null means the index lies past every leaf reached here; getPage then returns a PDFNull.
		return null;
	}
	
	/**
	 * Simple class for holding the location of a page
	 *
	 */
	private static class PageLocation {
		public PdfDictionary parent;
		public PdfArray kids;
		public int index;
		
		public PageLocation(PdfDictionary parent,PdfArray kids,int index ) {
			this.parent = parent;
			this.kids = kids;
			this.index = index;
		}
	}

	/**
	 * Append a page to the end of the given page tree node, creating its /Kids array if
	 * missing. 'previousRot' is the rotation to keep for the page.
	 * 
	 * @param w
	 * @param root
	 * @param page
	 * @param previousRot
	 * @return The reference where the page was added
	 * @throws PDFException 
	 */
	public static PdfReference appendPage(XRefParser w, PdfDictionary root, PdfDictionary page, int previousRot) throws PDFException {
		//Just add to the end of main page tree
		PdfArray kids = (PdfArray) root.getResolvedIgnoreCase("Kids");
		if (kids == null) {
			kids = new PdfArray();
			root.put("Kids", kids);
		}

		// The page is stored as an indirect reference in Kids, and that reference is what the
		// caller gets back.
		PdfReference pageRef = kids.addIndirect(page);

		// The back link is set before applyRotate, which reads /Rotate from this node, the value
		// the page would inherit.
		page.putReference("Parent", root);

		applyRotate(root, page, previousRot);

		// /Count is read and rewritten, so a node whose /Count is already wrong stays off by the
		// same amount.
		int count = NumberParser.toInt(root.getResolvedIgnoreCase("Count")) + 1;
		root.put("Count", new PdfInteger(count));
		
		return pageRef;
	}

	/**
	 * Insert a page at the given index into the given page tree. 'previousRot' is the
	 * rotation to keep for the page.
	 * 
	 * @param w
	 * @param pages
	 * @param page
	 * @param idx
	 * @param previousRot
	 * @return The reference/location where the page was added
	 * 
	 */
	public static PdfReference insertPage(XRefParser w, PdfDictionary pages, PdfDictionary page, int idx, int previousRot) throws PDFException {
		return insertPage(w, pages, page, idx, previousRot, newPath());
	}

	private static PdfReference insertPage(XRefParser w, PdfDictionary pages, PdfDictionary page, int idx, int previousRot, Set<PdfDictionary> path) throws PDFException {
		enterNode(path, pages);
		int pagesCount = NumberParser.toInt(pages.getResolvedIgnoreCase("Count"));
		
		// An index at or past this node's /Count becomes an append, so any index beyond the end is
		// accepted.
		if (idx >= pagesCount) {
			//append if the index of the page to insert is at or past the number of pages in the
			//existing page tree.

			PdfArray kids = (PdfArray) pages.getResolvedIgnoreCase("Kids");
			PdfReference pageRef = kids.addIndirect(page);
			
			page.putReference("Parent", pages);
			pages.put("Count", new PdfInteger(++pagesCount));
			
			applyRotate(pages, page, previousRot);

			return pageRef;
		} 
		else 
		{
			PdfArray kids = (PdfArray)pages.getResolvedIgnoreCase("Kids");
			int kidPagesCount = 0;
			
			for (int kidIndex = 0; kidIndex < kids.size(); kidIndex++) {
				PdfDictionary kidDict = (PdfDictionary)kids.getObject(kidIndex);
				String type = getNodeType(kidDict);
				if (type == "Pages")
				{
					int kidKids = NumberParser.toInt(kidDict.getResolvedIgnoreCase("Count"));
					// Uses >= rather than > so an index equal to the end of this subtree is
					// inserted into it, appending after its last page. Example: a subtree of 3
					// pages and idx 3 recurses with index 3, which appends there.
					if (kidPagesCount + kidKids >= idx)
					{
						PdfReference pageRef = insertPage(w, kidDict, page, idx-kidPagesCount, previousRot, path);
						// The ancestor's /Count must also grow, since each Pages node counts every
						// leaf beneath it.
						pages.put("Count", new PdfInteger(++pagesCount));
						return pageRef;
					}
					
					kidPagesCount += kidKids;
				}
				else
				{
					if (kidPagesCount == idx)
					{
						PdfReference pageRef = kids.insertRef(page, kidIndex);

						page.putReference("Parent", pages);

						applyRotate(pages, page, previousRot);

						pages.put("Count", new PdfInteger(++pagesCount));

						return pageRef;
					}
					
					kidPagesCount++;
				}
			}		
		}
		
		//fall back to appending the page
		return appendPage(w, pages, page, 0);
	}
	
	public static void removePage(PdfDictionary root, int idx) throws PDFException {
		removePage(root, idx, newPath());
	}

	private static void removePage(PdfDictionary root, int idx, Set<PdfDictionary> path) throws PDFException {
		enterNode(path, root);
		PdfArray kids = (PdfArray)root.getResolvedIgnoreCase("Kids");
		int kidPagesCount = 0;
		
		for (int kidIndex = 0; kidIndex < kids.size(); kidIndex++) {
			PdfDictionary kidDict = (PdfDictionary)kids.getObject(kidIndex);
			String type = getNodeType(kidDict);
			if (type == "Pages")
			{
				int kidKids = NumberParser.toInt(kidDict.getResolvedIgnoreCase("Count"));
				if (kidPagesCount + kidKids > idx)
				{
					removePage(kidDict, idx-kidPagesCount, path);
					// The parent's /Count drops only after the recursive call returns; if no
					// matching leaf was found below, the count still drops by one.
					int ret = NumberParser.toInt(root.getResolvedIgnoreCase("Count")) - 1;
					root.put("Count", new PdfInteger(ret));
					return;
				}
				
				kidPagesCount += kidKids;
			}
			else
			{
				if (kidPagesCount == idx)
				{
					kids.remove(kidIndex);
					int ret = NumberParser.toInt(root.getResolvedIgnoreCase("Count")) - 1;
					root.put("Count", new PdfInteger(ret));
					return;
				}
				
				kidPagesCount++;
			}
		}		
	}

	/**
	 * A new set for each public call, so separate walks never share path state.
	 */
	private static Set<PdfDictionary> newPath() {
		// Identity-based so two distinct nodes with equal contents are not mistaken for a cycle.
		return Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>());
	}

	/**
	 * Each node is added to the path set on entry; meeting the same dictionary object again on the
	 * current descent means the tree loops back on itself.
	 */
	private static void enterNode(Set<PdfDictionary> path, PdfDictionary node) throws PDFException {
		if (!path.add(node)) {
			throw new PDFException("Page tree contains a cycle.");
		}
	}

	public static String getNodeType(PdfDictionary node) throws PDFException {
		// A node counts as an intermediate Pages node exactly when it has a Kids entry; its /Type
		// is never consulted, so a page dictionary that carries Kids is walked as a subtree.
		if (node.getResolvedIgnoreCase("Kids") != null) {
			return "Pages";
		} else {
			return "Page";
		}
	}

	public int getRotate() {
		return rotate;
	}

	public void setRotate(int rotate) {
		this.rotate = rotate;
	}

	public PdfDictionary getPageDict() {
		return pageDict;
	}

	public RectF getCropBox() {
		return cropBox;
	}
	
	public void setCropBox (RectF cropBox) {
		this.cropBox = cropBox;
	}

	public RectF getMediaBox() {
		return mediaBox;
	}

	public void setMediaBox(RectF mediaBox) {
		this.mediaBox = mediaBox;
	}

	public PageResources getResources() {
		return resources;
	}

	public void setResources(PageResources pageResources) {
		this.resources = pageResources;
	}

	/**
	 * After a page is added/inserted into a document, set its rotation if
	 * needed.
	 *
	 * @param root
	 *            The page tree node the page was added to
	 * @param page
	 *            The page dictionary for the page we just added
	 * @param previousRot
	 *            The rotation to keep for the page
	 * @throws PDFException
	 */
	private static void applyRotate(PdfDictionary root, PdfDictionary page, int previousRot)
			throws PDFException {
		//The /Rotate on the root sets our baseline
		int defaultRot = NumberParser.toInt(root.getResolvedIgnoreCase("Rotate"));

		/*
		 * If the rotation to keep is different than the rotation the page
		 * would inherit from the root, put it explicitly on the page.
		 */
		if (previousRot != defaultRot) {
			page.put("Rotate", new PdfInteger(previousRot));
		}
	}
	
	public static void forEachLeaf(PdfDictionary root, LeafVisitor visitor) throws PDFException {
		forEachLeaf(root, visitor, newPath());
	}

	private static void forEachLeaf(PdfDictionary root, LeafVisitor visitor, Set<PdfDictionary> path) throws PDFException {
		if (root == null) {
			throw new PDFException("Missing Pages entry in file catalog.");
		}
		enterNode(path, root);
		
		PdfArray kids = (PdfArray) root.getResolvedIgnoreCase("Kids");
		for (int ii = 0; ii < kids.size(); ii++) {
			PdfDictionary kid = (PdfDictionary)kids.getObject(ii);
			String type = getNodeType(kid);
			if (type == "Pages") {
				forEachLeaf(kid, visitor, path);
			} else {
				visitor.visitLeaf(kid);
			}
		}
		path.remove(root);
	}

	private PdfDictionary pageDict; //Page dictionary supplied by the visitor
	private PageResources resources;
	private RectF mediaBox;
	private RectF cropBox;
	private int rotate;

	/**
	 * Construct a stack level from its dictionary
	 * 
	 * @throws PDFException
	 */
	protected PageNode(PdfDictionary node, PageNode parent, PdfDictionary pDict) throws PDFException {
		this.pageDict = pDict;
		
		PageResources parentResources = (parent != null) ? parent.getResources() : null;
		PdfDictionary resourcesDict = (PdfDictionary) node.getResolvedIgnoreCase("Resources"); 
		// The parent's resources are passed in so lookups can fall back to ancestor levels.
		resources = new PageResources(parentResources, resourcesDict);

		// The node's own box takes precedence; when it is absent the parent's box is used, and at
		// the root it stays null.
		mediaBox = PdfConversions.toRect((PdfArray) node.getResolvedIgnoreCase("MediaBox"));
		if (mediaBox == null && parent != null)
			mediaBox = parent.getMediaBox();

		cropBox = PdfConversions.toRect((PdfArray) node.getResolvedIgnoreCase("CropBox"));
		if (cropBox == null && parent != null)
			cropBox = parent.getCropBox();

		// The value is read first and then replaced by the parent's rotation only when the key is
		// absent, so an explicit 0 on the node overrides a non-zero inherited value.
		rotate = NumberParser.toInt(node.getResolvedIgnoreCase("Rotate"));
		if (node.getResolvedIgnoreCase("Rotate") == null && parent != null)
			rotate = parent.getRotate();
	}
}
