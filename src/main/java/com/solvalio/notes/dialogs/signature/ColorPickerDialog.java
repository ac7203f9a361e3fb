package com.solvalio.notes.dialogs.signature;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solvalio.notes.views.colors.ColorButton;
import com.solvalio.notes.views.colors.ColorPalette;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.views.pages.PageView;
import com.solvalio.viewer.views.pages.SinglePageView;

/**
 * This class represents the dialog to do the color selection.
 * It shows multiple pre defined colors in a palette. 
 * It does not provide the flexibility to define your own custom
 * colors.
 */
public class ColorPickerDialog extends Dialog implements View.OnClickListener {

	/**
	 * This button represents the choice of no color.
	 */
	private ColorButton noColorView;
	
	/**
	 * The palette that houses all the colors.
	 */
	private ColorPalette palette;
	
	/**
	 * User selected color.
	 */
	private Integer selectedColor;
	
	/**
	 * A boolean to indicate whether the user selected a new color
	 * or cancelled the dialog.
	 */
	private boolean newColorSelected = false;
	
	/**
	 * If this value is true, a 'no color' button is shown. 
	 */
	private boolean showNoColor;
	
	/**
	 * The content view of the dialog.
	 */
	private PageView container;
	
	public ColorPickerDialog(Context context, boolean showNoColor) {
		super(context);
		setCanceledOnTouchOutside(true);
		this.showNoColor = showNoColor;
		// Remove the title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		palette = new ColorPalette(context);
		setContentView(buildContent(context));
		// The content's parent exists only after setContentView, so the white background must be
		// set after that call.
		Object containerParent = container.getParent();
		// Set a white background for the dialog.
		if (containerParent instanceof View) {
			((View)containerParent).setBackgroundColor(Color.WHITE);
		}
		
		//use this onClick as a callback
		for(int i=0; i < 16; i++)
			palette.getButton(i).setOnClickListener(this);
	}

	/**
	 * Build the content view of the dialog. 
	 * @param context The context in which the view is created.
	 * @return the base view that houses all the other views in the dialog.
	 */
	private View buildContent(Context context) {
		container = new SinglePageView(context);

		// Center the content view.
		FrameLayout.LayoutParams lpContainer = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lpContainer.gravity = Gravity.CENTER;
		container.setLayoutParams(lpContainer);
		
		if (showNoColor) {
			
			// This local shadows the container field, so this.container below means the outer page
			// view.
			LinearLayout container = new LinearLayout(getContext());
			container.setOrientation(LinearLayout.VERTICAL);
			container.setGravity(Gravity.CENTER_HORIZONTAL);
			
			noColorView = new ColorButton(getContext());
			noColorView.setNoColor();
			noColorView.setOnClickListener(this);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			container.addView(palette, lp);
			// The same params object is shared, so the margin set after adding the palette also
			// reaches the palette at layout time. Both views end up with a 2dp bottom margin.
			lp.setMargins(0, 0, 0, ErrorDialogHelper.dpToPx(2, getContext()));
			container.addView(noColorView, lp);
			
			this.container.addView(container); 
		} else {
			this.container.addView(palette);
		}
		
		return this.container; 
	}

	/**
	 * Returns the selected color in the palette.
	 * @return
	 * 		selected color.
	 */
	public Integer getSelectedColor() {
		return selectedColor;						
	}

	/**
	 * This function checks whether a new color was selected.
	 * @return
	 * 		true if a color or no color was picked before the dialog closed.
	 */
	public boolean isNewColorSelected() {
		return newColorSelected;
	}

	public void onClick(View v) {
		// The no color button clears the selection; any other color button supplies its color.
		if(noColorView != null && v == noColorView) {
			selectedColor = null;
			newColorSelected = true;
		} else if(v instanceof ColorButton) {
			selectedColor = ((ColorButton)v).getColor();
			newColorSelected = true;
		}
		
		// Any click closes the dialog, even one from a view that changed no state.
		dismiss(); 
	}
}
