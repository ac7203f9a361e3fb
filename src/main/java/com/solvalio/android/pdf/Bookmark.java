/*
 * Declares an outline tree in which each entry reaches its parent and reaches its children by
 * index. The methods that add, insert or remove children, and addAction, may throw PDFException,
 * and the child list and the actions come as Vectors.
 */
package com.solvalio.android.pdf;

import com.solvalio.android.pdfViewer.actions.Action;

import java.util.Vector;

/**
 * An entry of the document outline: a titled node with the actions that run when it is chosen,
 * and its child entries.
 */
public interface Bookmark {

	String getTitle();

	void setTitle(String title);

	int getTextColor();

	void setTextColor(int color);

	int getTextStyle();

	void setTextStyle(int style);

	boolean isOpen();

	void setOpen(boolean open);

	boolean isLeaf();

	int getChildCount();

	Vector<Bookmark> getChildren();

	Bookmark getChildBookmarkAt(int index);

	Bookmark getParentBookmark();

	int getBookmarkIndex(Bookmark child);

	Bookmark addChildBookmark(String title) throws PDFException;

	Bookmark insertChildBookmark(String title, int index) throws PDFException;

	void removeChildBookmark(int index) throws PDFException;

	Vector<Action> getActions();

	void addAction(Action action) throws PDFException;
}
