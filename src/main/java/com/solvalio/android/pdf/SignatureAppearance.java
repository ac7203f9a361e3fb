/*
 * Holds the display settings of a signature widget as plain mutable fields: an image with its
 * position, opacity and compression, an optional gesture path with its own position, left and
 * right text, and flags choosing which signer details appear. Nothing is checked or copied, and
 * the setters store what they are given.
 */
package com.solvalio.android.pdf;

import android.graphics.Bitmap;

import com.solvalio.android.pdfProcess.PDFPath;

/**
 * What the widget of a signed field shows: an image, such as the handwritten signature, placed
 * in the field, and text about the signer beside it.
 */
public class SignatureAppearance {

	/**
	 * Where the image or gesture stands across the width of the field.
	 */
	public enum Position {
		LEFT, CENTER, RIGHT
	}

	/**
	 * Null until setImage is called; the Bitmap reference is kept, not copied.
	 */
	private Bitmap image;
	/**
	 * The image and the gesture both start centered across the field.
	 */
	private Position imagePosition = Position.CENTER;
	/**
	 * 1 is opaque, 0 invisible.
	 */
	private float imageTransparency = 1f;
	/**
	 * One of ImageParam's compressions.
	 */
	private int imageCompression;
	/**
	 * Null by default, when no gesture is stored.
	 */
	private PDFPath customGesture;
	private Position customGesturePosition = Position.CENTER;
	/**
	 * Both texts start null.
	 */
	private String textLeft;
	private String textRight;
	/**
	 * Every visibility flag starts true, so all signer details show until they are switched off.
	 */
	private boolean visibleName = true;
	private boolean visibleMisc = true;
	private boolean visibleDigitallySigned = true;
	private boolean visibleDate = true;
	private boolean visibleCommonName = true;
	private boolean visibleOrgUnit = true;
	private boolean visibleOrgName = true;
	private boolean visibleLocal = true;
	private boolean visibleState = true;
	private boolean visibleCountry = true;
	private boolean visibleEmail = true;

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public Position getImagePosition() {
		return imagePosition;
	}

	public float getImageTransparency() {
		return imageTransparency;
	}

	/**
	 * No range check is made; values outside 0 to 1 are stored as given.
	 */
	public void setImageTransparency(float imageTransparency) {
		this.imageTransparency = imageTransparency;
	}

	public int getImageCompression() {
		return imageCompression;
	}

	/**
	 * Stored as a bare int, 0 until set.
	 */
	public void setImageCompression(int imageCompression) {
		this.imageCompression = imageCompression;
	}

	public PDFPath getCustomGesturePDF() {
		return customGesture;
	}

	public Position getCustomGesturePosition() {
		return customGesturePosition;
	}

	/**
	 * Text for the left half; blank shows the signer's name there.
	 */
	public String getTextLeft() {
		return textLeft;
	}

	/**
	 * Text for the right half; blank shows the lines chosen by the visibility flags.
	 */
	public String getTextRight() {
		return textRight;
	}

	public boolean isVisibleName() {
		return visibleName;
	}

	public void setVisibleName(boolean visibleName) {
		this.visibleName = visibleName;
	}

	/**
	 * Whether the right half shows text at all.
	 */
	public boolean isVisibleMisc() {
		return visibleMisc;
	}

	public void setVisibleMisc(boolean visibleMisc) {
		this.visibleMisc = visibleMisc;
	}

	public boolean isVisibleDigitallySigned() {
		return visibleDigitallySigned;
	}

	public boolean isVisibleDate() {
		return visibleDate;
	}

	public boolean isVisibleCommonName() {
		return visibleCommonName;
	}

	public boolean isVisibleOrgUnit() {
		return visibleOrgUnit;
	}

	public boolean isVisibleOrgName() {
		return visibleOrgName;
	}

	public boolean isVisibleLocal() {
		return visibleLocal;
	}

	public boolean isVisibleState() {
		return visibleState;
	}

	public boolean isVisibleCountry() {
		return visibleCountry;
	}

	public boolean isVisibleEmail() {
		return visibleEmail;
	}
}
