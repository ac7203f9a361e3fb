/*
 * Drives NotesActivity under Robolectric the way a user would: opening from content and file URIs,
 * searching, drawing with every annotation tool, editing properties and saving, copying and
 * pasting, filling forms in FormFillActivity and on the page, submitting forms, signing with a
 * PKCS#12 key store, and removing an empty typewriter note. Loading, calculation, submission and
 * signing finish on other threads, so tests poll. Each poll sleeps briefly and runs the main
 * looper until a condition holds or about 200 rounds pass. Touch helpers send MotionEvents to the
 * first page view in view pixels, and page points are scaled and flipped against the 792-unit page
 * height.
 */
package com.solvalio.notes;

import static com.solvalio.android.pdf.PdfFiles.obj;
import static com.solvalio.android.pdf.PdfFiles.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalio.NotesActivity;
import com.solvalio.android.pdf.PdfFiles;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.android.pdf.annotations.appearance.LinearAnnotation;
import com.solvalio.android.pdf.annotations.appearance.TypewriterAnnotation;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.dialogs.PageContextMenuDialog;
import com.solvalio.notes.dialogs.annotprops.TextPropsDialog;
import com.solvalio.notes.dialogs.signature.CertificateDetailsDialog;
import com.solvalio.notes.dialogs.signature.KeyStoreDialog;
import com.solvalio.notes.dialogs.signature.SignatureValidationDialog;
import com.solvalio.notes.formfield.ChoiceFieldView;
import com.solvalio.notes.formfield.FormFieldView;
import com.solvalio.notes.formfield.TextFieldView;
import com.solvalio.notes.views.ToolbarNotes;
import com.solvalio.viewer.ViewerTest;
import com.solvalio.viewer.dialogs.TextFieldDialog;
import com.solvalio.viewer.views.PDFPageView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The notes jobs, driven through NotesActivity as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesTest {

	/**
	 * Set by open and read by every helper; notes is the activity's notes view, whose document
	 * loads asynchronously.
	 */
	NotesActivity activity;
	QPDFNotesView notes;

	void open(Uri uri) throws Exception {
		// setup() takes the activity through create, start and resume with an ACTION_VIEW intent
		// for the URI.
		activity = Robolectric.buildActivity(NotesActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
		notes = activity.notes;
		// Up to 200 rounds of 20 ms, about four seconds, running main-looper tasks each time so
		// that the posted load result can set the document.
		for (int i = 0; i < 200 && notes.getDocument() == null; i++) {
			idle();
			Thread.sleep(20);
		}
		// One more idle flushes the tasks posted once the document was set, before the tests touch
		// page views.
		idle();
		assertNotNull(notes.getDocument());
	}

	File write(byte[] pdf) throws Exception {
		// Always the same name in the cache directory, so a second write in one test replaces the
		// first file.
		return PdfFiles.write(RuntimeEnvironment.getApplication().getCacheDir(), "doc.pdf", pdf);
	}

	static void idle() {
		// Runs the main-looper tasks that are due now; delayed tasks wait until a caller advances
		// the clock with idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Page 1: text fields a (default 1) and b (3), the read-only field sum that a script
	 * calculates as a + b, and buttons that submit the form as HTML to url, by mail and by FTP; page 2: a
	 * combo box d and a check box e.
	 */
	static byte[] form(String url) {
		// Prefix shared by most widgets. It puts them on object 3, the first page, and ends with
		// /FT, so each use appends its field type.
		String w = "/Type /Annot /Subtype /Widget /F 4 /P 3 0 R /DA (/Helv 12 Tf 0 g) /FT ";
		// Objects are numbered by list position from 1: catalog, page tree, pages 3 and 4, then
		// fields a, b and sum as 5 to 7, d as 8, the font 9, the empty content stream 10 shared by
		// both pages, and the send, mail, ftp and e widgets as 11 to 14. Field a holds 2 against a
		// default of 1, so a reset is visible.
		return PdfFiles.classic(Arrays.asList(
				obj("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [5 0 R 6 0 R 7 0 R 8 0 R 11 0 R 12 0 R 13 0 R 14 0 R] /CO [7 0 R] "
						+ "/DA (/Helv 12 Tf 0 g) /DR << /Font << /Helv 9 0 R >> >> >> >>"),
				obj("<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>"),
				obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 10 0 R /Annots [5 0 R 6 0 R 7 0 R 11 0 R 12 0 R 13 0 R] >>"),
				obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 10 0 R /Annots [8 0 R 14 0 R] >>"),
				obj("<< " + w + "/Tx /T (a) /V (2) /DV (1) /Rect [50 700 200 720] >>"),
				obj("<< " + w + "/Tx /T (b) /V (3) /DV (3) /Rect [50 650 200 670] >>"),
				obj("<< " + w + "/Tx /T (sum) /Ff 1 /Rect [50 600 200 620] /AA << /C << /S /JavaScript "
						+ "/JS (event.value = Number(this.getField(\"a\").value) + Number(this.getField(\"b\").value);) >> >> >>"),
				obj("<< /Type /Annot /Subtype /Widget /FT /Ch /Ff 131072 /T (d) /Opt [(x) (y)] /V (x) /DV (x) /DA (/Helv 12 Tf 0 g) "
						+ "/F 4 /Rect [50 700 200 720] /P 4 0 R >>"),
				obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"),
				stream("", new byte[0]),
				obj("<< " + w + "/Btn /Ff 65536 /T (send) /Rect [50 500 200 530] /A << /S /SubmitForm /F (" + url + ") /Flags 4 >> >>"),
				obj("<< " + w + "/Btn /Ff 65536 /T (mail) /Rect [50 400 200 430] /A << /S /SubmitForm /F (mailto:form@example.com) >> >>"),
				obj("<< " + w + "/Btn /Ff 65536 /T (ftp) /Rect [50 300 200 330] /A << /S /SubmitForm /F (ftp://localhost/form) >> >>"),
				obj("<< " + w + "/Btn /T (e) /V /Off /AS /Off /Rect [50 600 65 615] /P 4 0 R >>")), 0);
	}

	/** Drags a finger over page 1 from (x1, y1) to (x2, y2), in page view pixels. */
	void drag(float x1, float y1, float x2, float y2) {
		PDFPageView pv = notes.getPageView(0);
		long t = SystemClock.uptimeMillis();
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 5; i++)
			pv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
		idle();
	}

	/** Taps page 1 at (x, y), in page view pixels. */
	void tap(float x, float y) {
		PDFPageView pv = notes.getPageView(0);
		long t = SystemClock.uptimeMillis();
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Advancing the looper clock by 500 ms lets tasks that were posted with a delay after the
		// release run before the caller looks for a dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Presses page 1 at (x, y), in page view pixels, for a second; gives the dialog that shows. */
	Dialog longPress(float x, float y) {
		PDFPageView pv = notes.getPageView(0);
		long t = SystemClock.uptimeMillis();
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding with the clock advanced one second lets the long-press timer fire before the
		// finger is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// If the press opened nothing, this is whatever dialog was shown last.
		return ShadowDialog.getLatestDialog();
	}

	/** The first view of the type in the tree of v. */
	static <T extends View> T find(View v, Class<T> type) {
		// Depth-first, with v itself checked first; null if no view of the type exists.
		if (type.isInstance(v))
			return type.cast(v);
		// The instanceof test in the condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The texts of all text views of a dialog. */
	static String texts(View v) {
		// A TextView ends the descent. Buttons and edit texts are text views too, so their texts
		// are included.
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static List<FormFieldView> fieldViews(View v, List<FormFieldView> found) {
		// A FormFieldView is collected without descending into it, so nested views are not counted
		// twice; order follows the view tree.
		if (v instanceof FormFieldView)
			found.add((FormFieldView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				fieldViews(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	List<String> subtypes(PDFDocument doc) throws Exception {
		List<String> types = new ArrayList<String>();
		// Simple class names of page 1's annotations, in the page's order.
		for (Annotation a : doc.getPage(0).getAnnotations())
			types.add(a.getClass().getSimpleName());
		return types;
	}

	@Test
	public void opensTheDocumentOfAContentUri() throws Exception {
		Uri uri = Uri.parse("content://docs/doc.pdf");
		// Registers the bytes as this content URI's stream, so the activity reads them through the
		// content resolver.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream(ViewerTest.pdf()));
		open(uri);
		assertEquals(2, notes.getDocument().getPageCount());
		// a file opened after it, in the same viewer
		File file = write(ViewerTest.pdf());
		notes.loadDocument(file.getPath());
		// The earlier document stays set while the new one loads, so the poll waits until the
		// document's source path is the new file's.
		for (int i = 0; i < 200 && (notes.getDocument() == null || !file.getPath().equals(notes.getDocument().getPDFSource().getPath())); i++) {
			idle();
			Thread.sleep(20);
		}
		assertEquals(file.getPath(), notes.getDocument().getPDFSource().getPath());
	}

	@Test
	public void searchRequestOpensTheSearchBar() throws Exception {
		open(Uri.fromFile(write(ViewerTest.pdf())));
		assertTrue(activity.onSearchRequested());
		assertTrue(notes.isSearchVisible());
		((EditText) notes.getSearchToolbar().getChildAt(0)).setText("Hello");
		// The toolbar's third child starts the search for the text typed into its first child.
		notes.getSearchToolbar().getChildAt(2).performClick();
		// The search runs off the UI thread, so results are polled until page 1 has any.
		for (int i = 0; i < 100 && notes.getPageView(0).getTextSearchResults().isEmpty(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(1, notes.getPageView(0).getTextSearchResults().size());
	}

	@Test
	public void annotatesWithEachToolChangesItsPropsAndSaves() throws Exception {
		File file = write(ViewerTest.pdf());
		open(Uri.fromFile(file));
		ToolbarNotes bar = (ToolbarNotes) notes.getToolbar();
		// Twelve tools, each drawn in its own band: y starts at 20 and grows by 40, and each drag
		// is 30 tall.
		ImageButton[] tools = { bar.getIbToolSquare(), bar.getIbToolCircle(), bar.getIbToolLine(), bar.getIbToolNote(),
				bar.getIbToolFreetext(), bar.getIbToolTypewriter(), bar.getIbToolCallout(), bar.getIbToolHighlight(),
				bar.getIbToolStrikethrough(), bar.getIbToolUnderline(), bar.getIbToolInk(), bar.getIbToolFreeHighlight() };
		float y = 20;
		for (ImageButton tool : tools) {
			tool.performClick();
			drag(20, y, 120, y + 30);
			// Ink and free highlight stay in stroke mode until their button is pressed again.
			if (tool == bar.getIbToolInk() || tool == bar.getIbToolFreeHighlight())
				tool.performClick(); // ends the strokes
			// Some tools show their properties dialog right after drawing. Otherwise a long press
			// on the centre of the drawn box, (70, y + 15), opens a menu whose first item leads to
			// the properties.
			Dialog d = ShadowDialog.getLatestDialog();
			if (!(d instanceof AnnotationPropsDialog) || !d.isShowing()) {
				// a long press on the new, selected annotation offers its properties
				d = longPress(70, y + 15);
				shadowOf((AlertDialog) d).clickOnItem(0);
				idle();
				d = ShadowDialog.getLatestDialog();
			}
			AnnotationPropsDialog props = (AnnotationPropsDialog) d;
			// A transparency of 50 is expected back as alpha 128 in the saved file.
			props.getEtTransparency().setText("50");
			props.getEtContents().setText("Hi");
			if (props instanceof TextPropsDialog)
				((TextPropsDialog) props).getEtTextSize().setText("20");
			props.getBOk().performClick();
			idle();
			y += 40;
		}
		// Saving goes through two dialogs: the image button of the first, then the positive button
		// of the confirmation.
		bar.getIbSave().performClick();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageButton.class).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The file is reopened from disk, so only what was written is checked.
		PDFDocument saved = new PDFDocument(new FilePDFSource(file), null);
		List<String> types = subtypes(saved);
		// The link annotation comes with the document and stays first. Highlight, strikethrough
		// and underline all load as TextMarkup, and ink and free highlight both as InkAnnotation.
		assertEquals("[LinkAnnotation, SquareAnnotation, CircleAnnotation, LineAnnotation, TextAnnotation, LinearAnnotation, "
				+ "TypewriterAnnotation, CalloutAnnotation, TextMarkup, TextMarkup, TextMarkup, InkAnnotation, InkAnnotation]", types.toString());
		// Starts at 1 to skip that link annotation.
		for (int i = 1; i < types.size(); i++) {
			BaseAnnotation a = (BaseAnnotation) saved.getPage(0).getAnnotations().get(i);
			assertEquals(types.get(i), "Hi", a.getContents());
			if (a instanceof LinearAnnotation)
				assertEquals(types.get(i), 20, ((LinearAnnotation) a).getFontSize());
			// Typewriter annotations are left out of the alpha check.
			if (!(a instanceof TypewriterAnnotation))
				assertEquals(types.get(i), 128, Color.alpha(a.getColor()));
		}
	}

	@Test
	public void pageContextMenuPastesTheCopiedAnnotation() throws Exception {
		open(Uri.fromFile(write(ViewerTest.pdf())));
		// A long press on an empty spot gives the page menu, whose paste item starts disabled.
		PageContextMenuDialog menu = (PageContextMenuDialog) longPress(100, 300);
		assertFalse(menu.getTvPaste().isEnabled()); // nothing copied yet
		menu.dismiss();
		((ToolbarNotes) notes.getToolbar()).getIbToolSquare().performClick();
		drag(20, 20, 120, 50);
		// Item 1 of the square's menu must be the one that copies it, since paste is enabled
		// afterwards.
		shadowOf((AlertDialog) longPress(70, 35)).clickOnItem(1);
		menu = (PageContextMenuDialog) longPress(100, 300);
		assertTrue(menu.getTvPaste().isEnabled());
		find(menu.getWindow().getDecorView(), ListView.class).performItemClick(menu.getTvPaste(), 0, 0);
		idle();
		List<Annotation> annots = notes.getDocument().getPage(0).getAnnotations();
		assertEquals("[LinkAnnotation, SquareAnnotation, SquareAnnotation]", subtypes(notes.getDocument()).toString());
		float s = notes.getCurrentScale();
		// The pasted copy lands at the press point converted to page units; with scale 2, left
		// would be 50 and top 150, within one unit.
		assertEquals(100 / s, ((BaseAnnotation) annots.get(2)).getRectangle().left, 1);
		assertEquals(300 / s, ((BaseAnnotation) annots.get(2)).getRectangle().top, 1);
		// The copy keeps the original's width.
		assertEquals(((BaseAnnotation) annots.get(1)).getRectangle().width(), ((BaseAnnotation) annots.get(2)).getRectangle().width(), 0.01);
	}

	FormFillActivity startFormFill() {
		ToolbarNotes bar = (ToolbarNotes) notes.getToolbar();
		// The form-fill button is the toolbar's last child.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		// Robolectric records the started activity instead of running it, so FormFillActivity is
		// built by hand from the recorded intent.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(FormFillActivity.class, intent).setup().get();
	}

	@Test
	public void formFillListsPicksResetsDiscardsAndRecalculates() throws Exception {
		// Nothing listens on port 9, and this test never submits.
		open(Uri.fromFile(write(form("http://localhost:9/"))));
		AcroForm form = notes.getDocument().getAcroForm();
		FormFillActivity ff = startFormFill();
		List<FormFieldView> views = fieldViews(ff.getWindow().getDecorView(), new ArrayList<FormFieldView>());
		// Four views for a, b, d and the check box e; sum and the three buttons get none.
		assertEquals(4, views.size());
		assertEquals("a", views.get(0).getField().getFieldName());
		assertEquals("b", views.get(1).getField().getFieldName());
		ChoiceFieldView d = (ChoiceFieldView) views.get(2);
		assertEquals("d", d.getField().getFieldName());
		EditText a = ((TextFieldView) views.get(0)).getEtValue();
		// The view shows the stored value 2, not the default 1.
		assertEquals("2", a.getText().toString());

		// pick y in the choice dialog that a tap on d opens
		long t = SystemClock.uptimeMillis();
		// A tap on d's edit text opens the choice dialog; y sits at list position 1.
		d.getEtValue().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		d.getEtValue().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
		Dialog choice = ShadowDialog.getLatestDialog();
		ListView choices = find(choice.getWindow().getDecorView(), ListView.class);
		choices.setItemChecked(1, true);
		choices.performItemClick(null, 1, 1);
		assertEquals("[y]", d.getSelectedValues().toString());
		// a tap on the check box's row ticks it
		views.get(3).performClick();
		assertTrue(find(views.get(3), CheckBox.class).isChecked());

		Menu menu = new RoboMenu(ff);
		ff.onCreateOptionsMenu(menu);
		a.setText("7");
		// Reset restores the defaults: a goes from 7 back to 1, and d from y back to x.
		ff.onOptionsItemSelected(menu.getItem(1)); // reset
		assertEquals("1", a.getText().toString());
		assertEquals("[x]", d.getSelectedValues().toString());

		a.setText("5");
		choices.performItemClick(null, 1, 1);
		// Back keeps the changes, and the calculate script then sets sum to 5 + 3 = 8 on another
		// thread, which the loop below polls for.
		ff.onBackPressed();
		for (int i = 0; i < 100 && !"8".equals(((TextField) form.getField("sum")).getValue()); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(ff).getResultCode());
		assertEquals("5", ((TextField) form.getField("a")).getValue());
		assertEquals("y", ((ChoiceField) form.getField("d")).getValue());
		assertEquals("8", ((TextField) form.getField("sum")).getValue());

		ff = startFormFill();
		((TextFieldView) fieldViews(ff.getWindow().getDecorView(), new ArrayList<FormFieldView>()).get(0)).getEtValue().setText("9");
		menu = new RoboMenu(ff);
		ff.onCreateOptionsMenu(menu);
		ff.onOptionsItemSelected(menu.getItem(0)); // discard
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ff).getResultCode());
		assertTrue(ff.isFinishing());
		assertEquals("5", ((TextField) form.getField("a")).getValue());
	}

	@Test
	public void fieldChangedOnThePageRunsTheCalculateScript() throws Exception {
		open(Uri.fromFile(write(form("http://localhost:9/"))));
		float s = notes.getCurrentScale();
		// Field a spans x 50 to 200 and y 700 to 720, so its centre (125, 710) is flipped to 792 -
		// 710 = 82 and scaled to view pixels.
		tap(125 * s, (792 - 710) * s);
		Dialog editor = ShadowDialog.getLatestDialog();
		assertTrue(editor instanceof TextFieldDialog);
		find(editor.getWindow().getDecorView(), EditText.class).setText("5");
		// With a set to 5 and b still 3, the script must give 8.
		find(editor.getWindow().getDecorView(), Button.class).performClick();
		// the value is stored on a thread, which then has the UI thread calculate
		TextField sum = (TextField) notes.getDocument().getAcroForm().getField("sum");
		for (int i = 0; i < 200 && !"8".equals(sum.getValue()); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("8", sum.getValue());
	}

	@Test
	public void signsWithAKeyStoreAndShowsTheSignaturesCertificate() throws Exception {
		// A self-signed RSA 2048 certificate whose subject is also its issuer, valid from one day
		// before now to one day after.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name name = new X500Name("CN=Test Signer, C=DE");
		long now = System.currentTimeMillis();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty PKCS#12 store, which is then saved under password pw
		// with one key entry.
		ks.load(null, null);
		ks.setKeyEntry("me", pair.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
		File p12 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.p12");
		try (FileOutputStream out = new FileOutputStream(p12)) {
			ks.store(out, "pw".toCharArray());
		}

		open(Uri.fromFile(write(ViewerTest.pdf())));
		((ToolbarNotes) notes.getToolbar()).getIbToolSignature().performClick();
		// The drag draws the signature box, and the tap inside it opens the key store dialog.
		drag(20, 20, 200, 80);
		tap(100, 50);
		KeyStoreDialog keys = (KeyStoreDialog) ShadowDialog.getLatestDialog();
		keys.getEtPath().setText(p12.getPath());
		keys.getEtPassword().setText("pw");
		find(keys.getWindow().getDecorView(), Button.class).performClick();
		idle();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageButton.class).performClick();
		PDFDocument unsigned = notes.getDocument();
		// Signing writes a new file and opens it, so the loop waits until the document object is
		// replaced and page 1's view exists again.
		for (int i = 0; i < 200 && (notes.getDocument() == unsigned || notes.getPageView(0) == null); i++) {
			idle();
			Thread.sleep(20);
		}
		// The signed copy of doc.pdf is named doc_signed.pdf.
		assertEquals("doc_signed.pdf", notes.getDocument().getPDFSource().getName());

		// A tap on the signed field now opens validation, whose first button leads to the
		// certificate details with the subject's common name.
		tap(100, 50);
		Dialog validation = ShadowDialog.getLatestDialog();
		assertTrue(validation instanceof SignatureValidationDialog);
		String status = texts(validation.getWindow().getDecorView());
		assertTrue(status, status.contains("The signature is valid.") && status.contains("Signer:\tTest Signer"));
		find(validation.getWindow().getDecorView(), Button.class).performClick();
		idle();
		Dialog details = ShadowDialog.getLatestDialog();
		assertTrue(details instanceof CertificateDetailsDialog);
		assertTrue(texts(details.getWindow().getDecorView()).contains("CN=Test Signer"));
	}

	@Test
	public void submitsTheFormToAServerAndByMailNotByFtp() throws Exception {
		final List<String> posted = new ArrayList<String>();
		// Port 0 on the loopback address lets the system pick a free port, read back for the
		// form's URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				posted.add(x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
				x.getResponseHeaders().add("Content-Type", "text/plain");
				// The declared length 5 matches the five-byte body written next.
				x.sendResponseHeaders(200, 5);
				x.getResponseBody().write("danke".getBytes("UTF-8"));
				x.close();
			}
		});
		server.start();
		try {
			open(Uri.fromFile(write(form("http://127.0.0.1:" + server.getAddress().getPort() + "/form"))));
			float s = notes.getCurrentScale();
			// The send button spans y 500 to 530 on page 1, so 515 is its middle; the mail and ftp
			// buttons below use 415 and 315 the same way.
			tap(125 * s, (792 - 515) * s);
			for (int i = 0; i < 200 && posted.isEmpty(); i++) {
				Thread.sleep(20);
				idle();
			}
			assertEquals(1, posted.size());
			// The posted body must carry the stored values of a and b, 2 and 3.
			assertTrue(posted.get(0), posted.get(0).startsWith("POST ") && posted.get(0).contains("a=2") && posted.get(0).contains("b=3"));
			// the server's answer reaches the user
			for (int i = 0; i < 200 && !"danke".equals(ShadowToast.getTextOfLatestToast()); i++) {
				Thread.sleep(20);
				idle();
			}
			assertEquals("danke", ShadowToast.getTextOfLatestToast());
		} finally {
			// In finally, the server stops even when an assertion fails.
			server.stop(0);
		}
		float s = notes.getCurrentScale();
		tap(125 * s, (792 - 415) * s);
		Intent chooser = null;
		// The mail button starts a chooser wrapping a SEND intent whose EXTRA_EMAIL holds the
		// mailto address.
		for (int i = 0; i < 200 && (chooser = shadowOf(activity).getNextStartedActivity()) == null; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("[form@example.com]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

		tap(125 * s, (792 - 315) * s);
		// the widget's actions run after its release task, off the UI thread
		String ftp = "Submit by FTP is not supported yet.";
		for (int i = 0; i < 200 && !ftp.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(ftp, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void typewriterLeftWithoutTextIsRemoved() throws Exception {
		open(Uri.fromFile(write(ViewerTest.pdf())));
		((ToolbarNotes) notes.getToolbar()).getIbToolTypewriter().performClick();
		// Drawing a typewriter adds it next to the document's link annotation, so page 1 has two.
		drag(20, 20, 120, 50);
		assertEquals(2, notes.getDocument().getPage(0).getAnnotations().size());
		((AnnotationPropsDialog) ShadowDialog.getLatestDialog()).getBOk().performClick();
		idle();
		assertEquals("[LinkAnnotation]", subtypes(notes.getDocument()).toString());
	}
}
