/*
 * Shows the validation status of one signature form field in a dialog with a coloured status icon
 * beside the title. The content is a text block built from the field's validity text and signer
 * details, followed by a button that opens a CertificateDetailsDialog on the certificates held by
 * the field's validator. The constructor requests the left-icon window feature before setting the
 * content view and sets the icon drawable afterwards.
 */
package com.solvalio.notes.dialogs.signature;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.form.acroform.SignatureFormField;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.text.DateFormat;

public class SignatureValidationDialog extends Dialog {
	/**
	 * Title icon showing the signature state: a check mark, a cross or a question mark.
	 */
	private class StatusIconDrawable extends Drawable {
		private Paint paint;
		private SignatureValidity validity;
		private float density = 1;

		/**
		 * Fixes colour, stroke and text settings here from the validity; draw tests the same two
		 * flags in the same order, so both agree on the case: all valid is green, not valid is
		 * red, anything else is blue.
		 */
		public StatusIconDrawable(SignatureValidity validity) {
			this.density = getContext().getResources().getDisplayMetrics().density;

			this.validity = validity;
			paint = new Paint();

			if (validity.isAllValid()) {
				paint.setColor(Color.rgb(0, 255, 0));
				paint.setStrokeWidth(3 * density);
			} else if (validity.isNotValid()) {
				paint.setColor(Color.rgb(255, 0, 0));
				paint.setStrokeWidth(3 * density);
			} else {
				paint.setColor(Color.rgb(0, 0, 255));
				paint.setTextSize(25 * density);
				paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
				paint.setAntiAlias(true);
				paint.setSubpixelText(true);
			}
		}

		@Override
		public void draw(Canvas canvas) {
			if (validity.isAllValid()) {
				// Coordinates are raw pixels inside roughly a 50 by 50 square; only the stroke
				// width and text size are scaled by density.
				canvas.drawLine(0, 30, 18, 41, paint);
				canvas.drawLine(18, 41, 50, 6, paint);
			} else if (validity.isNotValid()) {
				paint.setColor(Color.rgb(255, 0, 0));

				canvas.drawLine(0, 0, 50, 50, paint);
				canvas.drawLine(0, 50, 50, 0, paint);
			} else {
				Rect bounds = new Rect();
				String txt = "?";
				paint.getTextBounds(txt, 0, 1, bounds);
				// Reset here because the previous draw ended in STROKE style.
				paint.setStyle(Paint.Style.FILL);
				// The baseline sits 2 pixels below the glyph height, so the mark starts near the
				// top edge; drawing it filled and then stroked thickens the outline.
				canvas.drawText(txt, 1, bounds.height() + 2, paint);
				paint.setColor(Color.BLUE);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawText(txt, 1, bounds.height() + 2, paint);
			}
		}

		@Override
		public int getOpacity() {
			return 0;
		}

		/**
		 * Alpha and colour filters are ignored, so neither changes the icon.
		 */
		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}
	}

	private TextView buildValidityView(SignatureFormField field) {
		final int padding = ErrorDialogHelper.dpToPx(5, getContext());

		// Each line is label, tab, value; the hash algorithm line appears only when the
		// signed-data string is present.
		StringBuffer validationText = new StringBuffer(field.getSignatureValidity().getValidityText());
		validationText.append("\n\n");
		validationText.append(Localizer.getString("Signer") + ":\t" + field.getSignName() + "\n");
		if (field.getSignedDataString() != null) {
			validationText.append(Localizer.getString("HashAlgorithm") + ":\t" + field.getSignedDataString() + "\n");
		}

		if (field.getSignDateTime() != null) {
			validationText.append(Localizer.getString("Date") + ":\t"
					+ DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(field.getSignDateTime()) + "\n");
		} else {
			// Without a sign date, a fixed placeholder is shown instead of a formatted date.
			validationText.append(Localizer.getString("Date") + ":\t" + "\t" + "tnull" + "\n");
		}

		validationText.append(Localizer.getString("Reason") + ":\t" + valueOrNotAvailable(field.getSignReason()) + "\n");

		validationText.append(Localizer.getString("Location") + ":\t" + valueOrNotAvailable(field.getSignLocation()));

		TextView signerValidationTV = new TextView(getContext());
		signerValidationTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		signerValidationTV.setPadding(padding, padding, padding, padding);
		signerValidationTV.setText(validationText.toString());
		signerValidationTV.setTextColor(Color.LTGRAY);

		return signerValidationTV;
	}

	/**
	 * Used for both reason and location; null becomes the localized not-available text in angle
	 * brackets.
	 */
	private String valueOrNotAvailable(String signLocation) {
		return signLocation == null ? "<" + Localizer.getString("NotAvailable") + ">" : signLocation;
	}

	private View createContentView(final SignatureFormField field) {
		// button

		Button btnCertDetails = new Button(getContext());
		btnCertDetails.setText(Localizer.getString("CertificateDetails"));

		btnCertDetails.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Certificates are fetched from the validator on each click, and each press opens
				// a new dialog.
				new CertificateDetailsDialog(getContext(), field.getValidator().getCertificates()).show();
			}
		});

		LinearLayout.LayoutParams bLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding = ErrorDialogHelper.dpToPx(5, getContext());
		bLayoutParams.setMargins(0, padding, 0, 0);
		// Centres the button under the text with a 5 dp gap above it.
		bLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		btnCertDetails.setLayoutParams(bLayoutParams);

		// center layout

		LinearLayout lLayout = new LinearLayout(getContext());
		lLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,
				Gravity.CENTER));
		lLayout.setOrientation(LinearLayout.VERTICAL);
		lLayout.addView(buildValidityView(field));
		lLayout.addView(btnCertDetails);

		return lLayout;
	}

	public SignatureValidationDialog(Context context, final SignatureFormField field) {
		super(context);
		this.setCanceledOnTouchOutside(true);
		// Must come before setContentView, and setFeatureDrawable below needs this feature already
		// requested.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.setTitle(Localizer.getString("SignatureValidationStatus"));

		setContentView(createContentView(field));

		setFeatureDrawable(Window.FEATURE_LEFT_ICON, new StatusIconDrawable(field.getSignatureValidity()));

	}

}
