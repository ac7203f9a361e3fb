/*
 * Holds one shared FontBase, created when the class loads, with a fixed ascent and descent.
 */
package com.solvalio.android.pdfViewer.fonts.standard;

import com.solvalio.android.pdfViewer.fonts.FontBase;

public class DefaultFont extends FontBase
{
	private static DefaultFont instance = new DefaultFont();
	
	private DefaultFont()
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
