/*
 * Converts between Acrobat-style color arrays and packed Android ARGB ints. In these arrays the
 * first element names the space ("T", "G", "RGB" or "CMYK") and the rest are components in [0,1].
 * getJavaColor parses an array into an int, and getJSColorArray turns an int back into an "RGB"
 * array. Scripts read the predefined colors as properties and compare colors with equal, which
 * reduces both operands to Android ints first.
 */
package com.solvalio.notes.javascript;

import com.solvalio.android.pdfViewer.color.CmykSupport;
import com.solvalio.notes.javascript.scripting.ScriptValues;

import org.mozilla.javascript.ScriptableObject;

/**
 * Implementation of the <b>Color</b> Acrobat JavaScript class.
 */
public class Color extends ScriptableObject {

	public static Object[] transparent = { "T" };
	public static Object[] black = { "G", 0f };
	public static Object[] white = { "G", 1f };
	public static Object[] red = { "RGB", 1f, 0f, 0f };
	public static Object[] green = { "RGB", 0f, 1f, 0f };
	public static Object[] blue = { "RGB", 0f, 0f, 1f };
	public static Object[] cyan = { "CMYK", 1f, 0f, 0f, 0f };
	public static Object[] magenta = { "CMYK", 0f, 1f, 0f, 0f };
	public static Object[] yellow = { "CMYK", 0f, 0f, 1f, 0f };
	public static Object[] dkGray = { "G", 0.25f };
	public static Object[] gray = { "G", 0.5f };
	public static Object[] ltGray = { "G", 0.75f };

	@Override
	public String getClassName() {
		return "Color";
	}
	
	/**
	 * The first three elements are inks, not light, so each channel is (1 - ink) * (1 - k); e.g.
	 * cyan {1,0,0,0} gives {0,1,1}, and k = 1 gives black whatever the inks.
	 */
	public static float[] CMYKtoRGB( float[] cmyk ) {
		float r = cmyk[0];
		float g = cmyk[1];
		float b = cmyk[2];
		float k = cmyk[3];
		
		float rr = ((1f - r) * (1f - k));
		float gg = ((1f - g) * (1f - k));
		float bb = ((1f - b) * (1f - k));
		return new float[] {rr, gg, bb};
	}
	
	/**
	 * Integer inputs are components in [0,255]. For black (0,0,0), k=1 and c, m and y come out
	 * as 0.
	 */
	public static float[] RGBtoCMYK( int[] RGB ) {
		float[] CMYK = new float[4];
		float r = RGB[0] / 255f, g = RGB[1] / 255f, b = RGB[2] / 255f;
		float k = 1 - Math.max(r, Math.max(g, b));
		// The guard keeps 1 - k from being a zero divisor; e.g. (255,0,0) gives r = 1, k = 0, so c
		// = 0 and m = y = 1.
		float c = k >= 1f ? 0f : (1 - r - k)/(1f-k);
		float m = k >= 1f ? 0f : (1 - g - k)/(1f-k);
		float y = k >= 1f ? 0f : (1 - b - k)/(1f-k);
		
		CMYK[3] = k;
		CMYK[0] = c;
		CMYK[1] = m;
		CMYK[2] = y;
		
		return CMYK;
		
	}
	
	/**
	 * 
	 * @param jRGB
	 *            float in betwwen from the range [0,1]
	 */
	public static int getColor( float[] jRGB ) {
		// Components must lie in [0,1]; the cast truncates, so 0.5 gives 127, and alpha is always
		// 255.
		int color = 0;
		color = android.graphics.Color.rgb( (int) (jRGB[0] * 255),
				(int) (jRGB[1] * 255), (int) (jRGB[2] * 255) );
		return color;
	}

	public static float[] getColorComponents( int color ) {
		float[] jRGB = new float[3];

		jRGB[0] = android.graphics.Color.red( color ) / 255f;
		jRGB[1] = android.graphics.Color.green( color ) / 255f;
		jRGB[2] = android.graphics.Color.blue( color ) / 255f;

		return jRGB;
	}

	public static Object[] getJSColorArray( int color ) {
		Object[] arr;
		// Only the int 0, fully transparent black, maps to "T"; any other int takes the RGB path
		// and its alpha is dropped.
		if ( color == 0 ) {
			// Transparent color
			arr = new Object[] { "T" };
		} else {
			float[] colors = getColorComponents( color );
			if ( colors.length != 1 ) {
				// E.g. opaque red 0xFFFF0000 gives {"RGB", 1.0, 0.0, 0.0}.
				arr = new Object[colors.length + 1];
				arr[0] = "RGB";
				for ( int i = 0; i < colors.length; i++ ) {
					arr[i + 1] = colors[i];
				}
			} else {
				arr = new Object[] { "G", colors[0] };
			}
		}
		return arr;
	}

	public static int getJavaColor( Object[] jsColor ) {
		// Opaque black is the result for a null or empty array or an unknown space name;
		// components go through toString and Float.parseFloat, so numbers and numeric strings both
		// work, while a short array or a non-numeric component throws.
		int color = android.graphics.Color.BLACK;
		if ( jsColor != null && jsColor.length >= 1 ) {
			if ( jsColor[0].equals( "T" ) ) {
				// Transparent
				color = android.graphics.Color.TRANSPARENT;
			} else if ( jsColor[0].equals( "G" ) ) {
				// Gray
				float grey = Float.parseFloat( jsColor[1].toString() );
				color = getColor( new float[] { grey, grey, grey } );
			} else if ( jsColor[0].equals( "RGB" ) ) {
				// RGB triplet
				float jRGB[] = new float[3];
				jRGB[0] = Float.parseFloat( jsColor[1].toString() );
				jRGB[1] = Float.parseFloat( jsColor[2].toString() );
				jRGB[2] = Float.parseFloat( jsColor[3].toString() );
				color = getColor( jRGB );
			} else if ( jsColor[0].equals( "CMYK" ) ) {
				// CMYK color - need to convert to RGB
				CmykSupport.prepare();
				float cmyk[] = new float[4];
				cmyk[0] = Float.parseFloat( jsColor[1].toString() );
				cmyk[1] = Float.parseFloat( jsColor[2].toString() );
				cmyk[2] = Float.parseFloat( jsColor[3].toString() );
				cmyk[3] = Float.parseFloat( jsColor[4].toString() );

				// E.g. magenta {0,1,0,0} becomes RGB {1,0,1}.
				float jRGB[] = CMYKtoRGB( cmyk );
				color = getColor( jRGB );
			}
		}
		return color;
	}

	/**
	 * Each jsGet_ method becomes a script property such as color.black, returning the same array
	 * instance on every read.
	 */
	public Object jsGet_black() {
		return black;
	}

	public Object[] jsGet_blue() {
		return blue;
	}

	public Object jsGet_cyan() {
		return cyan;
	}

	public Object jsGet_dkGray() {
		return dkGray;
	}

	public Object jsGet_gray() {
		return gray;
	}

	public Object[] jsGet_green() {
		return green;
	}

	public Object jsGet_ltGray() {
		return ltGray;
	}

	public Object jsGet_magenta() {
		return magenta;
	}

	public Object[] jsGet_red() {
		return red;
	}

	public Object jsGet_transparent() {
		return transparent;
	}

	public Object jsGet_white() {
		return white;
	}

	public Object jsGet_yellow() {
		return yellow;
	}
	
	/**
	 * Colors match when they give the same Android int, so different spaces can be equal: ["G", 0]
	 * and ["RGB", 0, 0, 0] are both opaque black.
	 */
	public Boolean jsFunction_equal( Object c1, Object c2 ) {
		int color1 = getJavaColor( ScriptValues.toColorComponents(c1) );
		int color2 = getJavaColor( ScriptValues.toColorComponents(c2) );
		return color1 == color2;
	}
}
