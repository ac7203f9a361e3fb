/*
 * Wraps a MotionEvent; getX and getY return 1.0 instead of throwing when the event throws, while
 * getPointerId lets exceptions through.
 */
package com.solvalio.viewer.cache;

import android.view.MotionEvent;

public class TouchPointers extends MotionEventBase{
	
	protected TouchPointers(MotionEvent e)
	{
		super(e);
	}

	@Override
	public int getPointerCount() {
		return event.getPointerCount();
	}
	
	@Override
	public float getX(int i)
	{
		float ret = 1.0F;
		try
		{
			ret = event.getX(i);
		}
		catch (Exception e)
		{
		}
		return ret;
	}
	
	@Override
	public float getY(int i)
	{
		float ret = 1.0F;
		try
		{
			ret = event.getY(i);	
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	@Override
	public int getPointerId(int i) {
		return event.getPointerId(i);
	}

}
