/*
 * Sizes a TextureView to the aspect ratio set through setAspectRatio, fitting the largest such
 * rectangle inside the space the parent offers. The ratio fields only take effect once both are
 * non-zero; until then the view fills the offered width and height.
 */
package de.melrobex.imagepicker.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    /**
     * These are ratio terms, not pixel sizes, and 0 in either one turns the fit off.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, (AttributeSet)null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (this.mRatioWidth != 0 && this.mRatioHeight != 0) {
            // For a 4:3 ratio in a 1000x1000 space, 1000 < 1000*4/3 = 1333, so the view becomes
            // 1000x750.
            if (width < height * this.mRatioWidth / this.mRatioHeight) {
                this.setMeasuredDimension(width, width * this.mRatioHeight / this.mRatioWidth);
            } else {
                this.setMeasuredDimension(height * this.mRatioWidth / this.mRatioHeight, height);
            }
        } else {
            this.setMeasuredDimension(width, height);
        }
    }

    /**
     * Zero is accepted and disables the fit, and requestLayout makes onMeasure run again with the
     * new ratio.
     */
    public void setAspectRatio(int width, int height) {
        if(width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        } else {
            this.mRatioWidth = width;
            this.mRatioHeight = height;
            this.requestLayout();
        }
    }
}
