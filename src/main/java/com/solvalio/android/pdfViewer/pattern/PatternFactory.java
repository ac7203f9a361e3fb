package com.solvalio.android.pdfViewer.pattern;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.util.Hashtable;

public class PatternFactory
{
	protected static final String KEY_RESOURCES = "Resources";
	protected static final String KEY_Y_STEP = "YStep";
	protected static final String KEY_X_STEP = "XStep";
	protected static final String KEY_MATRIX = "Matrix";
	protected static final String KEY_BBOX = "BBox";
	protected static final String KEY_PAINT_TYPE = "PaintType";
	protected static final int PAINT_TYPE_UNCOLORED = 2;
	protected static final int PAINT_TYPE_COLORED = 1;
	protected static final String KEY_PATTERN_TYPE = "PatternType";
	protected static final String KEY_TILING_TYPE = "TilingType";
	protected static final int TILING_TYPE_NO_DISTORTION = 2;
	protected static final int PATTERN_TYPE_TILING = 1;
	protected static final int PATTERN_TYPE_SHADING = 2;
	private Hashtable cache = new Hashtable();

	/**
	 * Create a painter to represent this PDF pattern
	 * 
	 * @param pattern the pattern to represent
	 * @param resources any resources
	 * @param parent the parent page resources
	 * @return the pattern painter
	 * @throws PDFException if any required parts are missing
	 */
	private PatternPainter createPattern(PdfDictionary pattern, ResourceContext resources, PageResources parent)
			throws PDFException
	{
		// Dispatches on PatternType: 1 is tiling, 2 is shading, any other value throws.
		int patternType = NumberParser.toInt(pattern.getResolvedIgnoreCase(KEY_PATTERN_TYPE));
		switch (patternType)
		{
		case PATTERN_TYPE_TILING:
			// the pattern dictionary should be a stream for tiling pattern
			if (pattern instanceof PDFStream)
				return new TilingPattern((PDFStream)pattern, parent);
			else
				throw new PDFException("Invalid pattern object.");
		case PATTERN_TYPE_SHADING:
			return ShadingFactory.createShading(pattern, resources, parent);
		default:
			throw new PDFException("Unknown pattern type: " + patternType);
		}
	}

	/**
	 * Get a painter for a PDF pattern, cached per pattern dictionary
	 * 
	 * @param pattern the pattern dictionary
	 * @param resources the pattern resource dictionary
	 * @param parent the parent pattern resources
	 * @return the pattern painter
	 * @throws PDFException if the pattern is invalid
	 */
	public PatternPainter getPattern(PdfDictionary pattern, ResourceContext resources, PageResources parent)
			throws PDFException
	{
		PatternPainter p = (PatternPainter)cache.get(pattern);
		if (p != null)
			return p;

		p = createPattern(pattern, resources, parent);
		// A null painter is not cached and is created again on the next call.
		if (p != null)
			cache.put(pattern, p);
		return p;
	}

}
