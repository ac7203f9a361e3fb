package de.melrobex.signosign;
import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.identity.client.IAuthenticationResult;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.listeners.DocumentListener;
import de.melrobex.signosign.OneDrive.OneDriveActivity;
import de.melrobex.signosign.helperclasses.AndroidFileFunctions;
import de.melrobex.signosign.helperclasses.AndroidFunctions;
import de.melrobex.signosign.helperclasses.HardwareKeystore;
import de.melrobex.signosign.helperclasses.MyNotesView;
import de.melrobex.signosign.helperclasses.MyToast;
import de.melrobex.signosign.signostorage.ArchivDocument;
import de.melrobex.signosign.signostorage.StoreDocument;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Main extends Activity implements DocumentListener {
    private MyNotesView m_PDFViewer;
	private static String sFILEDESTINATION = "";
	private static Uri caURI;
	public static String storageDocumentID = "";
	static String archivFilePath = "";
	String pendingText = "";
	String codeS = "7B67B";
	boolean archivingInProgress = false;
	OneDriveBuildMode oneDriveBuildMode = OneDriveBuildMode.OpenFileBrowser;
	private String origFileNameDeleteOnArchiv = "";
	private String origFileNameWithPath = "";
	String xfdfFilePath = "";


	public enum FileArchivTyp {
		Archiv,
		Save;
	}

	private void archiving(FileArchivTyp fileArchivTyp) {
		archivingInProgress = false;
		PDFDocument m_pdfDoc = m_PDFViewer.getDocument();
		String origFileNameWithPath = m_pdfDoc.getPDFSource().getPath();
		String archivFileNameWithoutPath = "";

		SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// A configured signoStorageURL sends the document to storage; otherwise it is written to
		// the local file system.
		if (settings.getString("signoStorageURL", "").length() > 0) {
			archivFileNameWithoutPath = getArchivFileWithoutPath(fileArchivTyp);
			new ArchivDocument(this, storageDocumentID, archivFileNameWithoutPath, getpdfBinary(origFileNameWithPath));
			// Result code 2027 marks storage archiving; 2020 marks file archiving and 2028 the
			// custom storage upload.
			setResult(2027, new Intent());
			hideArchivProgressDialog();

		} else {
			if (archivFilePath.length() > 0)
				archivToFileSystem(m_pdfDoc, origFileNameWithPath, getArchivFile(fileArchivTyp), fileArchivTyp);
			else
				archivToFileSystem(m_pdfDoc, origFileNameWithPath, getArchivFile(fileArchivTyp), fileArchivTyp);

			// Cleared so a path set while building a mail is not reused by the next archiving.
			archivFilePath = "";
		}



	}


	private void blockOrientationChange() {
		int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		Configuration config = getResources().getConfiguration();
		int tempOrientation = config.orientation;
		switch (tempOrientation) {
			case Configuration.ORIENTATION_LANDSCAPE:

				// Rotation 0 or 90 in landscape means normal landscape; 180 or 270 means the
				// device is upside down, so the reversed orientation is locked to keep the current
				// view.
				if ((rotation == Surface.ROTATION_0)
						|| (rotation == Surface.ROTATION_90)) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

				} else {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				break;

			case Configuration.ORIENTATION_PORTRAIT:
				// In portrait, rotation 0 or 270 locks normal portrait, the others reverse
				// portrait.
				if ((rotation == Surface.ROTATION_0)
						|| (rotation == Surface.ROTATION_270)) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
				break;
		}
	}


	private void buildOneDriveGraph(IAuthenticationResult authenticationResult) {
		// Use this token to authenticate to the Graph API

		final String accessToken = authenticationResult.getAccessToken();
		graphServiceClient = GraphServiceClient.builder().authenticationProvider(
				new IAuthenticationProvider() {
					@Override
					public void authenticateRequest(final IHttpRequest request) {
						Log.d("OneDrive", "Authenticating request," + request.getRequestUrl());
						// Every Graph request carries the access token captured at build time;
						// once it expires, the client has to be rebuilt from a new authentication
						// result.
						request.addHeader("Authorization", "Bearer " + accessToken);
						request.addHeader("debug", "all");
					}
				}).buildClient();
		if (oneDriveProgressDialog.isShowing()) {
			oneDriveProgressDialog.dismiss();
		}

		// OpenFileBrowser opens the OneDrive browser with an empty item ID (request 1348);
		// ArchivFile uploads the current document.
		if (oneDriveBuildMode == OneDriveBuildMode.OpenFileBrowser) {
			Intent myIntent = new Intent(this, OneDriveActivity.class);
			myIntent.putExtra("itemID", "");
			startActivityForResult(myIntent, 1348);
		} else if (oneDriveBuildMode == OneDriveBuildMode.ArchivFile) {
			archivToOneDrive();
		}
		// The mode falls back to OpenFileBrowser after each build, so an archive request applies
		// to one authentication only.
		oneDriveBuildMode = OneDriveBuildMode.OpenFileBrowser;
	}

	private boolean canSend(int isreason) {
		PDFDocument pdfDoc = m_PDFViewer.getDocument();
		// get all sign fields
		try {
			for (int i = 0; i < pdfDoc.getAcroForm().getSignatureFields().size(); i++) {

				SignatureField sigFld = (SignatureField) pdfDoc.getAcroForm().getSignatureFields().get(i);
				if (sigFld.hasBeenSigned() == false) {
					if (isreason == 1) {
						return false;
					} else if (sigFld.isRequired()) {
						return false;
					}
				}
			}
		} catch (Exception ex) {
			// A form that cannot be read is treated as sendable rather than blocking the send.
			return true;
		}
		return true;
	}


	/**
	 * Checks the required permissions and requests the missing ones.
	 * @param checkCameraPermission whether the camera and image permissions are required
	 * @return true if no permission is missing
	 */
	private boolean checkAndRequestRequiredPermissions(boolean checkCameraPermission) {


		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// The list is rebuilt on each call so permissions from an earlier request are not asked
		// again.
		listPermissionsNeeded = new ArrayList<>();
		if (checkCameraPermission) {
			addPermisstion(Manifest.permission.CAMERA);
			// READ_MEDIA_IMAGES exists only from API 33, so it is requested only there.
			if (currentapiVersion >= Build.VERSION_CODES.TIRAMISU) addPermisstion(Manifest.permission.READ_MEDIA_IMAGES);
		}
		if (!listPermissionsNeeded.isEmpty()) {
			// Request code 1 marks this request; false means the result callback must finish the
			// action.
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
			return false;
		}
		return true;
	}

	private boolean checkSMTPSettings() {
		SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		if (settings.getString("SMTPUserName", "").length() == 0) {

			MyToast.showToast(getString(R.string.NoSMTPUserName), this);
			return false;
		}
		HardwareKeystore hardwareKeystore = new HardwareKeystore(getApplicationContext());
		// The password lives in the hardware keystore while the other SMTP settings come from
		// shared preferences.
		if (hardwareKeystore.ReadKey("SMTPPassword", "").length() == 0) {
			MyToast.showToast(getString(R.string.NoSMTPPassword), this);
			return false;
		}
		if (settings.getString("SMTPServer", "").length() == 0) {
			MyToast.showToast(getString(R.string.NoSMTPServer), this);
			return false;
		}
		if (settings.getString("SMTPPort", "").length() == 0) {
			MyToast.showToast(getString(R.string.NoSMTPPort), this);
			return false;
		}
		if (settings.getString("SMTPFrom", "").length() == 0) {
			MyToast.showToast(getString(R.string.NoSMTPFrom), this);
			return false;
		}
		if (settings.getString("SMTPSendTo", "").length() == 0) {
			// A missing SMTPSendTo is accepted when the document itself supplies recipient
			// addresses.
			if (getMailsFromDocument().length() == 0) {
				MyToast.showToast(getString(R.string.NoSMTPSendTo), this);
				return false;
			}

		}
		return true;
	}


    final void copyFileToArchiv(PDFDocument pdfDoc, String fileSourceName, String fileDestinationName, FileArchivTyp fileArchivTyp) {
        try {
            SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

            // Same source and destination: the document is saved in place and nothing is deleted
            // or announced; the other branch writes a new file and then removes the source.
            if (fileSourceName != null && fileSourceName.equals(fileDestinationName)) {
                pdfDoc.saveDocument();
                if (settings.getBoolean("useXFDFOnArchiv", false)) {
                    String xfdfSourceFile = pdfDoc.getPDFSource().getPath().toString();
                    // Replaces the text after the last dot with ".xfdf"; a path without a dot
                    // makes lastIndexOf return -1 and substring throws.
                    xfdfFilePath = xfdfSourceFile.substring(0, xfdfSourceFile.lastIndexOf(".")) + ".xfdf";
                    try {
                        pdfDoc.getAcroForm().exportAsXFDF(xfdfFilePath, true);
                    } catch (Exception e) {
                        Log.e(getString(R.string.ApplicationTag), e.getMessage());
                    }
                }
            }
            else {
                pdfDoc.saveDocument(fileDestinationName);
                if (fileArchivTyp == FileArchivTyp.Archiv)
                    MyToast.showToast(getString(R.string.documentarchived), this);
                else
                    MyToast.showToast(getString(R.string.documentsaved), this);

                AndroidFunctions.writeLogFile("archiving", getString(R.string.documentarchived), AndroidFunctions.MessageType.Information, this);
                if (settings.getBoolean("useXFDFOnArchiv", false)) {
                    xfdfFilePath = fileDestinationName.substring(0, fileDestinationName.lastIndexOf(".")) + ".xfdf";
                    try {
                        pdfDoc.getAcroForm().exportAsXFDF(xfdfFilePath, true);
                    } catch (Exception e) {
                        Log.e(getString(R.string.ApplicationTag), e.getMessage());
                    }

                }


                try {
					if (fileSourceName != null) {
						File fSource = new File(fileSourceName);
						if (fSource.exists()) {
							fSource.delete();
						}
					}
					// The original file is removed too, unless it is the destination itself, which
					// would otherwise delete the archive just written.
					if ((origFileNameDeleteOnArchiv.length() > 0) && (!origFileNameDeleteOnArchiv.equals(fileDestinationName))) {
                        File fSource = new File(origFileNameDeleteOnArchiv);
                        if (fSource.exists()) {
                            fSource.delete();
                        }
                    }
                } catch (Exception ex) {
                    AndroidFunctions.writeLogFile("archiving", ex.getMessage(), AndroidFunctions.MessageType.Error, this);
                }
            }
            Intent resultIntent = new Intent();
            // The authority must match the FileProvider declared for the app, and the file must
            // lie under a path that provider exposes, or getUriForFile throws
            // IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(this, "de.melrobex.signosign.fileProvider", new File(fileDestinationName));
            resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            resultIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            resultIntent.putExtra("FILEDESTINATION", fileDestinationName);
            // setData clears the type set just above, so the result carries only the URI.
            resultIntent.setData(contentUri);
            setResult(2020, resultIntent);

            // With openOrigFile, a timestamped copy of the original is loaded for the next signing
            // and the activity stays open.
            if (settings.getBoolean("openOrigFile", false) && origFileNameWithPath.length() > 0) {
                File srcFile = new File(origFileNameWithPath);
                if (srcFile.exists()) {
                    // Pattern "kk" gives hours 1 to 24, so midnight appears as 24 rather than 00.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_kkmmssSSS");
                    dateFormat.format(new Date());

                    // Inserts a timestamp before the last four characters, so "contract.pdf"
                    // becomes e.g. "contract_2024-01-31_143005123.pdf"; assumes a four-character
                    // extension such as ".pdf" and a name longer than four characters.
                    File targetPath = new File(srcFile.getParentFile() + "/" + srcFile.getName().substring(0, srcFile.getName().length() - 4) + "_" + dateFormat.format(new Date())
                            + srcFile.getName().substring(srcFile.getName().length() - 4));
                    AndroidFileFunctions.copyFile(srcFile, targetPath);
					loadFromUri(targetPath.getPath());
                    return;
                } else {
                    if (!settings.getBoolean("doOpenFileselectAfterArchiv", false)) {
                        finish();
                        return;
                    }
                }
            } else {
                if (!settings.getBoolean("doOpenFileselectAfterArchiv", false)) {
                    finish();
                    return;
                }
            }
				// Reached only when the file selection should reopen after archiving.
				openDocument();

        } catch (IOException e) {
            MyToast.showToast(getString(R.string.tx_archiv_error_title) + "\n\n" + getString(R.string.tx_archiv_error_text).replace("XYZ", fileDestinationName), this);
            e.printStackTrace();
        } catch (PDFException e) {
            e.printStackTrace();
        }
    }




    private void createGraphServiceClientForArchiv() {
		// The mode must be set before startOneDrive, because buildOneDriveGraph reads it when
		// authentication completes.
		oneDriveBuildMode = OneDriveBuildMode.ArchivFile;
		startOneDrive();
	}

	private Message createMessage(Session session) throws MessagingException, UnsupportedEncodingException {

		SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(settings.getString("SMTPFrom", ""), ""));
		String mails = getMailsFromDocument();
		if (mails.length() > 0) {
			// Addresses taken from the document are separated by ";"; each becomes its own TO
			// recipient, and the configured SMTPSendTo is added after them.
			String[] mailArray = mails.split(";");
			for (String mail : mailArray) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(mail, ""));
			}
		}
		if (settings.getString("SMTPSendTo", "").length() > 0)
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(settings.getString("SMTPSendTo", ""), ""));
		message.setSubject(settings.getString("SMTPSubject", ""));
		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setText(settings.getString("SMTPBody", ""));

		PDFDocument m_pdfDoc = m_PDFViewer.getDocument();
		MimeBodyPart attachmentBodyPart = new MimeBodyPart();
		DataSource source = new FileDataSource(m_pdfDoc.getPDFSource().getPath());
		attachmentBodyPart.setDataHandler(new DataHandler(source));
		// Also stores the archive path in the static archivFilePath, which archiving later checks
		// and clears.
		archivFilePath = getArchivFile(FileArchivTyp.Archiv);
		// The attachment is named after the archive file while its content is read from the
		// currently open PDF.
		attachmentBodyPart.setFileName(archivFilePath.substring(archivFilePath.lastIndexOf("/") + 1));
		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(bodyPart);
		multipart.addBodyPart(attachmentBodyPart);

		if (settings.getBoolean("useSMTPXFDF", false)) {
			//create xfdf
			String xfdfSourceFile = m_pdfDoc.getPDFSource().getPath().toString();
			xfdfFilePath = xfdfSourceFile.substring(0, xfdfSourceFile.lastIndexOf(".")) + ".xfdf";
			try {
				m_pdfDoc.getAcroForm().exportAsXFDF(xfdfFilePath, true);
			} catch (Exception e) {
				Log.e(getString(R.string.ApplicationTag), e.getMessage());
			}
			// attach xfdf to the mail
			bodyPart = new MimeBodyPart();
			source = new FileDataSource(xfdfFilePath);
			bodyPart.setDataHandler(new DataHandler(source));
			bodyPart.setFileName(source.getName());
			multipart.addBodyPart(bodyPart);
		}
		message.setContent(multipart);
		return message;
	}

	private Session createSessionObject() {
		SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

		Properties properties = new Properties();
		properties.put("mail.smtp.auth", "true");

		if (settings.getBoolean("useSMTPSSL", false)) {
			// Port 465 uses implicit SSL from the first byte; any other port with SSL enabled must
			// upgrade with mandatory STARTTLS.
			if (settings.getString("SMTPPort", "").equals("465")) {
				properties.put("mail.smtp.ssl.enable", "true");
				properties.put("mail.smtp.starttls.enable", "false");
				properties.put("mail.smtp.starttls.required", "false");
			} else {
				properties.put("mail.smtp.ssl.enable", "false");
				properties.put("mail.smtp.starttls.enable", "true");
				properties.put("mail.smtp.starttls.required", "true");
			}
		} else {
			properties.put("mail.smtp.ssl.enable", "false");
			// Without SSL, port 587 still tries STARTTLS opportunistically, since
			// starttls.required stays false.
			if (settings.getString("SMTPPort", "").equals("587")) {
				properties.put("mail.smtp.starttls.enable", "true");
			} else {
				properties.put("mail.smtp.starttls.enable", "false");
			}
			properties.put("mail.smtp.starttls.required", "false");
		}
		properties.put("mail.smtp.debug", "true");

		properties.put("mail.smtp.host", settings.getString("SMTPServer", ""));
		properties.put("mail.smtp.port", settings.getString("SMTPPort", ""));
		HardwareKeystore hardwareKeystore = new HardwareKeystore(getApplicationContext());
		// The authenticator reads user name and password on each login, so changed settings take
		// effect without rebuilding the session.
		Session session = Session.getInstance(properties, new javax.mail.Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(settings.getString("SMTPUserName", ""), hardwareKeystore.ReadKey("SMTPPassword", ""));
			}
		});
		return session;
	}

	private void customArchiving() {
		PDFDocument m_pdfDoc = m_PDFViewer.getDocument();
		m_pdfDoc.getPDFSource().getPath();
		String fileSourceName = m_pdfDoc.getPDFSource().getPath();


		SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		String archivFileNameWithPath = getArchivFile(FileArchivTyp.Archiv);

		try {
			m_pdfDoc.saveDocument(archivFileNameWithPath);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (PDFException e) {
			e.printStackTrace();
		}



		// The source is removed after saving even if the save failed, as the exceptions above are
		// only printed.
		File fSource = new File(fileSourceName);
		if (fSource.exists()) {
			fSource.delete();
		}


		if (settings.getString("signoStorageURL", "").length() > 0) {
			// A new UUID is assigned only when no storage document ID exists yet, so an existing
			// ID is reused.
			if (storageDocumentID.length() == 0) storageDocumentID = UUID.randomUUID().toString();
			new StoreDocument(this, storageDocumentID, getArchivFileWithoutPath(FileArchivTyp.Archiv), getpdfBinary(archivFileNameWithPath));
			setResult(2028, new Intent());
			finish();

		} else {

			try {
				Intent openDrive = new Intent(Intent.ACTION_SEND);
				openDrive.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				caURI = FileProvider.getUriForFile(this,
						"de.melrobex.signosign.fileProvider",
						new File(archivFileNameWithPath));
				sFILEDESTINATION = archivFileNameWithPath;
				// Without configured values the share intent goes to the Gmail compose activity.
				openDrive.setClassName(settings.getString("customArchivPackageName", "com.google.android.gm"), settings.getString("customArchivClassName", "com.google.android.gm.ComposeActivityGmail"));
				openDrive.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				openDrive.putExtra(Intent.EXTRA_TEXT, getString(R.string.mailcomment) + " " + getString(R.string.app_name));
				openDrive.putExtra(Intent.EXTRA_STREAM, caURI);
				openDrive.setData(caURI);
				openDrive.setType("text/plain");
				// Request code 1340 identifies this share in onActivityResult; sFILEDESTINATION
				// and caURI keep the target for that callback.
				startActivityForResult(openDrive, 1340);
			} catch (Exception ex) {
				AndroidFunctions.writeLogFile("customArchiv", ex.getMessage(), AndroidFunctions.MessageType.Error, this);
			}

		}

	}

	/**
	 * Deletes the directory tree depth first, because a directory can only be removed once empty;
	 * returns whether the top entry itself was deleted.
	 */
	private boolean deleteTempFiles(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isDirectory()) {
						deleteTempFiles(child);
					} else {
						child.delete();
					}
				}
			}
		}

		return file.delete();
	}


	enum OneDriveBuildMode {
		OpenFileBrowser,
		ArchivFile
	}

	public static IGraphServiceClient graphServiceClient;
    private ProgressDialog oneDriveProgressDialog;
    private List<String> listPermissionsNeeded;
}
