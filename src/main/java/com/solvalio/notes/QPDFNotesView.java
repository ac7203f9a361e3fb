/*
 * Extends the PDF viewer with annotation editing, form handling, signing and saving. Clicking a
 * toolbar tool button installs a drawing tool on the viewer's touch listener. The tool later calls
 * addAnnotation and then toolFinished, which releases the button. Selected annotations get
 * components from initAnnotComponent. Those components open property or context dialogs that call
 * back into annotationChanged, deleteAnnotation or the clipboard used by paste. Every change to a
 * page ends with a re-render of that page, or of all pages for form actions, and saving or signing
 * reloads the viewer with the written file.
 */
package com.solvalio.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.appearance.Annotation2;
import com.solvalio.android.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.android.pdf.annotations.appearance.CalloutAnnotation;
import com.solvalio.android.pdf.annotations.appearance.CircleAnnotation;
import com.solvalio.android.pdf.annotations.appearance.InkAnnotation;
import com.solvalio.android.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.android.pdf.annotations.appearance.LinearAnnotation;
import com.solvalio.android.pdf.annotations.appearance.LinkAnnotation;
import com.solvalio.android.pdf.annotations.appearance.PopupAnnotation;
import com.solvalio.android.pdf.annotations.appearance.SquareAnnotation;
import com.solvalio.android.pdf.annotations.appearance.TextAnnotation;
import com.solvalio.android.pdf.annotations.appearance.TextFieldWidget;
import com.solvalio.android.pdf.annotations.appearance.TextMarkup;
import com.solvalio.android.pdf.annotations.appearance.TypewriterAnnotation;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.acroform.FormSubmitter;
import com.solvalio.android.pdf.form.acroform.SignatureFormField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.FormSubmitHandler;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.HideShowAction;
import com.solvalio.android.pdfViewer.actions.ResetForm;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.dialogs.PageContextMenuDialog;
import com.solvalio.notes.dialogs.annotprops.CirclePropsDialog;
import com.solvalio.notes.dialogs.annotprops.InkPropsDialog;
import com.solvalio.notes.dialogs.annotprops.LinePropsDialog;
import com.solvalio.notes.dialogs.annotprops.MarkupPropsDialog;
import com.solvalio.notes.dialogs.annotprops.NotePropsDialog;
import com.solvalio.notes.dialogs.annotprops.TextPropsDialog;
import com.solvalio.notes.dialogs.annotprops.TypewriterPropsDialog;
import com.solvalio.notes.dialogs.signature.KeyStoreDialog;
import com.solvalio.notes.dialogs.signature.SignatureValidationDialog;
import com.solvalio.notes.views.ToolbarNotes;
import com.solvalio.notes.views.annotcomps.AnnotComponentHideable;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.notes.views.annotcomps.CalloutComponent;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.InkDrawingTool;
import com.solvalio.notes.views.annotcomps.fields.FieldComponent;
import com.solvalio.notes.views.annotcomps.fields.TextFieldComponent;
import com.solvalio.viewer.Location;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.dialogs.files.FileBrowserDialog;
import com.solvalio.viewer.dialogs.files.FileSaveDialog;
import com.solvalio.viewer.dialogs.files.SignatureSaveDialog;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.Toolbar;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.buttons.IconButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The viewer with the notes toolbar: annotation tools that draw new annotations onto the pages,
 * selected annotations that are moved, copied, pasted, deleted or edited in their properties
 * dialog, form fields that are filled on the page or as a list in FormFillActivity, signature
 * fields that are signed with a key store or checked, and saving the document.
 */
public class QPDFNotesView extends QPDFViewerView implements DocumentListener {
	/**
	 * Request code passed to startActivityForResult for FormFillActivity; the hosting activity
	 * must match it in its result handler.
	 */
	public static final int FORM_FILL_REQUEST = 7301;

	/**
	 * Button of the drawing tool in use, shown as selected; null when no tool is active.
	 */
	private ImageButton activeToolButton;
	/** The annotation last copied, which paste puts on a page. */
	private BaseAnnotation clipboard;

	public QPDFNotesView(Context context) {
		// initNotes casts getToolbar() to ToolbarNotes, which holds because createToolbar is
		// overridden below.
		super(context);
		initNotes(context);
	}

	public QPDFNotesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initNotes(context);
	}

	@Override
	protected Toolbar createToolbar(Context context) {
		// Overrides the base toolbar so the notes buttons exist; initNotes relies on this to cast
		// getToolbar().
		return new ToolbarNotes(context, Location.TOP);
	}

	private void initNotes(Context context) {
		// This view registers as its own DocumentListener, so documentOpened and documentSaved
		// below are called for its own document.
		addDocumentListener(this);
		final ToolbarNotes toolbar = (ToolbarNotes) getToolbar();
		toolbar.getIbSave().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		toolbar.getIbNewDoc().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				open();
			}
		});
		// Each tool key string is passed unchanged to the drawing tool constructed in bindTool.
		bindTool(toolbar.getIbToolSquare(), "square");
		bindTool(toolbar.getIbToolCircle(), "circle");
		bindTool(toolbar.getIbToolLine(), "line");
		bindTool(toolbar.getIbToolInk(), "ink");
		bindTool(toolbar.getIbToolNote(), "note");
		bindTool(toolbar.getIbToolFreetext(), "text");
		bindTool(toolbar.getIbToolCallout(), "callout");
		bindTool(toolbar.getIbToolTypewriter(), "typewriter");
		bindTool(toolbar.getIbToolFreeHighlight(), "freehighlight");
		bindTool(toolbar.getIbToolHighlight(), "texthighlight");
		bindTool(toolbar.getIbToolStrikethrough(), "textcrossout");
		bindTool(toolbar.getIbToolUnderline(), "textunderline");
		bindTool(toolbar.getIbToolSignature(), "signature");

		// The form as a list of its fields.
		ImageButton ibFormFill = new IconButton(context, "formfill");
		ibFormFill.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ibFormFill.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openFormFill();
			}
		});
		// Added last, so the form fill button sits after the buttons ToolbarNotes already holds.
		toolbar.addView(ibFormFill);
	}

	/**
	 * A tool button chooses its tool, or, chosen again, stops it.
	 */
	private void bindTool(final ImageButton button, final String tool) {
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Tracks whether this tap hits the tool already running. Tapping the same button
				// twice only stops the tool. Tapping another button stops the old tool and starts
				// the new one.
				boolean wasActive = button == activeToolButton;
				// The current tool and button are always cleared first, so at most one tool is
				// ever installed and selected.
				viewer.touchListener.clearDrawingTool();
				if (activeToolButton != null)
					activeToolButton.setSelected(false);
				activeToolButton = null;
				// Without a document nothing is drawn on, so the tap only leaves every tool off.
				if (wasActive || getDocument() == null)
					return;

				// A selection would otherwise compete with the new tool for touches on the page.
				clearAnnotationSelection();
				// Only the ink and free highlight keys get the freehand InkDrawingTool; every
				// other key gets an AnnotDrawingTool.
				if (tool.equals("ink") || tool.equals("freehighlight"))
					viewer.touchListener.setDrawingTool(new InkDrawingTool(QPDFNotesView.this, tool));
				else
					viewer.touchListener.setDrawingTool(new AnnotDrawingTool(QPDFNotesView.this, tool));
				activeToolButton = button;
				button.setSelected(true);
			}
		});
	}

	/**
	 * Called by a drawing tool when it is done: it leaves the pages and its button is released.
	 */
	public void toolFinished(AnnotDrawingTool tool) {
		// The tool is itself a view; it is taken out of its parent only when that parent is a
		// ViewGroup.
		if (tool.getParent() instanceof ViewGroup)
			((ViewGroup) tool.getParent()).removeView(tool);
		// The touch listener is cleared only when this tool is still its current one, so a tool
		// that finishes late leaves a newer tool installed.
		if (viewer.touchListener.getCurrentDrawingTool() == tool)
			viewer.touchListener.setDrawingTool(null);
		if (activeToolButton != null)
			activeToolButton.setSelected(false);
		activeToolButton = null;
	}

	/**
	 * The height of the page that annotation coordinates count down from.
	 */
	public static float getPageHeight(PDFPage page) {
		// Static so drawing tools and paste can convert coordinates without an instance; the value
		// comes straight from the media box's bottom edge.
		return page.getMediaBox().bottom;
	}

	/**
	 * A name for a new signature field that the form does not have yet.
	 */
	public String newSignatureFieldName() {
		// Counts up from 1 to the first unused number: with Signature1 and Signature3 present it
		// returns Signature2. It needs an open document with an AcroForm.
		int i = 1;
		while (getDocument().getAcroForm().getField("Signature" + i) != null)
			i++;
		return "Signature" + i;
	}

	/**
	 * Puts a new annotation on the page of the page view and selects it.
	 */
	public AnnotComponent addAnnotation(BaseAnnotation annot, PDFPageView pageView) {
		PDFPage page = pageView.getPage();
		try {
			// The page's list is read before the annotation is in its Annots.
			Vector<Annotation> annotations = page.getAnnotations();
			// The page height lets the annotation convert its coordinates into the page's system.
			annot.addToPage(page, getPageHeight(page));
			annotations.add(annot);
		} catch (PDFException e) {
			ErrorDialogHelper.showError(getActivity(), e);
			// On failure the page list is left without the annotation and callers get null instead
			// of a component.
			return null;
		}
		redrawPage(pageView);
		// Reuses the annotation's component if the selection already has one; otherwise it creates
		// a component for the annotation.
		return viewer.getAnnotSelection().findOrCreateComponent(annot, pageView);
	}

	/**
	 * Builds the appearance of a changed annotation again and shows it.
	 */
	public void annotationChanged(AnnotComponent comp) {
		// The changed values are drawn anew, not from the picture recorded before.
		comp.getAnnot().invalidate();
		// Regenerates the appearance stream from the annotation's current values before the page
		// is rendered with it.
		comp.getAnnot().fireAppearanceEvent(getDocument(), false);
		redrawPage(comp.getPageView());
		// Layout and redraw of the overlay component follow the page re-render; postInvalidate may
		// be called off the UI thread.
		comp.requestLayout();
		comp.postInvalidate();
	}

	public void deleteAnnotation(AnnotComponent comp) {
		BaseAnnotation annot = comp.getAnnot();
		try {
			// The annotation leaves the PDF page first, then the page's cached list, so the two
			// stay in step.
			annot.removeFromPage();
			comp.getPageView().getPage().getAnnotations().remove(annot);
		} catch (PDFException e) {
			// Even when removal fails, the selection is cleared and the page redrawn.
			ErrorDialogHelper.showError(getActivity(), e);
		}
		clearAnnotationSelection();
		redrawPage(comp.getPageView());
	}

	/**
	 * Renders the page again, with the annotations it has now.
	 */
	public void redrawPage(PDFPageView pageView) {
		// The renderer reloads the page from its current annotations; postInvalidate then puts the
		// new bitmap on screen.
		viewer.getRenderer().reloadPage(pageView);
		pageView.postInvalidate();
	}

	/**
	 * Renders all pages again, as after a change of form fields, whose scripts may change fields on
	 * other pages too.
	 */
	public void redrawPages() {
		viewer.getRenderer().redrawAll();
		for (PDFPageView pageView : viewer.getPagesView().getPageViews())
			pageView.postInvalidate();
	}

	@Override
	public AnnotComponent initAnnotComponent(BaseAnnotation annot, PDFPageView pageView) {
		// The first matching test wins, so an annotation passing several tests gets the component
		// of the earliest one. Links and popups keep the viewer's own components.
		if (annot instanceof LinkAnnotation || annot instanceof PopupAnnotation)
			return super.initAnnotComponent(annot, pageView);
		if (annot instanceof TextFieldWidget)
			return new TextFieldComponent(annot, pageView);
		if (annot instanceof Annotation2)
			return new FieldComponent(annot, pageView);
		if (annot instanceof CalloutAnnotation)
			return new CalloutComponent(annot, pageView);
		// Text markup covers the text it marks, so it stays where it is.
		if (annot instanceof TextMarkup)
			return new AnnotComponentHideable(annot, pageView);
		// Every remaining kind can be dragged to a new place.
		return new AnnotComponentMovable(annot, pageView);
	}

	/**
	 * The dialog of the kind of annotation, which shows its properties and changes them.
	 */
	public Dialog showAnnotProps(AnnotComponent comp, boolean justAdded) {
		if (comp == null)
			return null;
		BaseAnnotation annot = comp.getAnnot();
		AnnotationPropsDialog dialog = null;
		// The first matching kind decides the dialog. LinearAnnotation gets TextPropsDialog. Kinds
		// matched by no test get no dialog, and null is returned.
		if (annot instanceof TextMarkup)
			dialog = new MarkupPropsDialog(getActivity(), comp, justAdded);
		else if (annot instanceof TextAnnotation)
			dialog = new NotePropsDialog(getActivity(), comp, justAdded);
		else if (annot instanceof TypewriterAnnotation)
			dialog = new TypewriterPropsDialog(getActivity(), comp, justAdded);
		else if (annot instanceof LinearAnnotation)
			dialog = new TextPropsDialog(getActivity(), comp, justAdded);
		else if (annot instanceof LineAnnotation)
			dialog = new LinePropsDialog(getActivity(), comp, justAdded);
		else if (annot instanceof InkAnnotation)
			dialog = new InkPropsDialog(getActivity(), comp, justAdded);
		else if (annot instanceof SquareAnnotation || annot instanceof CircleAnnotation)
			dialog = new CirclePropsDialog(getActivity(), comp, justAdded);
		if (dialog != null)
			dialog.show();
		return dialog;
	}

	/**
	 * The context dialog of a selected annotation: properties, copy and delete.
	 */
	public Dialog initAnnotContextDialog(final AnnotComponent comp) {
		// The item order fixes the which values below: 0 opens properties, 1 copies and 2 deletes.
		String[] items = { Localizer.getString("properties"), Localizer.getString("copy"), Localizer.getString("delete") };
		return new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0)
					showAnnotProps(comp, false);
				else if (which == 1)
					clipboard = comp.getAnnot();
				else
					deleteAnnotation(comp);
			}
		}).create();
	}

	public Dialog initPageContextDialog(PDFPageView pageView, PointF point) {
		return new PageContextMenuDialog(this, pageView, point);
	}

	@Override
	public boolean canPaste() {
		return clipboard != null;
	}

	/**
	 * Puts a copy of the annotation last copied on the page, its top left corner at the given
	 * point of the page view.
	 */
	public void paste(PDFPageView pageView, PointF point) {
		if (clipboard == null)
			return;
		PDFPage page = pageView.getPage();
		try {
			// A deep copy, so the pasted annotation shares no objects with the one copied.
			PdfDictionary dict = (PdfDictionary) clipboard.getDictionary().deepCopy();
			// In the PDF standard, P refers to the annotation's page, Popup to its popup
			// annotation and NM to its unique name. Keeping any of them would tie the copy to the
			// source page, popup or name.
			dict.removeIgnoreCase("P");
			dict.removeIgnoreCase("Popup");
			dict.removeIgnoreCase("NM");
			BaseAnnotation copy = BaseAnnotation.createAnnotation(dict, null, page.getResources(), getDocument().getDestinations(),
					getPageHeight(page));
			// Dictionaries that createAnnotation turns into no annotation are dropped without a
			// message.
			if (copy == null)
				return;

			Matrix toPage = new Matrix();
			// Inverting the page-to-view matrix at the current scale maps the tapped view point
			// into page coordinates.
			ErrorDialogHelper.pageToView(page, getCurrentScale()).invert(toPage);
			float[] target = { point.x, point.y };
			toPage.mapPoints(target);
			// The offset brings the copy's top left corner to the tapped point. For example, a
			// rectangle at left 100, top 200 pasted at page point (150, 260) moves by dx 50 and dy
			// 60.
			float dx = target[0] - copy.getRectangle().left;
			float dy = target[1] - copy.getRectangle().top;
			if (copy instanceof TextMarkup) {
				// The marked areas move with the rectangle.
				for (Object quad : ((TextMarkup) copy).getQuadList())
					for (PointF p : (PointF[]) quad)
						p.offset(dx, dy);
				// The rectangle is rebuilt with the same offset as the quads, and the markup paths
				// are then rebuilt from the moved quads.
				copy.setRectangle(new RectF(copy.getRectangle().left + dx, copy.getRectangle().top + dy,
						copy.getRectangle().right + dx, copy.getRectangle().bottom + dy));
				((TextMarkup) copy).rebuildPaths();
			} else {
				// Every other kind moves by shifting its rectangle alone.
				copy.shiftRectangle(dx, dy);
			}
			addAnnotation(copy, pageView);
		} catch (PDFException e) {
			ErrorDialogHelper.showError(getActivity(), e);
		}
	}

	/**
	 * Besides going to pages and addresses, form actions: submitting the form, resetting its
	 * fields, and hiding or showing a field.
	 */
	@Override
	public void handleAction(Action action) {
		try {
			if (action instanceof SubmitFormAction) {
				File source = getDocument().getPDFSource();
				// Without a source file, as for a document not read from disk, the submission is
				// named document.pdf.
				String name = source != null ? source.getName() : "document.pdf";
				FormSubmitter.submit((SubmitFormAction) action, getDocument().getAcroForm(), new FormSubmitHandler(viewer), name,
						getActivity(), name);
			} else if (action instanceof ResetForm) {
				getDocument().getAcroForm().resetFields();
				// Resetting can touch fields on any page, so all pages are rendered again.
				redrawPages();
			} else if (action instanceof HideShowAction) {
				FormField field = getDocument().getAcroForm().getField(((HideShowAction) action).getFieldName());
				// A field name the form does not have is ignored without a message.
				if (field != null) {
					field.setHidden(((HideShowAction) action).isHide());
					redrawPages();
				}
			} else {
				// Every other action, such as going to a page or an address, keeps the viewer's
				// handling.
				super.handleAction(action);
			}
		} catch (PDFException e) {
			ErrorDialogHelper.showError(getActivity(), e);
		}
	}

	/**
	 * A tapped signature field: a signed one shows whether its signature holds, an unsigned one is
	 * signed with a key of a key store the user names, into a copy of the document.
	 */
	public void signatureTapped(FieldComponent comp) {
		// The cast requires that the tapped component's widget belongs to a signature field.
		final SignatureFormField field = (SignatureFormField) comp.getWidget().getField();
		if (field.hasBeenSigned()) {
			new SignatureValidationDialog(getActivity(), field).show();
			return;
		}

		final KeyStoreDialog keyStoreDialog = new KeyStoreDialog(getActivity());
		keyStoreDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// The key store is read when the dialog closes by any means. An empty path means
				// nothing is signed, so cancelling without a path does nothing.
				String path = keyStoreDialog.getEtPath().getText().toString().trim();
				if (path.length() == 0)
					return;
				String alias = keyStoreDialog.getEtAlias().getText().toString().trim();
				// The password is taken as typed, including spaces, while path and alias are
				// trimmed.
				String password = keyStoreDialog.getEtPassword().getText().toString();
				try {
					// Only PKCS12 key stores are read.
					KeyStore keyStore = KeyStore.getInstance("PKCS12");
					InputStream in = new FileInputStream(path);
					try {
						keyStore.load(in, password.toCharArray());
					} finally {
						// The stream is closed even when load fails, for example on a wrong
						// password.
						in.close();
					}
					// With no alias typed, the first entry holding a key is used. If the store has
					// none, the alias stays empty and is passed on as it is.
					if (alias.length() == 0) {
						// The first entry with a key signs.
						for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
							String a = aliases.nextElement();
							if (keyStore.isKeyEntry(a)) {
								alias = a;
								break;
							}
						}
					}
					sign(field, new SigningInformation(keyStore, alias, password));
				} catch (Exception e) {
					// Every failure, from a missing file to a wrong password or a failed
					// signature, ends in the error dialog.
					ErrorDialogHelper.showError(getActivity(), e);
				}
			}
		});
		keyStoreDialog.show();
	}

	private void sign(SignatureFormField field, SigningInformation signingInfo) {
		File source = getDocument().getPDFSource();
		File dir = source != null ? source.getParentFile() : null;
		// A trailing .pdf is removed in any case before _signed.pdf is added, so Report.PDF
		// becomes Report_signed.pdf. Without a source file the name is signed.pdf in no preset
		// directory.
		String name = source != null ? source.getName().replaceFirst("(?i)\\.pdf$", "") + "_signed.pdf" : "signed.pdf";
		// The save dialog writes the signed copy, so the document in memory is not signed in
		// place.
		new SignatureSaveDialog(field, signingInfo, viewer, dir, name, source).show();
	}

	/**
	 * Saves the document under a name the user chooses.
	 */
	private void save() {
		if (getDocument() == null)
			return;
		File source = getDocument().getPDFSource();
		// Without a source file, the dialog gets neither a starting directory nor a name.
		new FileSaveDialog(viewer, source != null ? source.getParentFile() : null, source != null ? source.getName() : null).show();
	}

	/**
	 * Opens a document the user chooses.
	 */
	private void open() {
		final FileBrowserDialog browser = new FileBrowserDialog(getContext(), null);
		browser.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// A document is loaded only when the browser closed with a file chosen.
				if (browser.getSelectedFile() != null)
					loadDocument(browser.getSelectedFile());
			}
		});
		browser.show();
	}

	/**
	 * Shows the form's fields as a list in FormFillActivity; the activity that hosts this view
	 * gets its result under FORM_FILL_REQUEST.
	 */
	public void openFormFill() {
		if (getDocument() == null)
			return;
		// The document is handed to FormFillActivity through a static field, which must be set
		// before the activity starts. This view itself handles no result.
		FormFillActivity.CURRENT_DOC = getDocument();
		getActivity().startActivityForResult(new Intent(getActivity(), FormFillActivity.class), FORM_FILL_REQUEST);
	}

	public void documentOpened() {
		// A new document empties the clipboard, so an annotation from the previous document cannot
		// be pasted into it.
		clipboard = null;
	}

	/**
	 * The document goes on with the file it was saved to, a signed copy too: the pages show that
	 * file.
	 */
	public void documentSaved(String fileName) {
		// Reloading makes the viewer show the written file in place of the one opened.
		loadDocument(fileName);
	}

	/**
	 * Zoom changes need no work here.
	 */
	public void zoomChanged(float zoom) {
	}
}
