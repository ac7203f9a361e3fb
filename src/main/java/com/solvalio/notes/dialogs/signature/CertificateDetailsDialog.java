/*
 * Builds a dialog that shows the fields of one or more certificates as label and value tables. The
 * constructor picks the content: plain text when no certificates are given, a single scrollable
 * table for one certificate, and a tab host with one numbered tab per certificate otherwise.
 * Before display, certificates are reparsed as X.509 and passed through orderX509CertChain. When a
 * self-issued root is present, tab 1 holds the certificate farthest from it. Each table lists
 * version, subject, issuer, serial, validity dates, key algorithm and size, signature algorithm,
 * and MD5 and SHA-1 fingerprints of the encoded certificate.
 */
package com.solvalio.notes.dialogs.signature;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvalio.android.localization.Localizer;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.text.DateFormat;

public class CertificateDetailsDialog extends Dialog {

	/**
	 * Builds the tab content once, in the constructor; createTabContent returns that same view for
	 * any tag.
	 */
	private class CertificateTabFactory implements TabHost.TabContentFactory {
		View view;

		CertificateTabFactory(X509Certificate cert3) {
			this.view = buildCertificateView(cert3);
		}

		@Override
		public View createTabContent(String tag) {
			return view;
		}

	}

	/**
	 * Returns the bit length of the RSA modulus or of the DSA prime p, and 0 for any other key
	 * type; a 2048-bit RSA key gives 2048.
	 */
	private int keySize(PublicKey publicKey) {
		BigInteger p = null;
		if (publicKey instanceof RSAKey) {
			p = ((RSAKey) publicKey).getModulus();
		} else if (publicKey instanceof DSAKey) {
			p = ((DSAKey) publicKey).getParams().getP();
		} else {
			return 0;
		}

		return p.bitLength();
	}

	private View buildCertificateView(X509Certificate cert) {

		// A medium-length date with a long-form time, used for both validity dates.
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);

		TableLayout tLayout = new TableLayout(getContext());

		TextView lblVersion = new TextView(getContext());
		lblVersion.setTextColor(Color.LTGRAY);
		lblVersion.setText(Localizer.getString("Version") + ": ");
		TextView versionTabKey = new TextView(getContext());
		versionTabKey.setTextColor(Color.LTGRAY);
		versionTabKey.setText("" + cert.getVersion());
		TableRow tableRow = new TableRow(getContext());
		tableRow.addView(lblVersion);
		tableRow.addView(versionTabKey);
		tLayout.addView(tableRow);

		TextView lblSubject = new TextView(getContext());
		lblSubject.setText(Localizer.getString("Subject") + ": ");
		lblSubject.setTextColor(Color.LTGRAY);
		TextView subjectTabKey = new TextView(getContext());
		subjectTabKey.setText(cert.getSubjectDN().toString());
		subjectTabKey.setTextColor(Color.LTGRAY);
		tableRow = new TableRow(getContext());
		tableRow.addView(lblSubject);
		tableRow.addView(subjectTabKey);
		tLayout.addView(tableRow);

		TextView lblIssuer = new TextView(getContext());
		lblIssuer.setText(Localizer.getString("Issuer") + ": ");
		lblIssuer.setTextColor(Color.LTGRAY);
		TextView issuerTabKey = new TextView(getContext());
		issuerTabKey.setText(cert.getIssuerDN().toString());
		issuerTabKey.setTextColor(Color.LTGRAY);
		tableRow = new TableRow(getContext());
		tableRow.addView(lblIssuer);
		tableRow.addView(issuerTabKey);
		tLayout.addView(tableRow);

		TextView lblSerialNumber = new TextView(getContext());
		lblSerialNumber.setTextColor(Color.LTGRAY);
		lblSerialNumber.setText(Localizer.getString("SerialNumber") + ": ");
		TextView serialNumberTabKey = new TextView(getContext());
		serialNumberTabKey.setTextColor(Color.LTGRAY);
		// The serial bytes are read as an unsigned magnitude and printed as upper-case hex; a
		// serial of 255 has bytes 00 FF and prints as FF.
		serialNumberTabKey.setText(""
				+ new BigInteger(1, cert.getSerialNumber().toByteArray()).toString(16).toUpperCase());
		tableRow = new TableRow(getContext());
		tableRow.addView(lblSerialNumber);
		tableRow.addView(serialNumberTabKey);
		tLayout.addView(tableRow);

		TextView lblValidFrom = new TextView(getContext());
		lblValidFrom.setTextColor(Color.LTGRAY);
		lblValidFrom.setText(Localizer.getString("ValidFrom") + ": ");
		TextView validFromTabKey = new TextView(getContext());
		validFromTabKey.setTextColor(Color.LTGRAY);
		validFromTabKey.setText(dateFormat.format(cert.getNotBefore()));
		tableRow = new TableRow(getContext());
		tableRow.addView(lblValidFrom);
		tableRow.addView(validFromTabKey);
		tLayout.addView(tableRow);

		TextView lblValidUntil = new TextView(getContext());
		lblValidUntil.setTextColor(Color.LTGRAY);
		lblValidUntil.setText(Localizer.getString("ValidUntil") + ": ");
		TextView validUntilTabKey = new TextView(getContext());
		validUntilTabKey.setTextColor(Color.LTGRAY);
		validUntilTabKey.setText(dateFormat.format(cert.getNotAfter()));
		tableRow = new TableRow(getContext());
		tableRow.addView(lblValidUntil);
		tableRow.addView(validUntilTabKey);
		tLayout.addView(tableRow);

		TextView lblPublicKey = new TextView(getContext());
		lblPublicKey.setTextColor(Color.LTGRAY);
		lblPublicKey.setText(Localizer.getString("PublicKey") + ": ");
		TextView publicKeyTabKey = new TextView(getContext());
		publicKeyTabKey.setTextColor(Color.LTGRAY);
		// Shows the algorithm name with the size from keySize, for example RSA (2048 bits); other
		// key types show 0 bits.
		publicKeyTabKey.setText(cert.getPublicKey().getAlgorithm() + " (" + keySize(cert.getPublicKey())
				+ " bits)");
		tableRow = new TableRow(getContext());
		tableRow.addView(lblPublicKey);
		tableRow.addView(publicKeyTabKey);
		tLayout.addView(tableRow);

		TextView lblSignatureAlgorithm = new TextView(getContext());
		lblSignatureAlgorithm.setTextColor(Color.LTGRAY);
		lblSignatureAlgorithm.setText(Localizer.getString("SignatureAlgorithm") + ": ");
		TextView signatureAlgorithmTabKey = new TextView(getContext());
		signatureAlgorithmTabKey.setTextColor(Color.LTGRAY);
		signatureAlgorithmTabKey.setText(cert.getSigAlgName());
		tableRow = new TableRow(getContext());
		tableRow.addView(lblSignatureAlgorithm);
		tableRow.addView(signatureAlgorithmTabKey);
		tLayout.addView(tableRow);

		// Stays null when encoding fails, which selects the error rows below instead of the
		// fingerprint rows.
		byte[] encodedCert = null;
		try {
			encodedCert = cert.getEncoded();
		} catch (CertificateEncodingException e1) {			
			TextView lblMD5Fingerprint = new TextView(getContext());
			lblMD5Fingerprint.setTextColor(Color.LTGRAY);
			lblMD5Fingerprint.setText(Localizer.getString("MD5Fingerprint") + ": ");
			TextView md5FingerprintTabKey = new TextView(getContext());
			md5FingerprintTabKey.setText(e1.getMessage());
			md5FingerprintTabKey.setTextColor(Color.RED);
			tableRow = new TableRow(getContext());
			tableRow.addView(lblMD5Fingerprint);
			tableRow.addView(md5FingerprintTabKey);
			tLayout.addView(tableRow);

			TextView lblSHA1Fingerprint = new TextView(getContext());
			lblSHA1Fingerprint.setTextColor(Color.LTGRAY);
			lblSHA1Fingerprint.setText(Localizer.getString("SHA1Fingerprint") + ": ");
			TextView SHA1FingerprintTabKey = new TextView(getContext());
			SHA1FingerprintTabKey.setText(e1.getMessage());
			SHA1FingerprintTabKey.setTextColor(Color.RED);
			tableRow = new TableRow(getContext());
			tableRow.addView(lblSHA1Fingerprint);
			tableRow.addView(SHA1FingerprintTabKey);
			tLayout.addView(tableRow);
		}
		
		if (encodedCert != null) {
			TextView lblMD5Fingerprint = new TextView(getContext());
			lblMD5Fingerprint.setTextColor(Color.LTGRAY);
			lblMD5Fingerprint.setText(Localizer.getString("MD5Fingerprint") + ": ");
			TextView md5FingerprintTabKey = new TextView(getContext());
			md5FingerprintTabKey.setTextColor(Color.LTGRAY);
			md5FingerprintTabKey.setText(fingerprint(encodedCert, "MD5"));
			tableRow = new TableRow(getContext());
			tableRow.addView(lblMD5Fingerprint);
			tableRow.addView(md5FingerprintTabKey);
			tLayout.addView(tableRow);

			TextView lblSHA1Fingerprint = new TextView(getContext());
			lblSHA1Fingerprint.setTextColor(Color.LTGRAY);
			lblSHA1Fingerprint.setText(Localizer.getString("SHA1Fingerprint") + ": ");
			TextView SHA1FingerprintTabKey = new TextView(getContext());
			SHA1FingerprintTabKey.setTextColor(Color.LTGRAY);
			SHA1FingerprintTabKey.setText(fingerprint(encodedCert, "SHA1"));
			tableRow = new TableRow(getContext());
			tableRow.addView(lblSHA1Fingerprint);
			tableRow.addView(SHA1FingerprintTabKey);
			tLayout.addView(tableRow);

		}
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT);
		tLayout.setLayoutParams(layoutParams);

		// Horizontal scrolling lets long subject and issuer names run past the dialog width.
		HorizontalScrollView sv = new HorizontalScrollView(getContext());
		int padding = ErrorDialogHelper.dpToPx(5, getContext());
		sv.setPadding(padding, 0, padding, padding);
		sv.addView(tLayout);

		return sv;
	}

	private TabHost buildCertificateTabs(Certificate[] certs) {

		// tabs

		TabWidget tabWidget = new TabWidget(getContext());
		// TabHost.setup() finds its tab strip and content frame by these framework ids, so the ids
		// must be set and both views added before setup() runs.
		tabWidget.setId(android.R.id.tabs);
		tabWidget.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));

		FrameLayout tabContent = new FrameLayout(getContext());
		tabContent.setId(android.R.id.tabcontent);
		tabContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		layout.addView(tabWidget);
		layout.addView(tabContent);

		TabHost tabHost = new TabHost(getContext(), null);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		tabHost.setId(android.R.id.tabhost);
		tabHost.addView(layout);
		// Must run before any addTab call.
		tabHost.setup();
		
		if (certs != null) {
			try {
				// A parse failure here happens before any tab is added, so the host comes back
				// empty after the error is shown.
				X509Certificate[] x509Certs = toX509Certificates(certs);
				x509Certs = orderX509CertChain(x509Certs);

				if (x509Certs != null && x509Certs.length > 0) {
					for (int i = 0; i < x509Certs.length; i++) {
						TabHost.TabSpec spec = tabHost.newTabSpec("tab" + i);
						// Tabs are labelled 1, 2, 3 in chain order, with tags tab0, tab1 and so
						// on.
						spec.setIndicator("" + (i + 1));
						spec.setContent(new CertificateTabFactory(x509Certs[i]));
						tabHost.addTab(spec);
					}
				}
			} catch (CertificateException e) {
				ErrorDialogHelper.showError(getOwnerActivity(), e);
			}
		}
		
		// Halves the height in each tab indicator's layout params; only the tabs added above exist
		// at this point.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			View child = tabWidget.getChildAt(i);
			child.getLayoutParams().height = child.getLayoutParams().height / 2;
		}

		return tabHost;
	}

	/**
	 * Hashes the encoded certificate with the named digest and returns colon-separated upper-case
	 * hex pairs, or null when the platform lacks the algorithm.
	 */
	private String fingerprint(byte[] encodedCert, String algorithm) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		byte[] digest = md.digest(encodedCert);
		BigInteger uint = new BigInteger(1, digest);
		StringBuffer hex = new StringBuffer(uint.toString(16).toUpperCase());

		// BigInteger drops leading zero nibbles, so '0's are put back at the front until every
		// digest byte has its two-digit pair.
		while (hex.length() < digest.length * 2)
			hex.insert(0, '0');

		// Each pair plus its colon takes three characters, so colons go at 2, 5, 8 and so on while
		// the loop rereads the growing length; 0A1B2C becomes 0A:1B:2C, and a single pair gets no
		// colon.
		if (hex.length() > 2) {
			for (int i = 2; i < hex.length(); i += 3) {
				hex.insert(i, ':');
			}
		}
		return hex.toString();
	}

	public CertificateDetailsDialog(Context ctx, Certificate[] certs) {
		super(ctx);
		this.setCanceledOnTouchOutside(true);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(createContent(certs));
	}

	private View createContent(Certificate[] certs) {
		// A null array shows a plain message; an empty array falls through to the tab view, which
		// then has no tabs.
		if (certs == null) {
			TextView tv = new TextView(getContext());
			tv.setText("No certificate found");
			return tv;
		}  else if (certs.length == 1) {
			try {
				X509Certificate[] cert2 = toX509Certificates(certs);
				cert2 = orderX509CertChain(cert2);
				// Ordering one certificate gives an array of length one either way, so index 0 is
				// present.
				return buildCertificateView(cert2[0]);
			} catch (CertificateException e) {
				ErrorDialogHelper.showError(getOwnerActivity(), e);
				TextView tv = new TextView(getContext());
				tv.setText(e.getMessage());
				return tv;
			}
		} else {
			return buildCertificateTabs(certs);
		}
	}

	/**
	 * Reparses each certificate from its encoded bytes through an X.509 factory so every entry can
	 * be cast to X509Certificate; an encoding or parse failure propagates as CertificateException.
	 */
	private X509Certificate[] toX509Certificates(Certificate[] certs) throws CertificateException {
		X509Certificate[] certs2 = new X509Certificate[certs.length];
		
		for (int i = 0; i < certs.length; i++) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			certs2[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certs[i].getEncoded()));
		}
		return certs2;
	}

	/**
	 * Orders certificates from end entity to root by walking down from a self-issued certificate.
	 * Every self-issued certificate is collected first, and the last one found becomes the start.
	 * Each step then adds the first not-yet-taken certificate whose issuer matches the current
	 * subject, and the collected list is reversed. For input R (root), L (leaf), I (intermediate),
	 * R is collected, then I, then L, giving L, I, R. Certificates the walk never reaches are left
	 * out. With no self-issued certificate, the input array is returned as it is.
	 */
	public X509Certificate[] orderX509CertChain(X509Certificate[] x509Certs) {
		// Works on a copy, so the caller's array order stays as it was.
		X509Certificate[] certChain = x509Certs.clone();
		X509Certificate[] tempCerts = new X509Certificate[x509Certs.length];
		int tempNum = 0;
		X509Certificate rootCert = null;
		for (int i = 0; i < certChain.length; i++) {
			if (certChain[i].getIssuerDN().equals(certChain[i].getSubjectDN())) {
				rootCert = certChain[i];
				tempCerts[tempNum] = rootCert;
				tempNum++;
			}
		}

		if (rootCert != null) {
			boolean found = false;
			X509Certificate parentCert = rootCert;
			do {
				found = false;
				for (int i = 0; i < certChain.length; i++) {
					if (certChain[i].getIssuerDN().equals(parentCert.getSubjectDN())) {
						X509Certificate cert = certChain[i];
						// Stops a certificate already taken, such as a self-issued one, from matching
						// again; the walk takes the first match at each step and ends when no new
						// child is found.
						if (cert != parentCert && !containsCert(tempCerts, tempNum, cert)) {
							parentCert = cert;
							tempCerts[tempNum] = cert;
							tempNum++;
							found = true;
							break;
						}
					}
				}
			} while (found);

			// Trims the array to the filled slots before reversing.
			X509Certificate[] tempCerts2 = new X509Certificate[tempNum];
			System.arraycopy(tempCerts, 0, tempCerts2, 0, tempNum);
			tempCerts = tempCerts2;

			X509Certificate[] tempCertChain = new X509Certificate[tempCerts.length];
			for (int i = 0; i < tempCerts.length; i++) {
				tempCertChain[i] = tempCerts[tempCerts.length - 1 - i];
			}
			return tempCertChain;
		}
		return x509Certs;
	}

	/**
	 * Compares by reference and scans only the first count slots, the ones filled so far.
	 */
	private static boolean containsCert(X509Certificate[] certs, int count, X509Certificate cert) {
		for (int i = 0; i < count; i++) {
			if (certs[i] == cert) {
				return true;
			}
		}
		return false;
	}

}
