/*
 * Renders a tile, then drops the same page's tiles at another scale whose bounds are fully covered
 * by tiles at the new scale, and invalidates only the new tile's area.
 */
package com.solvalio.viewer.cache;

import android.graphics.Rect;
import android.graphics.Region;

import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;

public class TileCleanupRenderTask extends PageRenderTask implements Runnable
{
	
	/**
	 * For each other-scale tile, starts a region from its bounds and subtracts every same-scale
	 * tile's bounds, stopping early once the region is empty or zero-sized. A fully covered tile
	 * loses its slot (page number -1) and leaves tileStore. The new tile was pushed into the store
	 * before this runs, so it counts toward coverage.
	 */
	private void removeCoveredTiles()
	{
		Object [] snapshot = manager.tileStore.snapshot();
		Region subtracter = new Region();
		Vector<Object> removeTiles = new Vector<Object>();
		Rect bounds = new Rect();
		
		for(int ii = 0; ii < snapshot.length; ii++)
		{
			if(snapshot[ii] != null && ((PageTile)snapshot[ii]).getPage() == tile.getPage() && ((PageTile)snapshot[ii]).scale != tile.scale)
			{
				subtracter.set(((PageTile)snapshot[ii]).bounds);
				
				for(int jj = 0; jj < snapshot.length; jj++)
				{
					if(snapshot[jj] != null && ((PageTile)snapshot[jj]).getPage() == tile.getPage() && ((PageTile)snapshot[jj]).scale == tile.scale)
					{
						subtracter.op(((PageTile)snapshot[jj]).bounds, Region.Op.DIFFERENCE);						
					}
					
					boolean shouldLookMoar = true;
					
					subtracter.getBounds(bounds);
					
					if(subtracter.isEmpty() || bounds.width() == 0 || bounds.height() == 0)
					{
						shouldLookMoar = false;
					}
					
					if(!shouldLookMoar)
						break;
				}
				
				if(subtracter.isEmpty() || bounds.width() == 0 || bounds.height() == 0)
				{
					((PageTile)snapshot[ii]).setPageNumber(-1);
					removeTiles.add((PageTile)snapshot[ii]);
				}
				
			}
		}
		
		if(removeTiles.size() > 0)
			manager.tileStore.removeAll(removeTiles);
	}

	@Override
	protected boolean shouldRender()
	{
		return manager.getViewer().getPDFView().isTileVisible(pageView, tile);
	}
	
	@Override
	protected void onRenderDone()
	{

		removeCoveredTiles();
		pageView.postInvalidate(tile.bounds.left, tile.bounds.top, tile.bounds.right, tile.bounds.bottom);
		
	}
	
	public TileCleanupRenderTask(PageTile tile, PDFPageView pageView, PageCache manager, boolean forceRender)
	{
		super(tile, pageView, manager, forceRender);
	}
}
