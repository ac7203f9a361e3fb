/*
 * Holds one shared FontBase, created when the class loads, with the same ascent and descent values
 * as DefaultFont.
 */
package com.solvalio.android.pdfViewer.fonts.standard;

import com.solvalio.android.pdfViewer.fonts.FontBase;

public class FallbackFont extends FontBase
{
	private static FallbackFont instance = new FallbackFont();
	
	private FallbackFont()
	{
		super();
		
		ascent = 683;
		descent = -217;
	}
	
	public static FontBase getInstance()
	{
		return instance;
	}
}
