/*
 * Supplies one shared instance each of the font cache and the pattern, function, color-space,
 * image and form factories, plus the optional-content manager. Each is created on first request
 * and the same object is returned afterwards. The second constructor lets several contexts share
 * one optional-content manager.
 */
package com.solvalio.android.pdfViewer.model;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.colorspace.ColorSpaceFactory;
import com.solvalio.android.pdfViewer.function.FunctionParams;
import com.solvalio.android.pdfViewer.fonts.FontCache;
import com.solvalio.android.pdfViewer.images.ImageFactory;
import com.solvalio.android.pdfViewer.pattern.PatternFactory;

public class ResourceContext {
	
    private FontCache fontCache;
    private PatternFactory patternFactory;
    private FunctionParams functionParams;
    private ColorSpaceFactory colorSpaceFactory;
    private ImageFactory imageFactory;
    private FormFactory formFactory;
    
    private OptionalContentManager optionalContentManager;


	public FontCache getFonts() {
		if ( fontCache == null  )
			fontCache = new FontCache();
		return fontCache;
	}

	public PatternFactory getShadings() {
		if ( patternFactory == null )
			patternFactory = new PatternFactory();
		return patternFactory;
	}

	public FunctionParams getFunctions() {
		if ( functionParams == null )
			functionParams = new FunctionParams();
		return functionParams;
	}

	public ColorSpaceFactory getColorSpaces() {
		if ( colorSpaceFactory == null )
			colorSpaceFactory = new ColorSpaceFactory();
		return colorSpaceFactory;
	}

	public ImageFactory getImages() {
		if (imageFactory == null)
			imageFactory = new ImageFactory();
		return imageFactory;
	}
	
	public FormFactory getFormFactory() {
		if ( formFactory == null )
			formFactory = new FormFactory();
		return formFactory;
	}

	/**
	 * If the constructor was given null, a fresh manager is created here on first use.
	 */
	public OptionalContentManager getDrawState() {
		if (optionalContentManager == null)
			optionalContentManager =  new OptionalContentManager();
		
		return optionalContentManager;
	}

	public ResourceContext () throws PDFException {
		
	}
	
	public ResourceContext (OptionalContentManager optionalContentManager) {
		this.optionalContentManager  = optionalContentManager;
	}

}
