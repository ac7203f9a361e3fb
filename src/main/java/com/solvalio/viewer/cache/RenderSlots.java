package com.solvalio.viewer.cache;

import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * 
 * This is specialized to handle PageTile objects only.  This filters out requests related to a particular
 * document, and also makes popping the head off of the list more convenient.
 *
 */
public class RenderSlots extends RecentSlots
{
	public synchronized void removeDocument(PDFDocument p)
	{
		for(int ii = 0; ii < slots.length; ii++)
		{
			if(slots[ii] instanceof PageTile && ((PageTile)slots[ii]).getPage().getDocument() == p)
			{
				slots[ii] = null;
			}
		}
	}
	
	/**
	 * Evicts the least recently used tile and returns its bitmap slot for reuse, or -1 when the
	 * store is empty. The evicted tile's slot number is reset to -1.
	 */
	public synchronized int popFirst()
	{
		synchronized(slots)
		{
			int index = -1;
			
			for(int ii = 0; ii < slots.length; ii++)
			{
				if(slots[ii] != null)
				{
					index = ii;
					break;
				}
			}
			
			if(index == -1)
			{
				return -1;
			}
			
			int returnValue = ((PageTile)slots[index]).getPageNumber();
			((PageTile)slots[index]).setPageNumber(-1);
			slots[index] = null;
			
			return returnValue;
		}
		
	}
	
	public RenderSlots(int size)
	{
		super(size);
	}

}
