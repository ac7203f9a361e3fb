/*
 * Converts annotation data between PDF objects, Android graphics types and DebugNode trees. Color
 * helpers turn 1-, 3- or 4-component PDF color arrays into ARGB ints, and turn ints or "#RRGGBB"
 * text back into RGB arrays. Border helpers build border-style dictionaries from attribute values
 * or a Paint, and createPaint turns such a dictionary back into a stroke Paint. buildAppearance
 * turns an appearance dictionary into form objects kept in an ObjectHolder. The remaining helpers
 * parse flag, point, number and dash text and write ink data, ink lists, colors and text children;
 * every method is static and the only shared state is DECIMAL_FORMAT.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.common.PaintFactory;
import com.solvalio.android.graphics.DashPathEffect2;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.support.ObjectHolder;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.output.ChunkedBuffer;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.colorspace.CmykColorSpace;
import com.solvalio.android.pdfViewer.model.FormXObject;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

public class AnnotationUtils {
	public final static String APPEARANCE_KEY = "AP";
	public final static String FLAGS_KEY = "F";
	public final static String STYLE_KEY = "S";
	public final static String ROLLOVER_KEY = "R";
	public final static String BORDER_COLOR_KEY = "BC";
	public final static String BACKGROUND_KEY = "BG";
	public final static String BORDER_WIDTH_KEY = "W";
	public final static String OPACITY_KEY = "CA";

	/**
	 * Picks the color model by array size: one value is gray, three are RGB and four are CMYK. A
	 * null array or any other size throws InvalidColorException. Gray 0.5 becomes (int)(127.5) =
	 * 127 in each channel.
	 */
	static int toColor(PdfArray type) throws PDFException {
		if (type != null) {
			if (type.size() == 1) {
				float gray = NumberParser.toFloat(type.getObject(0));
				int grayInt = (int) (gray * 255f);
				return Color.argb(255, grayInt, grayInt, grayInt);
			} else if (type.size() == 3) {
				int red = (int) (NumberParser.clamp(type.getObject(0), 0, 1) * 255f);
				int green = (int) (NumberParser.clamp(type.getObject(1), 0, 1) * 255f);
				int blue = (int) (NumberParser.clamp(type.getObject(2), 0, 1) * 255f);

				return Color.argb(255, red, green, blue);
			} else if (type.size() == 4) {
				// Each CMYK component is clamped to 0..1 before the shared CmykColorSpace instance
				// converts it to RGB.
				CmykColorSpace space = CmykColorSpace.getInstance();
				return space.toRgb(new float[] { NumberParser.clamp(type.getObject(0), 0, 1),
						NumberParser.clamp(type.getObject(1), 0, 1), NumberParser.clamp(type.getObject(2), 0, 1),
						NumberParser.clamp(type.getObject(3), 0, 1) });
			}
		}

		throw new InvalidColorException();
	}

	/**
	 * Alpha is dropped and each channel is divided by 255, so 0xFF8000 gives [1.0, about 0.502,
	 * 0.0].
	 */
	static PdfArray colorToArray(int col) {
		PdfArray arr = new PdfArray();
		arr.add(new PdfNumber(Color.red(col) / 255f));
		arr.add(new PdfNumber(Color.green(col) / 255f));
		arr.add(new PdfNumber(Color.blue(col) / 255f));
		return arr;
	}

	@SuppressWarnings("unchecked")
	public static ObjectHolder buildAppearance(PdfDictionary apDict, ResourceContext context, PageResources res, RectF r)
			throws PDFException {
		// possible values for N: stream, map of (streams + states)
		Object normal = apDict.getResolvedIgnoreCase("N");
		Object rollover = apDict.getResolvedIgnoreCase(ROLLOVER_KEY);
		Object down = apDict.getResolvedIgnoreCase("D");

		if (normal instanceof PDFStream) {
			FormXObject norm = context.getFormFactory().createForm((PDFStream) normal, context, res, r);
			ObjectHolder normalAp = new ObjectHolder(norm);
			PDFStream roll = (PDFStream) rollover;
			if (roll != null) {
				normalAp.setSecondary(context.getFormFactory().createForm(roll, context, res, r));
			}

			PDFStream dow = (PDFStream) down;
			if (dow != null) {
				normalAp.setPrimary(context.getFormFactory().createForm(dow, context, res, r));
			}

			return normalAp;
		} else if (normal instanceof PdfDictionary) {
			Hashtable primary = new Hashtable();
			Hashtable secondary = new Hashtable();
			Hashtable picture = new Hashtable();

			PdfDictionary roll = (PdfDictionary) rollover;
			PdfDictionary dow = (PdfDictionary) down;

			PdfDictionary nd = (PdfDictionary) normal;
			// Only state names found in N are visited, and each name is looked up in R and D as
			// well, so R or D states missing from N are never built.
			for (Enumeration<String> e = nd.getKeys(); e.hasMoreElements();) {
				String state = e.nextElement();
				Object st = nd.getResolvedIgnoreCase(state);
				if (st instanceof PDFStream) {
					PDFStream str = (PDFStream) st;
					primary.put(state, context.getFormFactory().createForm(str, context, res, r));
				}

				if (roll != null) {
					st = roll.getResolvedIgnoreCase(state);
					if (st instanceof PDFStream) {
						PDFStream str = (PDFStream) st;
						secondary.put(state, context.getFormFactory().createForm(str, context, res, r));
					}
				}

				if (dow != null) {
					st = dow.getResolvedIgnoreCase(state);
					if (st instanceof PDFStream) {
						PDFStream str = (PDFStream) st;
						picture.put(state, context.getFormFactory().createForm(str, context, res, r));
					}
				}
			}
			// The normal table is used even when it is empty. The rollover and down tables are
			// attached only if they received at least one form.
			ObjectHolder holder = new ObjectHolder(primary);
			if (!secondary.isEmpty()) {
				holder.setSecondary(secondary);
			}
			if (!picture.isEmpty()) {
				holder.setPrimary(picture);
			}

			return holder;
		}
		return null;
	}

	/**
	 * Collects the annotation flags and builds an XML attribute string
	 * representing them
	 */
	static String flagsToString(BaseAnnotation a) {
		// Flags are joined in the fixed order print, nozoom, norotate, so a printable,
		// non-rotating annotation gives "print,norotate". No flags gives an empty string.
		String s = "";
		if (a.isPrintable()) {
			s = NumberParser.isEmpty((Object) s) ? "print" : s + ",print";
		}

		if (a.isNoZoom()) {
			s = NumberParser.isEmpty((Object) s) ? "nozoom" : s + ",nozoom";
		}

		if (a.isNoRotate()) {
			s = NumberParser.isEmpty((Object) s) ? "norotate" : s + ",norotate";
		}

		return s;
	}

	/**
	 * Only text starting with "#" is parsed as hex; anything else, including null, yields black.
	 * Just the RGB bytes are kept, so "#FF0000" gives [1.0, 0.0, 0.0]. A non-hex tail makes
	 * parseInt throw NumberFormatException.
	 */
	static PdfArray parseColorArray(String col) {
		int color = Color.BLACK;
		if (col != null && col.startsWith("#")) {
			color = Integer.parseInt(col.substring(1), 16);
		}

		PdfArray arr = new PdfArray();
		arr.add(new PdfNumber(Color.red(color) / 255.0));
		arr.add(new PdfNumber(Color.green(color) / 255.0));
		arr.add(new PdfNumber(Color.blue(color) / 255.0));

		return arr;
	}

	/**
	 * Takes a comma- or space-separated list of numbers and returns them as a
	 * PdfArray
	 */
	static PdfArray parseNumberList(String coords) {
		PdfArray arr = new PdfArray();

		if (coords != null) {
			// Both commas and spaces are delimiters, and StringTokenizer skips empty tokens, so
			// "1, 2 3" yields three numbers.
			StringTokenizer st = new StringTokenizer(coords, ", ");
			while (st.hasMoreElements()) {
				arr.add(new PdfNumber(NumberParser.toDouble(st.nextElement())));
			}
		}

		return arr;
	}

	/**
	 * Take a comma- or semicolon-separated set of dash mask lengths and convert
	 * them to a PdfArray
	 */
	static PdfArray parseDashArray(String dashes) {
		// Splits on commas and semicolons, so "3;2" gives [3, 2]. A null string makes the
		// StringTokenizer constructor throw.
		StringTokenizer st = new StringTokenizer(dashes, ",;");
		PdfArray arr = new PdfArray();
		while (st.hasMoreElements()) {
			arr.add(new PdfNumber(NumberParser.toDouble(st.nextToken())));
		}

		return arr;
	}

	/**
	 * Writes the Paint's stroke width as W. Style is D with the effect's intervals when the path
	 * effect is a DashPathEffect2, and S otherwise.
	 */
	static PdfDictionary borderFromPaint(Paint p) {
		PdfDictionary dict = new PdfDictionary();
		dict.put("Subtype", new PdfName("Border"));
		dict.put("W", new PdfNumber(p.getStrokeWidth()));

		if (p.getPathEffect() instanceof DashPathEffect2) {
			DashPathEffect2 pe = (DashPathEffect2) p.getPathEffect();
			dict.put("S", new PdfName("D"));

			PdfArray intervals = new PdfArray();
			for (int i = 0; i < pe.getIntervals().length; i++) {
				intervals.add(new PdfNumber(pe.getIntervals()[i]));
			}
			dict.put("D", intervals);
		} else {
			dict.put("S", new PdfName("S"));
		}

		return dict;
	}

	/**
	 * Dash text is split on commas only and each entry is parsed as an integer. Entries that fail
	 * to parse are skipped, so "3,x,2" gives [3, 2], and so does " 2" with a space. D is added
	 * only when a style dictionary exists and dashes is a String.
	 */
	static PdfDictionary buildDashedBorder(Object style, Object width, Object dashes) {
		PdfDictionary bs = buildBorderStyle(style, width);
		if (bs != null && dashes != null && dashes instanceof String) {
			PdfArray arr = new PdfArray();
			String[] entries = ((String) dashes).split(",");
			for (int i = 0; i < entries.length; i++) {
				try {
					arr.add(new PdfInteger(Integer.parseInt(entries[i])));
				} catch (Exception e) {
					if (DebugFlags.isEnabled())
						e.printStackTrace();
				}
			}
			bs.put("D", arr);
		}
		return bs;
	}

	static PdfDictionary buildBorderStyle(Object style, Object width) {
		// Returns null only when both inputs are null. Style "dash" maps to D and anything else to
		// S; a missing width defaults to 1.
		if (style != null || width != null) {
			PdfDictionary bs = new PdfDictionary();
			bs.put("S", (style != null && NumberParser.equalsAsString(style, "dash")) ? new PdfName("D") : new PdfName("S"));

			if (width == null) {
				bs.put("W", new PdfNumber(1.0));
			} else {
				bs.put("W", new PdfNumber(NumberParser.toDouble(width)));
			}
			return bs;
		}

		return null;

	}

	/**
	 * Builds an effect dictionary holding the style name under S and the intensity under I.
	 */
	static PdfDictionary buildNamedStyle(String style, int intenity) {
		PdfDictionary be = new PdfDictionary();
		be.put("S", new PdfName(style));
		be.put("I", new PdfNumber(intenity));
		return be;
	}

	/**
	 * Inverse of the style mapping in buildBorderStyle: D reads as "dash", while any other name or
	 * a missing S reads as "solid".
	 */
	static String getStyleName(PdfDictionary bs) throws PDFException {
		PdfName name = (PdfName) bs.getResolvedIgnoreCase(STYLE_KEY);
		if (name != null && NumberParser.equalsAsString(name, "D")) {
			return "dash";
		} else {
			return "solid";
		}
	}

	/**
	 * Converts a flag attribute string (print, norotate, nozoom) into the
	 * annotation flag bits
	 */
	static PdfInteger parseFlags(String flags) {
		// Uses bit values print 4, nozoom 8 and norotate 16, found by substring search, so
		// "print,nozoom" gives 12 and null gives 0.
		int flImpl = 0;
		if (flags != null) {
			if (flags.indexOf("print") >= 0) {
				flImpl = 4;
			}

			if (flags.indexOf("norotate") >= 0) {
				flImpl |= 16;
			}

			if (flags.indexOf("nozoom") >= 0) {
				flImpl |= 8;
			}
		}

		return new PdfInteger(flImpl);
	}

	static PointF parsePoint(String coord) {
		if (coord != null) {
			// Splits at the first comma, so "3.5, 7" gives (3.5, 7). Without a comma, indexOf
			// returns -1, substring throws, and the method returns null.
			int iIndex = coord.indexOf(",");

			try {
				float x = NumberParser.toFloat((Object) coord.substring(0, iIndex).trim());
				float y = NumberParser.toFloat((Object) coord.substring(iIndex + 1).trim());

				return new PointF(x, y);
			} catch (Exception e) {
				if (DebugFlags.isEnabled())
					e.printStackTrace();
			}
		}

		return null;
	}

	static Paint createPaint(PdfDictionary bs) throws PDFException {
		// The width defaults to 1. A dashed stroke with BUTT caps and phase 0 is made only when S
		// is D and a D array exists; every other case gets a solid stroke with SQUARE caps.
		float borderWidth = 1.0f;
		if (bs != null) {
			if (bs.getResolvedIgnoreCase(BORDER_WIDTH_KEY) != null) {
				borderWidth = NumberParser.toFloat(bs.getResolvedIgnoreCase(BORDER_WIDTH_KEY));
			}

			if (bs.getResolvedIgnoreCase(STYLE_KEY) != null
					&& ((PdfName) bs.getResolvedIgnoreCase(STYLE_KEY)).matches("D")) {
				PdfArray dashArr = (PdfArray) bs.getResolvedIgnoreCase("D");
				if (dashArr != null) {
					float[] dashes = new float[dashArr.size()];
					for (int i = 0; i < dashArr.size(); i++) {
						dashes[i] = NumberParser.toFloat(dashArr.getObject(i));
					}
					return PaintFactory.createStroke(borderWidth, Paint.Cap.BUTT, Paint.Join.MITER, dashes, 0);
				}
			}
			return PaintFactory.createStroke(borderWidth, Paint.Cap.SQUARE, Paint.Join.MITER);
		}
		return PaintFactory.createStroke(1, Paint.Cap.SQUARE, Paint.Join.MITER);
	}

	/**
	 * Reads the encoded data of an XML node into the given stream
	 */
	static void writeInkStream(DebugNode in, PDFStream ink) throws PDFException {
		// Accepts exactly two combinations: raw with hex, and filtered with ascii. Any other
		// pairing throws PDFException. Filtered ascii text is stored as its bytes unchanged.
		String encoding = in.getAttribute("encoding");
		String mode = in.getAttribute("mode");

		if (NumberParser.equalsIgnoreCase2(mode, "raw") && NumberParser.equalsIgnoreCase2(encoding, "hex")) {
			String caData = in.getText();
			ChunkedBuffer buf = new ChunkedBuffer(512);
			for (int i = 0; i < caData.length();) {
				byte b = 0;
				if (caData.charAt(i) == '\n' || caData.charAt(i) == '\r') {
					i++;
					continue;
				}

				// Decodes two hex digits per byte, so "0A\n1F" gives 0x0A, 0x1F. Only CR and LF
				// are skipped, so other whitespace reaches parseInt and throws
				// NumberFormatException.
				String byteStr = caData.substring(i, i + 2);
				b = (byte) Integer.parseInt(byteStr, 16);
				buf.appendByte(b);

				i += 2;
			}
			ink.setData(buf.toByteArray());

			// A comma-separated filter attribute becomes an array of names under Filter.
			String filter = in.getAttribute("filter");
			if (filter != null) {
				StringTokenizer st = new StringTokenizer(filter, ",");
				PdfArray arr = new PdfArray();
				while (st.hasMoreTokens()) {
					String tok = st.nextToken();
					arr.add(new PdfName(tok));
				}

				ink.put("Filter", arr);
			}
		} else if (NumberParser.equalsIgnoreCase2(mode, "filtered") && NumberParser.equalsIgnoreCase2(encoding, "ascii")) {
			String caData = in.getText();
			ink.setData(caData.getBytes());
			return;
		} else {
			throw new PDFException("Unsupported mode / encoding combination: " + mode + ", " + encoding);
		}
	}

	static void writeInkList(DebugNode node, PdfDictionary dict) throws PDFException {
		// The inklist child is attached before the InkList check, so the node gets an empty
		// inklist even when there is nothing to write.
		DebugNode inkList = new DebugNode("inklist");
		node.addChild(inkList);

		PdfArray il = (PdfArray) dict.getResolvedIgnoreCase("InkList");
		if (il == null || il.size() <= 0) {
			return;
		}

		for (int i = 0; i < il.size(); i++) {
			PdfArray gesture = (PdfArray) il.getObject(i);
			StringBuffer values = new StringBuffer("");

			// Reads coordinates in x,y pairs, with ";" between pairs, so [1, 2, 3, 4] becomes
			// "1.0,2.0;3.0,4.0".
			for (int j = 0; j < gesture.size() - 1; j += 2) {
				float x = NumberParser.toFloat(gesture.getObject(j));
				float y = NumberParser.toFloat(gesture.getObject(j + 1));
				values.append(DECIMAL_FORMAT.format(x) + "," + DECIMAL_FORMAT.format(y));

				if (j != gesture.size() - 2) {
					values.append(";");
				}
			}

			addTextChild(inkList, "gesture", values.toString());
		}
	}

	static void putHexColor(DebugNode node, String key, int color) {
		// Masking removes alpha, and padding keeps six lowercase digits, so 0xFF00FF00 becomes
		// "#00ff00".
		String val = Long.toHexString(color & 0x00FFFFFF);
		while (val.length() < 6) {
			val = "0" + val;
		}
		node.setAttribute(key, (Object) ("#" + val));
	}

	static void addTextChild(DebugNode parent, String pathChild, String caData) {
		DebugNode node = new DebugNode(pathChild);
		node.setText(caData);
		parent.addChild(node);
	}

	/**
	 * Keeps one to four fraction digits with US symbols, so 2 prints as "2.0" and 1.23456 as
	 * "1.2346".
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0###", new DecimalFormatSymbols(Locale.US));
}
