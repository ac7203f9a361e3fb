/*
 * Holds a file attachment annotation that draws one of four 24-pixel icons, chosen by its icon
 * name, and keeps its popup text and icon name in step with the Contents and Name entries of the
 * annotation dictionary. When a dictionary is parsed, the Contents and Name values are read and
 * the icon is selected again. toProperties exports the embedded file stream as deflated,
 * hex-encoded text in a "data" debug node. writeFileSpec goes the other way and builds a file
 * specification in a dictionary from such a node. embedFileContents adds or removes the FS entry
 * according to the reported file size.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.util.ImageLoader;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.FileAttachment;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.CompressedStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

public class FileAttachmentAnnotation extends BaseAnnotation implements FileAttachment {

	/**
	 * The four icon bitmaps are loaded once per instance, and currentIcon always points at one of
	 * them rather than at a separate bitmap.
	 */
	private Bitmap attachIcon;
	private Bitmap graphIcon;
	private Bitmap pushPinIcon;
	private Bitmap tagIcon;
	private Bitmap currentIcon;
	private String popupText;
	/**
	 * Mirrors the Name entry of the dictionary and decides which icon updateIcon selects.
	 */
	private String iconName;

	public FileAttachmentAnnotation(float width) {
		super(width);
		
		// Each icon is read from a classpath resource under /assets/images/render.
		attachIcon = ImageLoader.load(getClass().getResourceAsStream("/assets/images/render/attach24.png"));
		pushPinIcon = ImageLoader.load(getClass().getResourceAsStream("/assets/images/render/pingreen24.png"));
		tagIcon = ImageLoader.load(getClass().getResourceAsStream("/assets/images/render/label24.png"));
		graphIcon = ImageLoader.load(getClass().getResourceAsStream("/assets/images/render/graph24.png"));
		// Starts on the paperclip icon to match the default icon name set below, so draw has a
		// bitmap before any dictionary is parsed.
		currentIcon = attachIcon;
		
		iconName = "Paperclip";
		
		// The setColor override calls updateIcon, so the icons and iconName must already be set by
		// this point.
		setColor(Color.BLUE);
		setPrintable(true);
		setNoRotate(true);
		setNoZoom(true);
	}

	/**
	 * Adds Subtype FileAttachment and copies the "data" child into a new stream through
	 * writeInkStream; with no such child the stream stays empty. The stream is linked as EF/F
	 * inside a new file specification, which gets F from the "file" attribute when present and is
	 * stored under FS.
	 */
	protected static void writeFileSpec(DebugNode filespecnode, PdfDictionary ann_dict) throws PDFException {
		ann_dict.put("Subtype", new PdfName("FileAttachment"));
		
		// Prepare a pdf stream to hold the data of the embedded file.
		PDFStream filedata = new PDFStream();
		
		// Write our data to this stream object
		DebugNode datanode = filespecnode.getChild("data");
		if (datanode != null)
			AnnotationUtils.writeInkStream(datanode, filedata);
		
		// Write a file specification dictionary
		PdfDictionary filespecdict = new PdfDictionary();
		if (filespecnode.getAttribute("file") != null) {
			filespecdict.put("F", new PdfString(filespecnode.getString("file")));
		}
		PdfDictionary embeddedfiledict = new PdfDictionary();
		// The PDF standard requires streams to be indirect objects, so the stream goes in by
		// reference.
		embeddedfiledict.putReference("F", filedata);
		filespecdict.put("EF", embeddedfiledict);
		
		// Write the filespec dictionary in the annotation dictionary
		ann_dict.put("FS", filespecdict);
		
	}
	
	/**
	 * The CompressedStream argument is not read.
	 */
	public void loadFrom(CompressedStream ce) throws PDFException {

		embedFileContents();
	}
	
	@Override
	protected void parseDictionary(PdfDictionary dict,
			ResourceContext resource_context, PageResources page_res,
			Destinations destinations, float render_scale) throws PDFException {
		String contents = dict.getResolvedIgnoreCase("Contents") != null ? ((PdfString) dict.getResolvedIgnoreCase("Contents")).getText() : null;
		// Defaults to Paperclip when the Name entry is missing; both casts throw if the entry has
		// another object type.
		String name = dict.getResolvedIgnoreCase("Name") != null ? ((PdfName) dict.getResolvedIgnoreCase("Name")).getName() : "Paperclip";
		
		PdfDictionary filespecdict = (PdfDictionary) dict.getResolvedIgnoreCase("FS");
		if (filespecdict != null) {
			// Read the filename
			PdfString filename = (PdfString) filespecdict.getResolvedIgnoreCase("F");
			if (filename != null)
				filename.getText();
			
			// Read the embedded file spec dictionary
			PdfDictionary embeddeddict = (PdfDictionary) filespecdict.getResolvedIgnoreCase("EF");
			if (embeddeddict != null) {
				// Get the embedded data stream
				PDFStream filedata = (PDFStream) embeddeddict.getResolvedIgnoreCase("F");
			}
		}

		// Storing the name before updateIcon makes the drawn icon follow the file: Name /Tag
		// selects tagIcon, and an unlisted name such as /Foo falls through to pushPinIcon.
		popupText = contents;
		iconName = name;
		updateIcon();
	}

	/**
	 * Runs the main constructor with width 0, so the icons and defaults are set, and keeps only
	 * the popup text.
	 */
	public FileAttachmentAnnotation(InputStream is, String fileName, String popupText) throws IOException {
		this(0);
		this.popupText = popupText;
	}
	
	public FileAttachmentAnnotation(byte[] data, String fileName, String popupText) throws IOException {
		this(0);
		this.popupText = popupText;
	}
	
	public FileAttachmentAnnotation(File file, String popupText) throws IOException {
		this(0);
		this.popupText = popupText;
	}
	
	@Override
	public byte[] getCheckSum() throws PDFException, IOException {
		return null;
	}

	@Override
	public byte[] getDeflatedContents() throws IOException, PDFException {
		return null;
	}

	@Override
	public Picture getDrawingPicture() {
		return null;
	}

	@Override
	public String getFileName() {
		return "";
	}

	@Override
	public int getFileSize() throws IOException, PDFException {
		return 0;
	}

	@Override
	public String getIconName() {
		return iconName;
	}

	@Override
	public InputStream getInputStream() throws IOException, PDFException {
		return null;
	}

	@Override
	public String getPopupText() {
		return popupText;
	}

	/**
	 * Without a drawing picture the box is sized to the 24-pixel icon at the stored top-left
	 * corner: left 100 and top 200 give (100, 200, 124, 224).
	 */
	@Override
	public RectF getRectangle() {
		
		if (getDrawingPicture() != null)
			return new RectF(rectangle.left, rectangle.top, rectangle.left + rectangle.width(), rectangle.top + rectangle.height());
		else
			return new RectF(rectangle.left, rectangle.top, rectangle.left + 24, rectangle.top + 24);
	}

	@Override
	public String getSubtype() {
		return "FileAttachment";
	}

	@Override
	public boolean isPrintable() {
		return false;
	}


	@Override
	public void saveFile(File file) throws PDFException, IOException {
		
	}

	/**
	 * The base color is stored first, then the icon is selected again; the choice itself depends
	 * only on iconName.
	 */
	@Override
	public void setColor(int color) {
		super.setColor(color);
		updateIcon();
	}


	@Override
	public void setFileContents(byte[] fileContents) throws PDFException, IOException {
		embedFileContents();
	}

	@Override
	public void setFileContents(InputStream is) throws PDFException, IOException {
		embedFileContents();
	}

	@Override
	public void setFileContents(File file) throws PDFException, IOException {
		embedFileContents();		
	}

	@Override
	public void setFileName(String name) {
		
	}

	/**
	 * The in-memory name and icon change first; the dictionary is touched only if one exists, and
	 * a null name removes the Name entry.
	 */
	@Override
	public void setIconName(String iconName) {
		this.iconName = iconName;
		invalidate();
		
		updateIcon();

		if (dictionary != null) {
			if (iconName != null)
				dictionary.put("Name", new PdfName(iconName));
			else
				dictionary.removeIgnoreCase("Name");
		}
	}

	/**
	 * Same mirroring as setIconName, but for the Contents entry; a null text removes it.
	 */
	@Override
	public void setPopupText(String popupText) {
		this.popupText = popupText;
		
		if (dictionary != null) {
			if (popupText != null)
				dictionary.put("Contents", new PdfString(popupText));
			else
				dictionary.removeIgnoreCase("Contents");
		}
	}
	
	/**
	 * With no dictionary, returns a bare "fileattachment" node. Otherwise it copies the FS
	 * filename and the bytes of the embedded stream, deflated and hex-encoded.
	 */
	@Override
	protected DebugNode toProperties() throws PDFException {
		DebugNode node = new DebugNode("fileattachment");
		
		if (dictionary == null)
			return node;
		
		PdfDictionary filespecdict = (PdfDictionary) dictionary.getResolvedIgnoreCase("FS");
		if (filespecdict != null) {
			// Write the filename
			PdfString filename = (PdfString) filespecdict.getResolvedIgnoreCase("F");
			if (filename != null) 
				node.put("file", (Object) filename.getText());
			
			// Get the embedded file spec dictionary
			PdfDictionary embeddeddict = (PdfDictionary) filespecdict.getResolvedIgnoreCase("EF");
			if (embeddeddict != null) {
				// Get the embedded data stream
				PDFStream filedata = (PDFStream) embeddeddict.getResolvedIgnoreCase("F");

				if (filedata != null) {
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// close() finishes the deflater, so the byte array is only complete once it is
					// read after the close.
					DeflaterOutputStream dfos = new DeflaterOutputStream(baos);
					
					try {
						dfos.write(filedata.getData());
						dfos.flush();
						dfos.close();
						
						byte[] deflated = baos.toByteArray();

						String text = NumberParser.toHexString(deflated);
						
						if (text != null) {
							DebugNode datanode = new DebugNode("data");
							datanode.put("mode", (Object) "raw");
							datanode.put("encoding", (Object) "hex");
							datanode.put("filter", (Object) "FlateDecode");
							datanode.setText(text);
							// length counts bytes, and each byte takes two hex digits: 10 deflated
							// bytes give 20 characters and a length of 10.
							datanode.put("length", text.length() / 2);
							node.addChild(datanode);
						}

					} catch(Throwable t) {
						if (DebugFlags.isEnabled()) {
							System.out.println("Error in AnnotUtil.writeXFDF - error deflating file attachment");
						}
					}
				}
			}
		}
		
		return node;
	}

	@Override
	public void writeContents(OutputStream stream) throws IOException {
	}
	
	/**
	 * Releases the native pixel memory of the icon bitmaps once the object is collected.
	 */
	@Override
	public void finalize() {
		currentIcon.recycle();
		graphIcon.recycle();
		attachIcon.recycle();
		pushPinIcon.recycle();
		tagIcon.recycle();
	}

	/**
	 * Needs both a dictionary and a positive file size to embed; with a dictionary but size 0, FS
	 * is removed, and without a dictionary nothing happens. An IOException is rethrown as a
	 * PDFException carrying its message.
	 */
	private void embedFileContents() throws PDFException {
		try {
			if (dictionary != null && getFileSize() > 0) {
				PdfDictionary filespecdict = (PdfDictionary) dictionary.getResolvedIgnoreCase("FS");

				// A new file specification gets Type Filespec and F from getFileName; an existing
				// one keeps its own F and only has EF replaced.
				if (filespecdict == null) {
					filespecdict = new PdfDictionary();
					filespecdict.put("Type", new PdfName("Filespec"));
					PdfString fname = new PdfString(getFileName());
					filespecdict.put("F", fname);
				}
								
				PdfDictionary params = new PdfDictionary();
				params.put("Size", new PdfInteger(getFileSize()));
								
				byte[] checksum = getCheckSum();
				PdfString cs = new PdfString(checksum, 1);
				params.put("CheckSum", cs);

				PDFStream filedata = new PDFStream();
				filedata.put("Type", new PdfName("EmbeddedFile"));
				filedata.put("Params", params);
				filedata.put("Filter", new PdfName("FlateDecode"));
				// The raw bytes are already deflated, matching the FlateDecode filter declared
				// above.
				filedata.setRawData(getDeflatedContents());

				PdfDictionary embeddeddict = new PdfDictionary();
				embeddeddict.putReference("F", filedata);
				filespecdict.put("EF", embeddeddict);
				
				dictionary.putReference("FS", filespecdict);
			} else if (dictionary != null) {
				dictionary.removeIgnoreCase("FS");
			}
		} catch (IOException e) {
			throw new PDFException("Error attaching file to the document: " + e.getMessage());
		}
	}
	
	/**
	 * Builds a new vector on each call, so callers may change it freely; updateIcon matches Graph,
	 * Paperclip and Tag, and PushPin is reached through its fallback branch.
	 */
	public static Vector <String> getIconNames(){
		Vector <String> names = new Vector <String>();
		names.add("Graph");
		names.add("Paperclip");
		names.add("PushPin");
		names.add("Tag");
		return names;
	}

	/**
	 * Without a drawing picture the current icon is drawn at the canvas origin with an identity
	 * matrix. Only the alpha of the color is applied; its RGB part does not tint the icon.
	 */
	@Override
	public void draw(Canvas canvas, boolean forprinter) {
		if (getDrawingPicture() != null) {
			canvas.drawPicture(getDrawingPicture());
		} else {
			if (currentIcon == null)
				updateIcon();
			
			Matrix m = new Matrix();
			Paint p = new Paint();
			p.setAlpha(Color.alpha(getColor()));
			canvas.drawBitmap(currentIcon, m, p);
		}
		
	}
	
	/**
	 * Anything other than Graph, Paperclip or Tag selects the push-pin icon.
	 */
	public void updateIcon(){
		// Picks the icon bitmap that matches the icon name.
		if (NumberParser.equalsAsString(getIconName(), "Graph")){
			currentIcon = graphIcon;
		}else if (NumberParser.equalsAsString(getIconName(), "Paperclip")){
			currentIcon = attachIcon;
		}else if (NumberParser.equalsAsString(getIconName(), "Tag")){
			currentIcon = tagIcon;
		}else{
			currentIcon = pushPinIcon;
		}
	}
	
	@Override
	public void render(ContentWriter pdfWriter, PdfStrokeStyle strokeStyle) {
		//nothing 
	}
	
	@Override
	public String getDisplayName() {
		return "File Attachment";
	}

}
