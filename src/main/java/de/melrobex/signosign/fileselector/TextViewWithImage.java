/*
 * A horizontal row with an icon and a text label, used for file list entries; calling
 * setImageResource with -1 hides the icon instead of loading a resource.
 */
package de.melrobex.signosign.fileselector;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextViewWithImage extends LinearLayout {

	private ImageView mImage;
	private TextView mText;
 
	public TextViewWithImage(Context context){
		super(context);
		LayoutParams imageLayout;
		setOrientation(HORIZONTAL);
		 
		mImage = new ImageView(context);
		mText = new TextView(context);
		// Both children have width 0 and use weights; the icon's weight is changed to 1 against
		// the text's 3, so the icon gets a quarter of the row and the text three quarters.
		imageLayout = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,3);
		imageLayout.weight = 1;		 
		LayoutParams params = new LayoutParams(0,	ViewGroup.LayoutParams.MATCH_PARENT,3); 
		addView(mImage,imageLayout);
		addView(mText,params);			
		 
	}
	 
	public CharSequence getText(){
		return mText.getText();
	}
	 
	public void setImageResource(int fileType){
	     if (fileType == -1)
	    	 mImage.setVisibility(View.GONE);
	     else
	    	 mImage.setImageResource(fileType);
	}
	 
	public void setText(String text){
	    mText.setText(text);
	}
}
