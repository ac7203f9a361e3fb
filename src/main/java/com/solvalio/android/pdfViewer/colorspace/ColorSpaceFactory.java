/*
 * Builds ColorSpace objects from PDF color space descriptions, given either as a bare name or as
 * an array whose first element names the family. getColorSpace sends names to
 * resolveNamedColorSpace, which handles the device families and Pattern directly and otherwise
 * looks the name up in the page resources and recurses. Arrays go through a per-factory cache and,
 * on a miss, to createColorSpace. That method reads each family's parameters and recurses through
 * getColorSpace for nested spaces: Separation and DeviceN alternates, Indexed bases, Pattern bases
 * and ICC alternates. Indexed palettes are precomputed into an ARGB table by buildIndexedLookup.
 */
package com.solvalio.android.pdfViewer.colorspace;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.function.FunctionBase;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.util.Hashtable;

public class ColorSpaceFactory {

	private static final String ALTERNATE_KEY = "Alternate";
	private static final String WHITE_POINT_KEY = "whitepoint";
	private static final String BLACK_POINT_KEY = "blackpoint";
	private static final String RANGE_KEY = "range";
	private static final String GAMMA_KEY = "gamma";
	private static final String MATRIX_KEY = "matrix";

	private static final String CAL_GRAY = "CalGray";
	private static final String CAL_RGB = "CalRGB";
	private static final String CAL_CMYK = "CalCMYK";
	private static final String LAB = "Lab";
	private static final String DEVICE_RGB = "DeviceRGB";
	private static final String RGB_SHORT = "RGB";
	private static final String DEVICE_GRAY = "DeviceGray";
	private static final String GRAY_SHORT = "G";
	private static final String SEPARATION = "Separation";
	private static final String DEVICE_N = "DeviceN";
	private static final String DEVICE_CMYK = "DeviceCMYK";
	private static final String CMYK_SHORT = "CMYK";
	private static final String ICC_BASED = "ICCBased";
	private static final String INDEXED = "Indexed";
	private static final String INDEXED_SHORT = "I";
	private static final String PATTERN = "Pattern";

	/**
	 * Maps each color space array object to the ColorSpace built from it. Only array descriptions
	 * are cached, and entries live as long as this factory.
	 */
	private Hashtable colorSpaceCache;

	public ColorSpaceFactory() {
		colorSpaceCache = new Hashtable();
	}

	private ColorSpace createColorSpace(PdfArray colorSpaceCMap,
			PageResources resources, ResourceContext context)
			throws PDFException {
		// Element 0 must be a name, and the family it names decides how the remaining elements are
		// read.
		String name = ((PdfName) colorSpaceCMap.getObject(0)).getName();

		if (NumberParser.equalsName(name, CAL_GRAY)) {
			// Element 1 must be the parameter dictionary. Missing points and gamma are passed on
			// as null and defaulted by the constructor.
			PdfDictionary calGray = (PdfDictionary) colorSpaceCMap.getObject(1);

			PdfArray whiteObj = (PdfArray) calGray
					.getResolvedIgnoreCase(WHITE_POINT_KEY);
			PdfArray blackPoint = (PdfArray) calGray
					.getResolvedIgnoreCase(BLACK_POINT_KEY);
			PdfObject gamma = calGray.getResolvedIgnoreCase(GAMMA_KEY);

			return new CalGrayColorSpace(whiteObj, blackPoint, gamma);

		} else if (NumberParser.equalsName(name, CAL_RGB)) {
			PdfDictionary calRgb = (PdfDictionary) colorSpaceCMap.getObject(1);

			PdfArray whiteObj = (PdfArray) calRgb
					.getResolvedIgnoreCase(WHITE_POINT_KEY);
			PdfArray blackPoint = (PdfArray) calRgb
					.getResolvedIgnoreCase(BLACK_POINT_KEY);
			// Here Gamma must be an array of three numbers, unlike the single number CalGray
			// takes.
			PdfArray gamma = (PdfArray) calRgb.getResolvedIgnoreCase(GAMMA_KEY);
			PdfArray matrix = (PdfArray) calRgb
					.getResolvedIgnoreCase(MATRIX_KEY);

			return new CalRgbColorSpace(whiteObj, blackPoint, gamma, matrix);

		} else if (NumberParser.equalsName(name, LAB)) {
			PdfDictionary lab = (PdfDictionary) colorSpaceCMap.getObject(1);

			PdfArray whiteObj = (PdfArray) lab
					.getResolvedIgnoreCase(WHITE_POINT_KEY);
			// WhitePoint is the only required Lab entry. BlackPoint and Range stay null when
			// absent.
			if (whiteObj == null) {
				throw new PDFException("Missing white point in Lab color space.");
			}
			
			float[] whitePoint = NumberParser.toFloatArray(whiteObj);

			PdfArray blackObj = (PdfArray) lab
					.getResolvedIgnoreCase(BLACK_POINT_KEY);
			float[] blackPoint = null;
			if (blackObj != null) {
				blackPoint = NumberParser.toFloatArray(blackObj);
			}

			PdfArray rangeObj = (PdfArray) lab
					.getResolvedIgnoreCase(RANGE_KEY);
			float[] rangeA = null, rangeB = null;
			// Range must hold four numbers: the first pair becomes rangeA and the second pair
			// rangeB.
			if (rangeObj != null) {
				rangeA = new float[] {
						NumberParser.toFloat(rangeObj.getObject(0)),
						NumberParser.toFloat(rangeObj.getObject(1)) };
				rangeB = new float[] {
						NumberParser.toFloat(rangeObj.getObject(2)),
						NumberParser.toFloat(rangeObj.getObject(3)) };
			}

			return new LabColorSpace(whitePoint, blackPoint, rangeA, rangeB);

		} else if (NumberParser.equalsName(name, CAL_CMYK)) {
			// CalCMYK is recognized but rejected with an exception.
			throw new PDFException("Unsupported color space: " + name);

		} else if (NumberParser.equalsName(name, PATTERN)) {
			// Use the underlying color space if one is given, otherwise RGB
			ColorSpace pattern = null;
			// With a second element, as in [/Pattern /DeviceRGB], that element is resolved as the
			// base space. A one-element array gets RGB.
			if (colorSpaceCMap.size() > 1) {
				PdfObject patternBaseSpaceObj = colorSpaceCMap.getObject(1);
				pattern = getColorSpace(patternBaseSpaceObj, resources, context);

			} else {
				pattern = RgbColorSpace.getInstance();
			}

			return new PatternColorSpace(pattern);

		} else if (NumberParser.equalsName(name, SEPARATION)) {
			// Separation arrays have the layout [name, colorant, alternate, tintTransform]. The
			// colorant must be a name, and element 3 is turned into a function through the
			// context.
			PdfName colorantNameObj = (PdfName) colorSpaceCMap.getObject(1);
			String colorantName = colorantNameObj.getName();
			PdfObject alternateColorSpaceObj = colorSpaceCMap.getObject(2);
			ColorSpace alternate = getColorSpace(alternateColorSpaceObj,
					resources, context);

			FunctionBase func = context.getFunctions()
					.createFunction(colorSpaceCMap.getObject(3));

			return new SeparationColorSpace(colorantName, alternate, func);

		} else if (NumberParser.equalsName(name, DEVICE_N)) {
			// DeviceN uses the same layout, except that element 1 is an array of colorant names,
			// passed along unchanged.
			PdfArray namesArray = (PdfArray) colorSpaceCMap.getObject(1);
			PdfObject alternateColorSpaceObj = colorSpaceCMap.getObject(2);
			ColorSpace alternate = getColorSpace(alternateColorSpaceObj,
					resources, context);

			FunctionBase func = context.getFunctions()
					.createFunction(colorSpaceCMap.getObject(3));

			return new DeviceNColorSpace(namesArray, alternate, func);

		} else if (NumberParser.equalsName(name, INDEXED) || NumberParser.equalsName(name, INDEXED_SHORT)) {
			// Indexed arrays have the layout [name, base, hival, lookup]. The base is resolved
			// first because its component count sizes the table.
			PdfObject baseObj = colorSpaceCMap.getObject(1);
			ColorSpace base = getColorSpace(baseObj, resources, context);

			int hiVal = NumberParser.toInt(colorSpaceCMap.getObject(2));

			PdfObject lookupObj = colorSpaceCMap.getObject(3);
			int[] lookup = buildIndexedLookup(base, lookupObj, hiVal);

			return new IndexedColorSpace(lookup);
		} else if (NumberParser.equalsName(name, ICC_BASED)) {
			// Element 1 must be the ICC profile stream, and its N entry gives the component count.
			PDFStream stream = (PDFStream) colorSpaceCMap.getObject(1);
			int components = NumberParser.toInt(stream
					.getResolvedIgnoreCase("n"));

			// See if we have an alternate
			PdfObject alternate = stream.getResolvedIgnoreCase(ALTERNATE_KEY);

			// Without an Alternate, N = 1, 3 or 4 selects the gray, RGB or CMYK singleton, and any
			// other N is rejected. The profile data itself is not read.
			if (alternate == null) {
				if (components == 1) {
					return GrayColorSpace.getInstance();
				} else if (components == 3) {
					return RgbColorSpace.getInstance();
				} else if (components == 4) {
					return CmykColorSpace.getInstance();
				} else {
					throw new PDFException("Invalid ICC based color space.");
				}
			} else {
				// We found an alternate to use.
				return getColorSpace(alternate, resources, context);
			}

		} else if (NumberParser.equalsName(name, DEVICE_RGB) || NumberParser.equalsName(name, RGB_SHORT)) {
			// Device families in array form, such as [/DeviceRGB], map to the same singletons as
			// the bare names.
			return RgbColorSpace.getInstance();

		} else if (NumberParser.equalsName(name, DEVICE_GRAY) || NumberParser.equalsName(name, GRAY_SHORT)) {
			return GrayColorSpace.getInstance();

		} else if (NumberParser.equalsName(name, DEVICE_CMYK) || NumberParser.equalsName(name, CMYK_SHORT)) {
			return CmykColorSpace.getInstance();
		} else {
			throw new PDFException("Unsupported color space: " + name);
		}

	}

	public ColorSpace getColorSpace(PdfObject colorSpaceObj,
			PageResources resources, ResourceContext context)
			throws PDFException {
		// Any other object type, including null, falls through to the exception at the end.
		if (colorSpaceObj instanceof PdfName) {

			String name = ((PdfName) colorSpaceObj).getName();
			return resolveNamedColorSpace(name, resources, context);

		} else if (colorSpaceObj instanceof PdfArray) {
			// See if the colorspace is cached?
			ColorSpace colorSpace = (ColorSpace) colorSpaceCache
					.get(colorSpaceObj);

			// A hit returns the previously built instance, so repeated uses of the same array
			// share one ColorSpace, including any table it builds lazily.
			if (colorSpace != null) {
				return colorSpace;
			} else {
				colorSpace = createColorSpace((PdfArray) colorSpaceObj,
						resources, context);
				// createColorSpace either returns an object or throws. A failed build therefore
				// leaves nothing in the cache and is attempted again on the next request.
				if (colorSpace != null) {
					colorSpaceCache.put(colorSpaceObj, colorSpace);
				}

				return colorSpace;
			}
		}

		throw new PDFException("Unsupported Color Space.");
	}

	private ColorSpace resolveNamedColorSpace(String name,
			PageResources resources, ResourceContext context)
			throws PDFException {
		// Device names and Pattern are handled without touching resources. A bare Pattern has no
		// base, so it reports one component and gives black from toRgb(float[]).
		if (NumberParser.equalsName(name, DEVICE_RGB) || NumberParser.equalsName(name, RGB_SHORT)) {
			return RgbColorSpace.getInstance();
		} else if (NumberParser.equalsName(name, DEVICE_GRAY) || NumberParser.equalsName(name, GRAY_SHORT)) {
			return GrayColorSpace.getInstance();
		} else if (NumberParser.equalsName(name, DEVICE_CMYK) || NumberParser.equalsName(name, CMYK_SHORT)) {
			return CmykColorSpace.getInstance();
		} else if (NumberParser.equalsName(name, PATTERN)) {
			return new PatternColorSpace(null);
		}

		// Otherwise, atttempt to resolve a named colorspace
		if (resources == null) {
			// Any other name must be defined in the page resources, so without resources it cannot
			// be resolved.
			throw new PDFException("Missing color space: " + name);
		}
		PdfObject colorSpaceObj = resources.findResourceValue(name);
		if (colorSpaceObj == null) {
			throw new PDFException("Missing color space: " + name);
		}

		// The resource value may itself be a name or an array, so resolution recurses. An array
		// found here is cached under that array object.
		return getColorSpace(colorSpaceObj, resources, context);
	}

	/**
	 * Returns len numbers. A null array yields len copies of defaultVal, so parseDoubleArray(null,
	 * 3, 1) gives {1, 1, 1}. A non-null array must hold at least len entries, and extra entries
	 * are ignored.
	 */
	public static double[] parseDoubleArray(PdfArray array, int len,
			double defaultVal) throws PDFException {
		double[] values = new double[len];
		for (int i = 0; i < len; i++) {
			if (array == null) {
				values[i] = defaultVal;
			} else {
				values[i] = NumberParser.toDouble(array.getObject(i));
			}
		}

		return values;
	}

	/**
	 * Converts every palette entry from 0 to hival to ARGB ahead of time, so IndexedColorSpace
	 * only needs the finished table. Each entry takes getComponentCount() bytes, which are read as
	 * 0..255 values and passed to the base space's toRgb(int[]).
	 */
	private static int[] buildIndexedLookup(ColorSpace baseSpace,
			PdfObject lookupObj, int hival) throws PDFException {
		byte[] lookupData = null;

		if (hival < 0) {
			throw new PDFException("Invalid lookup table in indexed color space.");
		}
		// Computed in long so a large hival cannot overflow. For example, an RGB base with hival
		// 255 needs 3 × 256 = 768 bytes.
		long needed = (long) baseSpace.getComponentCount() * ((long) hival + 1);

		if (lookupObj instanceof PDFStream) {
			PDFStream lookupTable = (PDFStream) lookupObj;
			lookupData = lookupTable.getDecodedData();
			// The decoded stream must hold at least the needed number of bytes. Extra bytes are
			// ignored.
			if (lookupData == null || lookupData.length < needed) {
				throw new PDFException("Invalid lookup table in indexed color space.");
			}

		} else if (lookupObj instanceof PdfString) {
			// Lookup table given as a string: copy its bytes
			PdfString cb = (PdfString) lookupObj;
			byte[] bytes = cb.getBytes();
			if (bytes == null || bytes.length < needed) {
				throw new PDFException("Invalid lookup table in indexed color space.");
			}
			// Only the needed prefix of the string is copied. The int cast cannot overflow,
			// because bytes.length has already been checked to be at least needed.
			lookupData = new byte[(int) needed];
			for (int i = 0; i < needed; i++) {
				lookupData[i] = bytes[i];
			}
		} else {
			throw new PDFException("Invalid lookup table in indexed color space.");
		}

		int[] lookup = new int[hival + 1];
		int[] colorComponents = new int[baseSpace.getComponentCount()];

		for (int i = 0; i <= hival; i++) {
			for (int j = 0; j < baseSpace.getComponentCount(); j++) {
				// Entry i starts at byte i × componentCount. The & 0xFF turns Java's signed bytes
				// into 0..255, so byte -1 becomes 255.
				colorComponents[j] = lookupData[baseSpace.getComponentCount()
						* i + j] & 0xFF;
			}
			lookup[i] = baseSpace.toRgb(colorComponents);
		}

		return lookup;
	}
}
