/*
 * Renders one page tile into a slot of the shared native bitmap cache and then hands control to a
 * subclass hook. run first gives the page view its non-painted annotations. It then skips a tile
 * that already owns a slot or is not visible, unless the render is forced. Next it finds or
 * creates the page's content in the manager's most-recently-used request queue, picks a bitmap
 * slot, and draws content, optional night-mode inversion and paintable annotations into it. A
 * tile's page number field holds its slot index, with -1 meaning no slot, and tileStore and
 * requestQueue are shared with other tasks under their own locks.
 */
package com.solvalio.viewer.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.appearance.Annotation2;
import com.solvalio.android.pdf.annotations.appearance.ButtonAnnotation;
import com.solvalio.android.pdf.annotations.appearance.StampAnnotation;
import com.solvalio.android.pdf.annotations.appearance.ContentAnnotation;
import com.solvalio.android.pdf.content.ContentCanvas;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;

public abstract class PageRenderTask
	implements Runnable
{
	
	/**
	 * Shared by all tasks and created on first use by fillWhite.
	 */
	private static Paint whitePaint;

	protected PageTile tile;
	
	PDFPageView pageView;

	PageCache manager;
	
	boolean forceRender;
	
	/**
	 * Returns the lowest slot index not held by any stored tile, or -1 when every index below
	 * PageCache.cacheSize is taken; for example, with a cache size of 4 and tiles holding slots 0
	 * and 2, it returns 1.
	 */
	private int findFreeSlot()
	{
		Object [] slots = manager.getTiles();
		boolean [] slotsTaken = new boolean[PageCache.cacheSize];
		for(int ii = 0; ii < slots.length; ii++)
		{
			if(slots[ii] != null)
				slotsTaken[((PageTile)slots[ii]).getPageNumber()] = true;
		}
		
		int freeSlot = -1;
		
		for(int jj = 0; jj < slotsTaken.length; jj++)
		{
			if(!slotsTaken[jj])
			{
				freeSlot = jj;
				break;
			}
		}
		
		return freeSlot;
	}
	
	/**
	 * Draws the paintable annotations over the page content using the tile transform already on
	 * the canvas. The page transform for rotation and crop box size comes first, then the display
	 * offset is undone, so each annotation's rectangle origin maps to its place on the page.
	 */
	private void drawAnnotations(Canvas canvas)
	{
		try
		{
			canvas.concat(NumberParser.getPageTransform(pageView.getPage().getPageRotation(),
							pageView.getPage().getCropBox().width(),
							pageView.getPage().getCropBox().height()).matrix);
			
			canvas.translate(-pageView.getPage().getDisplayX(), -pageView.getPage().getDisplayY());
			
			Vector<Annotation> annots = pageView.getPage().getAnnotations();
			for (Annotation annotation : annots)
			{
				
                if (isPaintableAnnotation(annotation))
                {
                    // Each annotation paints relative to its rectangle's top-left corner; saving
                    // and restoring keeps one annotation's translation from shifting the next.
                    int s = canvas.save();
                    
                    RectF r = annotation.getRectangle();
                    canvas.translate(r.left, r.top);
                    
                    annotation.paint(canvas, false);
                    
                    canvas.restoreToCount(s);
                }
			}
		}
		catch (PDFException e)
		{
			// A failure here only leaves annotations unpainted; run still goes on to cache the
			// tile.
			Log.e("Exception", Log.getStackTraceString(e));
		}
	}
	
	private void fillWhite(Canvas canvas, int width, int height)
	{
		if(whitePaint == null)
		{
		   	whitePaint = new Paint();
		   	whitePaint.setColor(Color.WHITE);
		   	whitePaint.setStyle(Paint.Style.FILL);
		}
	   	
	   	canvas.drawRect(0, 0, width, height, whitePaint);
	}
	
	/**
	 * Stamps, content annotations and any Annotation2 other than buttons are drawn into tile
	 * bitmaps; loadAnnotations gives every other kind to the page view instead.
	 */
	public static boolean isPaintableAnnotation(Annotation annotation)
	{
		return annotation instanceof StampAnnotation || 
	       		annotation instanceof ContentAnnotation ||
	       		(annotation instanceof Annotation2 && !(annotation instanceof ButtonAnnotation));
	}
	
	protected abstract boolean shouldRender();

	/**
	 * True only for the very PageTile object this task renders, compared by identity, so a task is
	 * equal to its own tile.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof PageTile && tile == o;
	}
	
	public PageRenderTask(PageTile tile, PDFPageView pageView, PageCache manager, boolean forceRender)
	{
		this.tile = tile;
		this.pageView = pageView;
		this.manager = manager;
		this.forceRender = forceRender;
	}
	
	/**
	 * Creates a color matrix that inverts the RGB channels
	 * and keeps the alpha channel.
	 */
	private ColorMatrix nightModeMatrix()
	{
		// Each RGB output is 255 minus the input, so white (255,255,255) becomes black and a grey
		// of 100 becomes 155, while alpha passes through unchanged.
		ColorMatrix matrix = new ColorMatrix(
			new float[] {
				-1,  0,  0,  0, 255,
				 0, -1,  0,  0, 255,
				 0,  0, -1,  0, 255,
				 0,  0,  0,  1,   0
			});
		
		return matrix;
	}
	
	/**
	 * Wraps the page's parsed content; if parsing throws anything, it instead records a page-sized
	 * picture with a white background and the error in red, centred, so the tile shows why the
	 * page is blank.
	 */
	private PageContent createContent()
	{
		PageContent content = null;
		try
		{
            ContentCanvas page = pageView.getPage().getIPicture();
            content = new PageContent(page, pageView.getPage());
		}
		catch (Throwable t)
		{
			Log.e("error", Log.getStackTraceString(t));
			// Draw the error message on a white page instead
			int docWidth = (int)pageView.getPage().getDisplayWidth();
			int docHeight = (int)pageView.getPage().getDisplayHeight();

			Picture p = new Picture();
	        Canvas pc = p.beginRecording(docWidth, docHeight);

	        Paint pi = new Paint();
	        pi.setColor(Color.WHITE);
	        pi.setStyle(Paint.Style.FILL);
	        pc.drawRect(0, 0, docWidth, docHeight, pi);

	        pi.setColor(Color.RED);
	        pi.setTextSize(22);
	        pi.setAntiAlias(true);
	        // Falls back to toString when the throwable has no message, so drawText never gets
	        // null.
	        String error = t.getMessage();
	        if (error == null)
	        	error = t.toString();
	        
	        Rect hb = new Rect(),
	        		eb = new Rect();
	    	// 14 is the length of the header text.
	    	pi.getTextBounds("Error Loading:", 0, 14, hb);
	    	pi.getTextBounds(error, 0, error.length(), eb);
	    	int hbx =  docWidth / 2 - hb.width() / 2,
	        	ebx = docWidth / 2 - eb.width() / 2;

	        // Centres the two lines vertically: with a page height of 800 and both text heights
	        // 16, the header baseline is 400 - 8 - 8 = 384 and the message baseline 16 + 384 =
	        // 400.
	        int hby = docHeight / 2 - hb.height() / 2 - eb.height() / 2;

	        int ebhy = hb.height() + hby;

	        pc.drawText("Error Loading:", hbx, hby, pi);
	        pc.drawText(error, ebx, ebhy, pi);
	        p.endRecording();

            content = new PageContent(p, pageView.getPage());
		}
		
		return content;
	}
	
	protected abstract void onRenderDone();
	
	private void loadAnnotations()
	{
		Vector<Annotation> an = new Vector<Annotation>();
		try
		{
			Vector<Annotation> annotationVector = pageView.getPage().getAnnotations();
			if (annotationVector != null && annotationVector.size() > 0)
			{
				for (int ii = 0; ii < annotationVector.size(); ii++){ 
					if(!isPaintableAnnotation(annotationVector.get(ii)))
					{
						an.add(annotationVector.get(ii));
					}
				
				}
			}
			else
			{
				an = null;
			}
		}
		catch(Exception e)
		{
			Log.e("exception", Log.getStackTraceString( e) );
			an = null;
		}
		
		pageView.setAnnots(an);
		pageView.postInvalidate();
	}
	
	@Override
	public void run()
	{

		/**
		 * Load the annotations if this was not done yet, so that the
		 * page view has information about them.
		 */
		if (!pageView.isAnnotsInited()) {
			loadAnnotations();
		}
		
		if(tile != null)
		{
			int existingTile = tile.getPageNumber();
			// A tile with a slot already has a cached bitmap, so only a forced render draws it
			// again into that same slot.
			if(existingTile != -1 && !forceRender)
				return;

			
			if (!shouldRender() && !forceRender)
			{
				// Don't attempt to re-render if the tile is no longer visible to the
				// user.
				return;
			}
			
			PageContent pc = null;
			
			// Searching and inserting under one lock stops two tasks for the same page from both
			// creating content for it.
			synchronized(manager.requestQueue)
			{
				 Object [] requestQueue = manager.requestQueue.snapshot();
				 for (Object ii : requestQueue)
				 {
					 if(ii != null && ((PageContent)ii).page == tile.getPage())
					 {
						 pc = (PageContent)ii;
						 break;
					 }
				 }
				
				if(pc == null)
				{
					pc = createContent();
					manager.requestQueue.push(pc);	// add as most recently used
				}
				else
				{
					manager.requestQueue.remove(pc);	// move to most recently used
				}
			}
			
			// A forced render of a tile that owns a slot reuses it; otherwise a full store gives
			// up its least recently used tile's slot, which popFirst also marks as slot-less, and
			// a store with room takes the lowest unused index.
			int freeSlot = tile.getPageNumber();
			if(freeSlot == -1)
			{
				synchronized(manager.tileStore)
				{
					if(manager.tileStore.isFull())
					{
						freeSlot = manager.tileStore.popFirst();
					}
					else
					{
						freeSlot = findFreeSlot();
					}
				}
			}
			
			Bitmap b = PageCache.nativeCache.getCachingBitmap(freeSlot);
			// The slot may hold another tile, and the page content does not paint its background.
			b.eraseColor(Color.WHITE);
			
			Canvas offScreenCanvas = new Canvas(b);
			// Tile bounds are in scaled page coordinates; this maps a page point p to scale * p
			// minus the bounds' top-left, so that corner lands at the bitmap origin.
			offScreenCanvas.translate(-tile.bounds.left, -tile.bounds.top);
			offScreenCanvas.scale(tile.scale, tile.scale);
			try
			{
				if(pc.content instanceof Picture)
				{
					Picture picture = (Picture) pc.content;
					picture.draw(offScreenCanvas);
				}
				else if (pc.content instanceof ContentCanvas) {
					ContentCanvas canvas = (ContentCanvas) pc.content;
					canvas.draw(offScreenCanvas);
					
					boolean isNightMode = pageView.getViewer().isNightMode();
					if (isNightMode) {
						// Scaling by 1/scale and translating back cancels the tile transform, so
						// the bitmap is drawn over itself pixel for pixel through the inverting
						// filter.
						int saved = offScreenCanvas.save();
						float s = 1 / tile.scale;
						offScreenCanvas.scale(s, s);
						offScreenCanvas.translate(tile.bounds.left, tile.bounds.top);
						
						Paint paint = new Paint();
						
						ColorMatrix matrix = nightModeMatrix();
						ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
						paint.setColorFilter(filter);
						
						offScreenCanvas.drawBitmap(b, 0, 0, paint);
						offScreenCanvas.restoreToCount(saved);
					}
					
				}
	
				// Annotations are drawn after the inversion, so night mode leaves them uninverted.
				drawAnnotations(offScreenCanvas);
			}
			catch(Exception e)
			{
				ErrorDialogHelper.showError(e);
				// On failure the tile area is painted white so the slot does not keep a half-drawn
				// page.
				fillWhite(offScreenCanvas, tile.bounds.width(), tile.bounds.height());
			}
			finally
			{
				// Runs even after a failure, so the bitmap is always stored, the tile always gets
				// its slot and is marked most recent in tileStore, and onRenderDone always
				// follows.
				synchronized (PageCache.nativeCache) {
					PageCache.nativeCache.cacheBitmap(b, freeSlot);
				}
				
				synchronized(manager.tileStore)
				{
					tile.setPageNumber(freeSlot);
					manager.tileStore.push(tile);
				}
				
				onRenderDone();
			}
		}
		else
		{
			return;
		}
		
	}
}
