package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Base64;
import android.util.Log;

import com.solvalio.android.common.PaintFactory;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.WidgetPushButton;
import com.solvalio.android.pdf.annotations.support.ObjectHolder;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.TransformResult;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.model.FormXObject;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Push button widget whose appearance is built from the image file at imagePath. With no path,
 * render drops the AP entry instead.
 */
public class PushButtonWidget2 extends ButtonAnnotation implements WidgetPushButton  {

	
	// path of the image shown on the button
	private String imagePath;
	
	
	/**
	 * Draw the specified form field button.
	 * 
	 * @param g
	 */
	@Override
	public void draw (Canvas g, boolean bTransformed) {
    	// Only a FormXObject appearance is drawn, scaled into the annotation rectangle. Otherwise,
    	// with field highlighting on and an image present, only a highlight fill is painted.
    	if (drawingAppearance != null && drawingAppearance.getTertiary() instanceof FormXObject) {
    		try {
    			((FormXObject)drawingAppearance.getTertiary()).renderScaled(g, getRectangle());
    		} catch (PDFException e) {
    			// A rendering failure is reported and leaves the canvas as drawn so far.
    			ErrorDialogHelper.showError (e);
    		}
    	} else if (PDFRenderHints.isHighlightFields() && hasImage()) {
    		g.drawRect(0, 0, width(), height(), HIGHLIGHT_PAINT);
    		if (isHighlighted()) {
    			// The border is painted after the fill so it stays visible on top of it.
    			g.drawRect(0, 0, width(), height(), BORDER_PAINT);
    		}
    	}
	}
	


	@Override
	public void drawAppearance(ObjectHolder objectHolder) {
		drawingAppearance = objectHolder;
	}
	
	
	
	@Override
	protected void render(ContentWriter cWriter, PdfStrokeStyle style) throws PDFException {
		// With an image, a new normal appearance stream the size of the rectangle replaces AP, and
		// drawingAppearance is rebuilt from it. Without one, AP is removed and drawingAppearance
		// cleared, so draw falls back to the highlight branch.
		if (imagePath != null) {
			// build the image appearance
			PdfStrokeStyle s = new PdfStrokeStyle(((BaseFormField)getField()).getForm().getResources(), null,
					new RectF(0, 0, getRectangle().width(), getRectangle().height()));
			ContentWriter apWriter = s.getWriter();
			setImageAppearance(apWriter, s);

			
			// add the appearance to the annotation dict
			PdfDictionary apStream = new PdfDictionary();
			getDictionary().put("AP", apStream);
			apStream.putReference("N", apWriter);
			drawingAppearance = AnnotationUtils.buildAppearance(apStream, new ResourceContext(), pageResources, getRectangle());
		} else {
			getDictionary().removeIgnoreCase("AP");
			drawingAppearance = null;
		}
	}

	public PushButtonWidget2(float version, BaseFormField field) {
		super(version, field);
	}
	
	
	
	// set the button image. 
	private void setImageAppearance(ContentWriter cWriter, PdfStrokeStyle style) throws PDFException {
		// set the bounding box and the rotation matrix of the image appearance
		TransformResult trans = NumberParser.buildRectTransform(getRotationAngle(), getRectangle());
		PdfArray bbox = new PdfArray();
		bbox.add(new PdfNumber(0.0));
		bbox.add(new PdfNumber(0.0));
		// Absolute values are needed because the rotated size from the transform can have negative
		// components.
		bbox.add(new PdfNumber(Math.abs(trans.size.x)));
		bbox.add(new PdfNumber(Math.abs(trans.size.y)));
		cWriter.put("BBox", bbox);
		// Matrix is written only for a nonzero rotation; unrotated appearances rely on BBox alone.
		if (getRotationAngle() != 0) {
			PdfArray xf = new PdfArray();
			PaintFactory.matrixToArray(xf, trans.matrix);
			cWriter.put("Matrix", xf);
		}
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads only the image dimensions; no bitmap is decoded here.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			float aspect = ((float)options.outWidth)/options.outHeight;	
			int iW = 0;
			int iH = 0;
			// Fits the image inside width x height and keeps its aspect ratio. For a 200x100 image
			// (aspect 2) on a 100x80 button this gives 100x50. For a 100x200 image (aspect 0.5) it
			// gives 40x80.
			if (aspect > 1) {
				iW = (int) width();
				iH = (int) (width()/aspect);
				if (iH > height()) {
					iH = (int) height();
					iW = (int) (height() * aspect);
				}
			} else {
				iW = (int) (height() * aspect);
				iH = (int) height();
				if (iW > width()) {
					iW = (int) width();
					iH = (int) (width()/aspect);
				}
			}
			style.drawImage(imagePath, null, cWriter, iW, iH);
		}catch (Exception e) {
			Log.e("Exception setting image", Log.getStackTraceString(e));
		}
			
	}

	
	/**
	 * Get the icon scaling mode of the button from its icon fit dictionary.
	 * @return
	 */
	private int getButtonMode() {
		// Returns 0 when IF/SW is N and 1 when IF/S is A. S is read only when SW is not N. A
		// missing MK or IF, or a read error, gives 2.
		int mode = 2;
		try {
			PdfDictionary mk = (PdfDictionary) getDictionary().getResolvedIgnoreCase("MK");
			if (mk != null) {
				PdfDictionary iconFit = (PdfDictionary)mk.getResolvedIgnoreCase("IF");
				if (iconFit != null) {
					PdfName sw = (PdfName)iconFit.getResolvedIgnoreCase("SW");
					boolean neverScale = ((sw != null) && sw.getName().equals("N"));
					if (!neverScale) {
						PdfName s = (PdfName)iconFit.getResolvedIgnoreCase("S");
						if (s != null && s.getName().equals("A"))
							return 1;
					} else {
						mode = 0;
					}
				}
			}
		} catch (PDFException e) {
		}
		return mode;
	}
	
	@Override
	public void fieldValueChanged() throws PDFException {
		super.fieldValueChanged();
		fireDocumentChanged();
	}
	
	
	/**
	 * Add image to the button.
	 * 
	 * @param _imagePath: Path of image to add to the button.
	 * @throws PDFException
	 */
	public void setImagePath(String _imagePath) throws PDFException {
		// The path is not checked here; an unreadable file shows up only when render draws it.
		imagePath = _imagePath;
		
		// mark as modified
		fieldValueChanged();
	}
	
	
	/**
	 * Shows a base64-encoded image on the button. The image is written to a temporary file, which
	 * render draws from like any image path.
	 * 
	 * @param data the encoded image, as an image field's value holds it
	 * @throws PDFException when the data cannot be decoded or stored
	 */
	public void setImageData(String data) throws PDFException {
		try {
			File file = File.createTempFile("button", ".img");
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(Base64.decode(data, Base64.DEFAULT));
			} finally {
				out.close();
			}
			setImagePath(file.getPath());
		} catch (IOException | IllegalArgumentException e) {
			throw new PDFException("Cannot store the button image: " + e.getMessage(), e);
		}
	}

	/**
	 * Check with the button has an image
	 * @return
	 */
	@Override
	protected boolean hasImage() {
		// An image counts only when isNotEmpty accepts the path and the superclass also reports
		// one.
		if (!ErrorDialogHelper.isEmpty(imagePath))
			return super.hasImage();
		return false;
	}


	public boolean needsAppearance() {
		// True when isNotEmpty rejects imagePath, or once an appearance has been built.
		return ErrorDialogHelper.isEmpty(imagePath) || drawingAppearance!= null;
	}

}
