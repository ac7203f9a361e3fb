package de.melrobex.signosign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import com.solvalio.android.pdf.SignatureAppearance;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.annotations.WidgetSignature;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import com.solvalio.viewer.listeners.DocumentListener;
import de.melrobex.signosign.helperclasses.AndroidFunctions;
import de.melrobex.signosign.helperclasses.HardwareKeystore;
import de.melrobex.signosign.helperclasses.MyNotesView;
import de.melrobex.signosign.helperclasses.MyToast;
import de.melrobex.signosign.helperclasses.SampleRate;
import de.melrobex.signosign.signature.SignatureEncoder;
import de.melrobex.signosign.subclasses.SignData;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import org.json.JSONObject;

/**
 * Activity that shows the PDF and handles the signing flow; it is the DocumentListener of the
 * viewer.
 */
public class Main extends Activity implements DocumentListener {

	private MyNotesView m_PDFViewer;
	// parameters for the pdf handling
	private String ExtentedPageSetup = "";
	// pieces of the default certificate password
	private static String mitte2 = "CERT_";
	/**
	 * The default certificate password is built from these three pieces in the order start2,
	 * mitte2, ende2.
	 */
	private static String start2 = "YOUR_";
	private static String ende2 = "PASSWORD";
	// device and software values written into the signature
	String deviceModel = Build.MODEL;
	String websiteUrl = "https://www.vendor.example";
	String pendingText = "";
	String appVersion = "2.1.3";
	String homepageUrl = "https://www.vendor.example";
	String imagePath = "";
	String softwareMaker = "Example Vendor Ltd";
	String licenseKeyPart = "7B67B";

	// for the position of the gps signature
	static String myPosition = "";
	// software license value
	public static int isLicense = -1;

	private View m_LastTouchedView = null;
	private Bitmap photo = null;

	boolean bioKeyAvailable = false;
	boolean awaitingCapture = false;
	boolean archivingInProgress = false;
	// variables for signing position
	WidgetSignature signatureWidget = null;
	/**
	 * Index 0 and 1 hold the left and top of an existing field's widget, with top shifted by the
	 * preceding pages. Index 4 to 7 hold x, y, width and height of a new field. Index 8, when
	 * above 0, overrides the page reported afterwards.
	 */
	float[] signRect = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Signs the open document with the captured signature image and biometric data from the
	 * intent, writes the result to a new temp file and reloads the viewer from it. Errors are only
	 * logged, and the buttons are switched back on at the end.
	 */
	private void insertSignature(Intent data) {
		this.archivingInProgress = true;
		SharedPreferences pfs = this.getSharedPreferences(this.getPackageName()
				+ "_preferences", Activity.MODE_PRIVATE);
		String signatureFieldName="";
		Log.d(getString(R.string.ApplicationTag), "sgnprozessid(getnewFile)");

		String newFile = getTempFile();
		try {

			// setting Font for Signature
			StandardFontTF.mAssetMgr = this.getAssets();

			PDFDocument Dokument = this.m_PDFViewer.getDocument();

			// Open form fields are closed before the document is read or saved.
			MyNotesView.checkFormFieldsClosed(Dokument);

			String oldFile = Dokument.getPDFSource().getPath();
			
			// A document with no file path is saved to a temp file first, because its bytes are
			// read back from that path for the biometric encoding.
			if (oldFile == null){
				Log.d(getString(R.string.ApplicationTag), "sgnprozessid(getnewFile)");
				// String.replace changes every dot, so "/x/a.pdf" becomes "/x/a_temp.pdf".
				oldFile = getTempFile().replace(".", "_temp.");
				Dokument.saveDocument(oldFile);
			}

			// The field name carries the capture time with hours as kk (1 to 24), so two
			// signatures in the same second get the same name.
			signatureFieldName = "sigfield_" + DateFormat.format("yyyy-MM-dd_kkmmss", new Date());

			int pageindex = 0;
			// While a capture is pending, a new signature field is added at the chosen position on
			// the page under it.
			if (this.awaitingCapture) {
				// get the entered value for pageindex
				float[] position = getSigningPosition();
				if (position[0] == -1) {
					Log.e(getString(R.string.ApplicationTag),
							"Signatur ausserhalb des Dokumentes");
				}
				pageindex = (int) position[0];
				PDFPage page = Dokument.getPage(pageindex);

				// The rectangle depends on the page rotation. Any rotation other than 0, 90, 180
				// or 270 adds no field.
				switch (page.getPageRotation()) {
				case 0:
					page.addSignatureField(
							signatureFieldName,
							new RectF(this.signRect[4],
									this.signRect[5] - position[1],
									this.signRect[4] + this.signRect[6],
									this.signRect[5] + this.signRect[7]
											- position[1]));
					break;
				case 90:
					// At 90 degrees the axes swap: the x value runs along y, measured back from
					// the paper height.
					float top = this.signRect[5] - position[1];
					float left = (int) page.getPaperHeight()
							- this.signRect[4];
					float right = this.signRect[5] - position[1]
							+ this.signRect[7];
					float bottom = (int) page.getPaperHeight()
							- this.signRect[4] - this.signRect[6];

					page.addSignatureField(
							signatureFieldName,
							new RectF(top, left, right, bottom));
					break;
				case 180:
					top = this.m_PDFViewer.getDocument()
							.getPage(pageindex).getPaperWidth()
							- this.signRect[4];
					left = this.m_PDFViewer.getDocument()
							.getPage(pageindex).getPaperHeight()
							- this.signRect[5] - position[1];
					right = this.m_PDFViewer.getDocument()
							.getPage(pageindex).getPaperWidth()
							- this.signRect[4]
							- this.signRect[6];
					bottom = this.m_PDFViewer.getDocument()
							.getPage(pageindex).getPaperHeight()
							- this.signRect[5] - position[1]
							- this.signRect[7];

					page.addSignatureField(
							signatureFieldName,
							new RectF(top, left, right, bottom));
					break;
				case 270:
					// At 270 degrees the vertical offset is measured back from the paper width.
					top = this.m_PDFViewer.getDocument()
							.getPage(pageindex).getPaperWidth()
							- (this.signRect[5] - position[1]);
					left = this.signRect[4];
					right = this.m_PDFViewer.getDocument()
							.getPage(pageindex).getPaperWidth()
							- (this.signRect[5] - position[1]) - this.signRect[7];
					bottom = this.signRect[4] + this.signRect[6];

					page.addSignatureField(
							signatureFieldName,
							new RectF(top, left, right, bottom));
					break;
				default:
					break;
				}
			}

			SignatureField field;
			if (this.awaitingCapture == false) {
				if (this.signatureWidget == null) {
					field = null;
					// The first unsigned field is taken. If every field is signed, the last one
					// stays selected, and with no fields it stays null.
					for (int f = 0; f < Dokument.getAcroForm()
							.getSignatureFields().size(); f++) {

						field = (SignatureField) Dokument.getAcroForm()
								.getSignatureFields().get(f);

						if (field.hasBeenSigned() == false) {

							break;
						}
					}
				} else {
					field = (SignatureField) this.signatureWidget.getField();
				}

				// Only the first widget of the field gives the position.
				Annotation ann = (Widget) field.getWidgets().get(0);

				this.signRect[0] = (int) ann.getRectangle().left;
				this.signRect[1] = (int) ann.getRectangle().top;

				boolean ifound = false;
				// Finds the page holding the widget. The offset assumes every page has the height
				// of page 0: a widget on page 2 with 842-point pages gets 1684 added.
				for (int h = 0; h < Dokument.getPageCount(); h++) {
					for (Annotation fieldAnn : Dokument.getPage(h)
							.getAnnotations()) {
						if (fieldAnn == ann) {

							// shift by the height of the preceding pages
							this.signRect[1] = (int) (this.signRect[1]
									+ h * Dokument.getPage(0).getPaperHeight());
							ifound = true;

							break;

						}
					}
					if (ifound == true) {
						break;
					}
				}

			} else {
				m_LastTouchedView = null;
				field = null;
				for (int t = 0; t < Dokument.getAcroForm()
						.getSignatureFields().size(); t++) {

					field = (SignatureField) Dokument.getAcroForm()
							.getSignatureFields().get(t);
					if (field.getFieldName() == signatureFieldName) {
						break;
					}

				}
			}
			String CertificateLocation = pfs.getString("certificate", "");

			Key key = null;

			InputStream inputStream;

			Context myContext = this.getApplicationContext();

			HardwareKeystore certPasswordKeystore = new HardwareKeystore(
					myContext);
			String pwAlias = "certificate_password";
			String CertPW = start2 + mitte2 + ende2;
			// A password stored under this alias replaces the default one. The built-in
			// certificate always uses the default password.
			CertPW = certPasswordKeystore.ReadKey(pwAlias, CertPW);
			if (CertificateLocation == "") {
				inputStream = getResources().openRawResource(R.raw.certificate);
				CertPW = start2 + mitte2 + ende2;
			} else {

				inputStream = new FileInputStream(CertificateLocation);
			}

			KeyStore keystore = KeyStore.getInstance("PKCS12");
			keystore.load(inputStream, CertPW.toCharArray());
			inputStream.close();
			String alias = "";
			Enumeration<String> aliasList = keystore.aliases();
			// The first alias that yields a key is used. If none does, the last alias listed is
			// kept.
			while (aliasList.hasMoreElements()) {

				alias = aliasList.nextElement();

				try {
					key = keystore.getKey(alias, CertPW.toCharArray());

					if (key != null) {
						break;
					} else {
						Log.d(getString(R.string.ApplicationTag),
								key.toString());
					}
				} catch (Exception x) {
					Log.d(getString(R.string.ApplicationTag),
							x.getMessage());
				}

			}

			X509Certificate cert = (X509Certificate) keystore
					.getCertificate(alias);

			// check that a public key is available to receive biodata

			this.bioKeyAvailable = true;
			Key realpublickey = null;

			realpublickey = AndroidFunctions.getPublicKeyForBioSignature(
					Main.this, this);

			if (realpublickey == null) {
				// biometric data is needed for the certificate
				this.bioKeyAvailable = false;
			}
			// Without a public key for the biometric data, the capture state is reset and nothing
			// is signed.
			if (!this.bioKeyAvailable) {
				// without the key the signing process is finished here
				this.awaitingCapture = false;
				this.signatureWidget = null;
				switchButtonsOn();
				return;
			}
			cert.getIssuerDN();

			SignatureAppearance sa = new SignatureAppearance();
			sa.setImageCompression(0);

			byte[] imgByte = data.getByteArrayExtra("signoSign.signData");
			Bitmap bmp = BitmapFactory.decodeByteArray(imgByte, 0,
					data.getByteArrayExtra("signoSign.signData").length);

			// Any license value other than 0 stamps the demo mark onto the image.
			if (isLicense != 0) {
				bmp = AndroidFunctions.addDemoChop(bmp, this);
			}

			// The photo is merged under the signature once and then cleared, so the next signature
			// has no photo.
			if (photo != null) {

				if (pfs.getBoolean("signatureopacity", true)) {
					bmp = AndroidFunctions.combineImages(
							AndroidFunctions.adjustOpacity(photo, 120), bmp);
				} else {
					bmp = AndroidFunctions.combineImages(photo, bmp);
				}
				photo = null;
			}
			sa.setImage(bmp);

			// Put the sign's transparency.
			sa.setImageTransparency(1.0f);

			// Default
			sa.setVisibleName(false);
			sa.setVisibleMisc(false);

			try {

				// Create a signInfo object that has certificate and
				// signatureAppearance.
				SigningInformation signingInfo = new SigningInformation(keystore,
						alias, CertPW);
				signingInfo.setSignatureAppearance(sa);

				ArrayList listdata = (ArrayList) SignData
						.deserializeObject(
								data.getSerializableExtra("signoSign.signData.bio"),
								this);

				WindowManager window = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				// Load the file to the stream
				byte[] oldDocument = null;
				FileInputStream fin = null;
				// If reading fails, oldDocument stays null and that is what goes to the encoder.
				try{
					fin = new FileInputStream(oldFile);
					BufferedInputStream bin = new BufferedInputStream(fin);
					DataInputStream dis = new DataInputStream(bin);
					oldDocument = AndroidFunctions.toByteArray(dis);
				} catch (Exception ex){}
				byte[] encrypted = null;

				// check if Biometrics are enabled.
				int sampleRate = 50;
				if (pfs.getBoolean("getBiometric", false))
					sampleRate = SampleRate.getSampleRate(listdata);


				if (pfs.getBoolean("getBiometric", false)) {
					encrypted = SignatureEncoder.getCryptedSignature(listdata,
							(float) dm.widthPixels, (float) dm.heightPixels,
							(float) dm.widthPixels, (float) dm.heightPixels,
							(float) dm.widthPixels, (float) dm.heightPixels,
							AndroidFunctions.getMacAddress(this), AndroidFunctions
									.getLocalIpAddress(this), this.pendingText,
							deviceModel, oldDocument, realpublickey, oldFile ,sampleRate);

				} else {

					// Without biometrics the screen size is scaled so its longer side is 640. For
					// example, 1920x1080 gives a factor of 3 and a size of 640x360.
					float maxSideMM = 640;
					float bottomX = (float) dm.widthPixels;
					float bottomY = (float) dm.heightPixels;

					float maxside = bottomX > bottomY ? bottomX : bottomY;
					float factor = maxside / maxSideMM;

					bottomX = bottomX / factor;
					bottomY = bottomY / factor;

					encrypted = SignatureEncoder.getCryptedSignature(listdata,
							bottomX, bottomY, bottomX,
							bottomY, bottomX, bottomY, AndroidFunctions
									.getMacAddress(this), AndroidFunctions
									.getLocalIpAddress(this), this.pendingText,
							deviceModel, oldDocument, realpublickey, oldFile ,sampleRate);
				}

				PackageInfo pInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);


				signingInfo.setCustomProperty("bPRO_sigDeviceModel",
						this.deviceModel);

				signingInfo.setCustomProperty("bPRO_sigDeviceMakerContact",
						this.websiteUrl);

				String buId = Build.MANUFACTURER;

				signingInfo.setCustomProperty("bPRO_sigDeviceMaker", buId);


				signingInfo.setCustomProperty("bPRO_sigDeviceId",
						this.pendingText);

				signingInfo.setCustomProperty("bPRO_sigVersion",
						this.appVersion);


				// The encrypted biometric block is stored Base64 encoded with CRLF line breaks.
				signingInfo.setCustomProperty("bPRO_sigBioData",
						Base64.encodeToString(encrypted, Base64.CRLF));

				signingInfo.setCustomProperty("bPRO_sigSoftwareVersion",
						pInfo.versionName);

				signingInfo.setCustomProperty(
						"bPRO_sigSoftwareMakerContact", this.homepageUrl);

				String adbeBuild = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><SignatureMetaData><signaturDeviceHersteller>"
						+ buId
						+ "</signaturDeviceHersteller>"
						+ "<signaturDeviceHerstellerKontakt></signaturDeviceHerstellerKontakt>"
						+ "<signaturDeviceId>"
						+ this.pendingText
						+ "</signaturDeviceId>"
						+ "<signaturDeviceModel>"
						+ deviceModel
						+ "</signaturDeviceModel>"
						+ "<signaturSoftwareHersteller>Example Vendor Ltd</signaturSoftwareHersteller>"
						+ "<signaturSoftwareHerstellerKontakt>"
						+ this.websiteUrl
						+ "</signaturSoftwareHerstellerKontakt>"
						+ "<signaturSoftwareVersion>"
						+ pInfo.versionName
						+ "</signaturSoftwareVersion>"
						+ "<sonstiges>"
						+ "<Miscellaneous>"
						+ "<macaddress>"
						+ AndroidFunctions.getLocalIpAddress(this)
						+ "</macaddress>"
						+ "<machine>"
						+ this.pendingText
						+ "</machine>"
						+ "<userId>"
						+ this.getName()
						+ "</userId>"
						+ "</Miscellaneous>"
						+ "</sonstiges>" + "</SignatureMetaData>";
				signingInfo.setCustomProperty("ADBE_Build", adbeBuild);

				signingInfo.setCustomProperty("bPRO_sigBioCertRef",
						AndroidFunctions.getbPRO_sigBioCertRef(Main.this, this));

				signingInfo.setCustomProperty("bPRO_sigSoftwareMaker",
						this.softwareMaker);

				// The cached position is used first. Otherwise it is looked up now, and an empty
				// result gives an empty location.
				String location = "";
				if (myPosition.length() > 0) {
					location = myPosition;
				} else {
					location = Main.getMyPosition(this);
					if (location.length() == 0) {
						location = "";
					}
				}

				signingInfo.setLocation(location);

				// Signing writes to newFile and leaves oldFile unchanged. That file is deleted
				// below, after the viewer reloads.
				Dokument.signDocument(field, signingInfo, newFile);
				AndroidFunctions.writeLogFile("Main_onActivityResult",
						"Signature Done", AndroidFunctions.MessageType.Debug, Main.this);
			} catch (Exception e) {

				AndroidFunctions.writeLogFile("Main_onActivityResult",
						e.getMessage(), AndroidFunctions.MessageType.Error, Main.this);
			}

			JSONObject obj = new JSONObject();
			float[] mydata = getSigningPosition();
			float addHeight =0;
			// A page set in signRect[8] replaces the reported page, and its height offset is added
			// to posY.
			if (this.signRect[8] >0){
				addHeight = getPageSizes(Dokument, (int)this.signRect[8]);
				mydata[0] = this.signRect[8];
			}
			// Cleared so the next signature does not reuse the override.
			this.signRect[8] = 0;
			if (mydata[0] == -1) {
				Log.e(getString(R.string.ApplicationTag),
						"Signatur ausserhalb des Dokumentes");
			}
			obj.put("page", mydata[0]);
			// For 0 and 180 degree pages x and y are reported as they are. For 90 and 270 degrees
			// they are swapped.
			if (m_PDFViewer.getDocument().getPage(pageindex).getPageRotation() == 0
					|| m_PDFViewer.getDocument().getPage(pageindex)
							.getPageRotation() == 180) {
				obj.put("posX", this.signRect[4]);
				obj.put("posY", (int)this.signRect[5] + addHeight);
			} else {
				obj.put("posX", this.signRect[5]);
				obj.put("posY", this.signRect[4] + mydata[1]);
			}
			obj.put("zoom", m_PDFViewer.getCurrentScale());

			// The position and zoom are kept as JSON so the reloaded document can be restored to
			// the same view.
			ExtentedPageSetup = obj.toString();
			loadFromUri(newFile);
			try
			{
				// The source file is removed only after the viewer has switched to the signed
				// copy.
				File tempfile = new File(oldFile);
				if (tempfile.exists()){
					tempfile.delete();
				}
			}catch (Exception ex)
			{
				MyToast.showToast( ex.getMessage(), Main.this );
				AndroidFunctions.writeLogFile("Main_onActivityResult", ex.getMessage(), AndroidFunctions.MessageType.Error, Main.this);
			}
		} catch (Exception ex) {
			AndroidFunctions.writeLogFile("Main_onActivityResult",
					ex.getMessage(), AndroidFunctions.MessageType.Error, Main.this);
		}
		switchButtonsOn();
	}
}
