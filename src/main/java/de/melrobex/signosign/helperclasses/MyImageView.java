/*
 * An ImageView that takes its width from the parent and sets its height from the drawable's aspect
 * ratio, swapping the sides when the static Rotation is a quarter turn.
 */
package de.melrobex.signosign.helperclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {
	/**
	 * Static, so it is shared by every instance. Only 0 and 180 count as upright; any other value
	 * swaps width and height.
	 */
	public static int Rotation = 0;
    
	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public MyImageView(Context context) {
		super(context);
	}
	
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Needs a drawable with non-zero intrinsic sizes. For example, width 600 and a 1000×500
	 * drawable give a height of 300 at rotation 0, and 1200 at rotation 90.
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        
        // Scale height to the image's aspect ratio, swapped when rotated by 90 or 270 degrees
        if ((Rotation == 0) || (Rotation == 180)) {
        	height= width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
        } else {
        	height= width * getDrawable().getIntrinsicWidth() / getDrawable().getIntrinsicHeight();
        }
        
        setMeasuredDimension(width, height);
    }
}
