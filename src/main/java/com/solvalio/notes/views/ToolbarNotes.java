/*
 * Extends the viewer toolbar with save and new-document buttons and a row of annotation tool
 * buttons, and hides the inherited zoom buttons. initViews first lets the superclass build its
 * views, then creates each button from the context and a string key, applies shared wrap-content
 * layout parameters and adds the buttons as children. The getters hand the buttons to callers, for
 * example to attach listeners, and return null until initViews has run.
 */
package com.solvalio.notes.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.solvalio.viewer.Location;
import com.solvalio.viewer.views.Toolbar;
import com.solvalio.viewer.views.buttons.IconButton;
import com.solvalio.viewer.views.buttons.TintedButton;

public class ToolbarNotes extends Toolbar {
	public ToolbarNotes(Context context, Location position) {
		super(context, position);
	}

	/**
	 * None of these fields has an initializer, so if the superclass constructor calls initViews,
	 * the values assigned there survive after super returns; adding an explicit initializer such
	 * as null would overwrite them.
	 */
	private IconButton	ibSave;
	private IconButton	ibNewDoc;
	protected ImageButton	ibToolSquare;
	protected ImageButton	ibToolCircle;
	protected ImageButton	ibToolLine;
	protected ImageButton	ibToolInk;
	protected ImageButton	ibToolFreetext;
	protected ImageButton	ibToolCallout;
	protected ImageButton	ibToolTypeWriter;
	protected ImageButton	ibToolHighlight;
	protected ImageButton	ibToolFreeHighlight;
	protected ImageButton	ibToolUnderline;
	protected ImageButton	ibToolStrikethrough;
	protected ImageButton	ibToolNote;
	protected ImageButton	ibToolSignature;
	protected ImageButton 	ibToolStamp;

	public ImageButton getIbNewDoc() {
		return ibNewDoc;
	}

	public ImageButton getIbSave() {
		return ibSave;
	}

	public ImageButton getIbToolCallout() {
		return ibToolCallout;
	}

	public ImageButton getIbToolCircle() {
		return ibToolCircle;
	}

	public ImageButton getIbToolFreeHighlight() {
		return ibToolFreeHighlight;
	}

	public ImageButton getIbToolFreetext() {
		return ibToolFreetext;
	}

	public ImageButton getIbToolHighlight() {
		return ibToolHighlight;
	}

	public ImageButton getIbToolInk() {
		return ibToolInk;
	}

	public ImageButton getIbToolLine() {
		return ibToolLine;
	}

	public ImageButton getIbToolNote() {
		return ibToolNote;
	}
	
	public ImageButton getIbToolSignature(){
		return ibToolSignature;
	}

	public ImageButton getIbToolSquare() {
		return ibToolSquare;
	}

	public ImageButton getIbToolStamp() {
		return ibToolStamp;
	}

	public ImageButton getIbToolStrikethrough() {
		return ibToolStrikethrough;
	}

	public ImageButton getIbToolTypewriter() {
		return ibToolTypeWriter;
	}

	public ImageButton getIbToolUnderline() {
		return ibToolUnderline;
	}

	/**
	 * Returns the inherited zoom buttons, which initViews hides but keeps.
	 */
	@Override
	public ImageButton getIbZoomIn() {
		return ibZoomIn;
	}

	@Override
	public ImageButton getIbZoomOut() {
		return ibZoomOut;
	}

	@Override
	protected  void initViews(Context context, Location position) {
		// Must run first, because the zoom buttons hidden below and the existing children that
		// save and new-document are inserted after come from the superclass.
		super.initViews(context, position);

		ibSave = new IconButton(context, "save");
		ibNewDoc = new IconButton(context, "newdoc");
		ibToolSquare = new TintedButton(context, "square");
		ibToolCircle = new TintedButton(context, "circle");
		ibToolLine = new TintedButton(context, "line");
		ibToolInk = new TintedButton(context, "ink");
		ibToolNote = new TintedButton (context, "note");
		ibToolFreetext = new TintedButton(context, "text");
		ibToolCallout = new TintedButton(context, "callout");
		ibToolTypeWriter = new TintedButton(context, "typewriter");
		ibToolHighlight = new TintedButton(context, "texthighlight");
		ibToolFreeHighlight = new TintedButton(context, "freehighlight");
		ibToolStrikethrough = new TintedButton(context, "textcrossout");
		ibToolUnderline = new TintedButton(context, "textunderline");
		ibToolSignature = new TintedButton(context, "signature");
		ibToolStamp = new TintedButton(context, "rubberstamp");

		// One params object is shared by every button it is set on; each button is sized to its
		// own content.
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		ibSave.setLayoutParams(buttonLayoutParams);
		ibNewDoc.setLayoutParams(buttonLayoutParams);
		ibToolSquare.setLayoutParams(buttonLayoutParams);
		ibToolCircle.setLayoutParams(buttonLayoutParams);
		ibToolLine.setLayoutParams(buttonLayoutParams);
		ibToolInk.setLayoutParams(buttonLayoutParams);
		ibToolNote.setLayoutParams(buttonLayoutParams);
		ibToolFreetext.setLayoutParams(buttonLayoutParams);
		ibToolCallout.setLayoutParams(buttonLayoutParams);
		ibToolTypeWriter.setLayoutParams(buttonLayoutParams);
		ibToolStrikethrough.setLayoutParams(buttonLayoutParams);
		ibToolUnderline.setLayoutParams(buttonLayoutParams);
		ibToolSignature.setLayoutParams(buttonLayoutParams);
		ibToolStamp.setLayoutParams(buttonLayoutParams);

		// GONE rather than INVISIBLE, so the hidden zoom buttons take no space in the row.
		ibZoomIn.setVisibility(android.view.View.GONE);
		ibZoomOut.setVisibility(android.view.View.GONE);

		// Index 0 + 1 places save right after the first existing child, and 1 + 1 places
		// new-document after save: children A, B become A, save, new-document, B. At least one
		// child must already exist, or the index is out of range. The tool buttons are then
		// appended at the end in the order below.
		addView(ibSave, 0 + 1);
		addView(ibNewDoc, 1 + 1);
		addView(ibToolSquare);
		addView(ibToolCircle);
		addView(ibToolLine);
		addView(ibToolInk);
		addView(ibToolNote);
		addView(ibToolFreetext);
		addView(ibToolCallout);
		addView(ibToolTypeWriter);
		addView(ibToolFreeHighlight);
		addView(ibToolHighlight);
		addView(ibToolStrikethrough);
		addView(ibToolUnderline);
		addView(ibToolSignature);
	}
}
