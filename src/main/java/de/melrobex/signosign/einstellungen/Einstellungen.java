/*
 * Runs the app's settings screen on the old preference framework. It loads the preference tree
 * from XML, writes missing defaults, then fills every summary and enabled state from the shared
 * preferences file named after the package plus "_preferences". Clicks open input dialogs, list
 * dialogs, a folder chooser, a file selector or another activity; each result is written back to
 * that file, and most paths then call setSummaries so that dependent preferences follow. The
 * certificate password and the SMTP password go to HardwareKeystore instead. Leaving the screen is
 * gated by the certificate password check and the upload server check. onResume shows the state of
 * four runtime permissions.
 */
package de.melrobex.signosign.einstellungen;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.melrobex.signosign.R;
import de.melrobex.signosign.fileselector.FileOperation;
import de.melrobex.signosign.fileselector.FileSelector;
import de.melrobex.signosign.fileselector.OnHandleFileListener;
import de.melrobex.signosign.helperclasses.AndroidFunctions;
import de.melrobex.signosign.helperclasses.Crypt;
import de.melrobex.signosign.helperclasses.FolderSelectDlg;
import de.melrobex.signosign.helperclasses.HardwareKeystore;
import de.melrobex.signosign.helperclasses.MyToast;
import de.melrobex.signosign.subclasses.Dialog;
import de.melrobex.signosign.subclasses.DialogInput;
import de.melrobex.signosign.subclasses.DialogListViewActivity;
import de.melrobex.signosign.subclasses.DialogTextInput;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds one piece of state shared across methods: invalidPassword. checkCertificatePassword and
 * onCreate set it, and onBackPressed reads it to decide whether leaving needs confirmation.
 */
public class Einstellungen extends PreferenceActivity {
    /**
     * Created once in onCreate and reused by the incoming, outgoing and log folder preferences,
     * which only overwrite the FolderSelectType extra before each launch.
     */
    Intent folderSelectIntent;
    Intent maxPressureIntent;
    /**
     * True while the certificate password check last failed for a configured certificate;
     * onBackPressed asks for confirmation while it is set.
     */
    boolean invalidPassword = false;
	/**
	 * Request code for the max pressure activity; onActivityResult stores the returned pressure
	 * only when the result carries this code, while folder picks use request code 1.
	 */
	private int intent_MaxPressure = 1234;

	/**
	 * Both codes go to FileSelector as its reference and come back in fileHandler.handleFile,
	 * where they select whether the chosen path is stored under "certificate_bio" or
	 * "certificate".
	 */
	protected final int bioCertificateRequestCode = 4711;
    protected final int certificateRequestCode = 4813;

    /**
     * Refreshes the certificate password preference. With no stored "certificate" path, the
     * preference is only disabled, and both its summary and invalidPassword keep their previous
     * values. Otherwise AndroidFunctions.checkCertificatePassword decides between a red summary
     * with the wrong-password text appended (flag set) and a green one (flag cleared). Any
     * exception is swallowed, so a failure leaves the summary and the flag as they were.
     */
    private void checkCertificatePassword(){
        try{
            Preference password =
                    findPreference("certificate_password");
            Resources rs = getResources();
            CharSequence certificate_password =
                    rs.getString(R.string.tx_certificate_password_adv);
            SharedPreferences prefs =
                    getSharedPreferences(getPackageName() + "_preferences", 0);
            String certificateFile = prefs.getString("certificate", "");
            // An empty string is the default for a missing key, so "no certificate chosen" and
            // "certificate key removed" both land here.
            if (certificateFile.equals("")){
                password.setEnabled(false);
            } else {
                password.setEnabled(true);
                certificateFile = prefs.getString("certificate",
                        rs.getString(R.string.democertificate));
                certificateFile = certificateFile.replace("/mnt", "");
                // The outcome of this check is what onBackPressed later acts on through
                // invalidPassword.
                if (!AndroidFunctions.checkCertificatePassword(this, "")){
                    certificate_password =
							certificate_password +
				            "\n" +
				            rs.getString(R.string.tx_wrongPassword);
                    // subSequence over the whole length followed by toString turns the
                    // CharSequence into a plain String for the SpannableString. The colour span
                    // then covers the entire summary, from 0 to its length.
                    Spannable summary =
                    		new SpannableString(
		                    		certificate_password.subSequence(0,
				                    certificate_password.length()).toString());
                    summary.setSpan(new ForegroundColorSpan(Color.RED),
		                    0, summary.length(),
		                    0);
                    password.setSummary(summary);
                    invalidPassword = true;
                } else {
                    Spannable summary =
                    		new SpannableString(
		                    		certificate_password.subSequence(0,
				                    certificate_password.length()).toString());
                    summary.setSpan(new ForegroundColorSpan(Color.GREEN),
		                    0, summary.length(),
		                    0);
                    password.setSummary(summary);
                    invalidPassword = false;
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Only archive type "3" needs an upload URL, and for it the method just tests that url_server
     * is non-empty; the URL pattern is checked in setSummaries instead. Every other type,
     * including a missing key (default "1"), returns true.
     */
    private boolean checkUploadServer(){
        Resources rs = getResources();
        SharedPreferences prefs =
                getSharedPreferences(getPackageName() + "_preferences", 0);

        String archivType =  prefs.getString("archivtyp", "1");
        if (archivType.equals("3")){
            String url = prefs.getString("url_server", "");
            if (url.equals("")){
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Linear search for the first entry equal to value. A value that is not found and an empty
     * array both give 0, so list dialogs then preselect their first item. Example: "3" in
     * {"1","2","3"} gives 2, while "9" gives 0, the same as a real match on the first entry.
     */
    private int getValuePosInArray(String value, String[] values){
        for (int i = 0; i < values.length; i++){
            if (values[i].equals(value)) return i;
        }
        return 0;
    }

    /**
     * Yes/no dialog shown when leaving with a failed certificate password. YES does not leave at
     * once; it goes on to the upload server check, so both conditions are confirmed one after the
     * other. NO or dismissal keeps the activity open.
     */
    private void messageOnInvalidePassword(){
        FragmentManager fm = getFragmentManager();
        Dialog d = new Dialog();
        d.setTitle(getString(R.string.tx_closing_setting_title));
        d.setMessage(getString(R.string.tx_closing_setting_text));
        d.setNegativeButton(getString(R.string.no));
        d.setPositiveButton(getString(R.string.yes));
        d.setCommunicator(new Dialog.Communicator() {
            @Override
            public void onDialogMessage(Dialog.MessageReturn m) {
                if (m == Dialog.MessageReturn.YES){
                    if (!checkUploadServer()){
                        messageOnInvalideUploadURL();
                    } else {
                        // The qualified super call reaches PreferenceActivity.onBackPressed
                        // directly. Calling the overridden onBackPressed here would show the
                        // password dialog again.
                        Einstellungen.super.onBackPressed();
                    }
                }
            }
        });
        d.show (fm, "myDialog");
    }

    /**
     * Yes/no dialog shown when archive type "3" has no upload URL. YES switches the archive type
     * back to "1", the value that checkUploadServer accepts, and then leaves. Any other answer
     * keeps the screen open with the setting unchanged.
     */
    private void messageOnInvalideUploadURL(){
        FragmentManager fm = getFragmentManager();
        Dialog d = new Dialog();
        d.setTitle(getString(R.string.tx_closing_setting_title));
        d.setMessage(getString(R.string.tx_closing_setting_textServerURL));
        d.setNegativeButton(getString(R.string.no));
        d.setPositiveButton(getString(R.string.yes));
        d.setCommunicator(new Dialog.Communicator() {
            @Override
            public void onDialogMessage(Dialog.MessageReturn m) {
                if (m == Dialog.MessageReturn.YES){
                    Editor editor =
                            getSharedPreferences(getPackageName() + "_preferences", 0).edit();
                    // commit writes synchronously, so the reset archive type is stored before the
                    // activity finishes.
                    editor.putString("archivtyp", "1");
                    editor.commit();
                    Einstellungen.super.onBackPressed();
                }
            }
        });
        d.show (fm, "myDialog");
    }

    /**
     * Shows a checkbox list dialog for one setting. It preselects the entry whose value matches
     * the stored one, and on selection stores listValues[which] and refreshes every summary.
     * listItems and listValues must be parallel arrays of equal length, because the chosen index
     * into the items list is used to index the values.
     */
    final void openListSelectOrigFile(
            final String settingKey,
            final String title,
            final String[] listItems,
            final String[] listValues){
        FragmentManager fm = getFragmentManager();

        final DialogListViewActivity d = new DialogListViewActivity();
        d.setListType(DialogListViewActivity.ListType.CheckboxList);

        SharedPreferences prefs =
                getSharedPreferences(getPackageName() + "_preferences", 0);
        // A missing key reads as "0"; if "0" is not among listValues, getValuePosInArray still
        // returns index 0.
        String prvSetting = prefs.getString(settingKey, "0");
        int prvIndex = getValuePosInArray(prvSetting, listValues);
        d.setValue(prvIndex);


        d.setTitle(title);
        ArrayList<String> alItems = new ArrayList<String>();
        // Arrays.asList is a fixed-size view over the array, so it is copied into a separate
        // ArrayList before being handed to the dialog.
        List<String> tmp = Arrays.asList (listItems);
        alItems =  new ArrayList<String>(tmp);
        d.setList(alItems);
        // A failure while registering the callback is only logged at debug level, and the dialog
        // is still shown below.
        try {
            d.setCommunicator(new DialogListViewActivity.Communicator() {
                          @Override
                          public void onDialogMessage(int which) {
                              Editor editor =
                                      getSharedPreferences(
                                              getPackageName() +
                                                      "_preferences", 0).edit();
                              editor.putString(settingKey,
                                      "" + listValues[which]);
                              editor.commit();
                              // setSummaries recomputes the enabled states that depend on this
                              // value, not only its summary text.
                              setSummaries();
                          }
                      }
            );
        } catch (Exception ex){
            Log.d(getApplicationContext().getString(R.string.ApplicationTag),
                    ex.getMessage());
        }
        d.show(fm, "myDialog");
    }

    /**
     * Attaches a text input dialog to a preference. The dialog is prefilled with the stored value,
     * except for the protection password, and receives the regular expression and the message for
     * input that does not match. On YES the text is stored under key, hashed with
     * Crypt.generateHashedPass for "ProtectByPasswordString" and unchanged for every other key,
     * and then setSummaries refreshes the screen.
     */
    private void setOnPreferenceClickListener(final Preference preference,
	final String title, final String key, final boolean inputTypePassword,
	final String regularExpression, final String regularExpressionMessage) {
        preference.setOnPreferenceClickListener(
                 new OnPreferenceClickListener() {
                     @Override
                     public boolean onPreferenceClick(Preference arg0) {
                         FragmentManager fm = getFragmentManager();
                         final SharedPreferences prefs =
                                 getSharedPreferences(getPackageName() +
                                         "_preferences", 0);
                         final DialogInput d = new DialogInput();
                         d.setTitle(title);
                         d.setNegativeButton(getApplicationContext()
		                                 .getString(R.string.cancel));
                         d.setPositiveButton(getApplicationContext()
		                                 .getString(R.string.btn_ok));
                         d.setInputTypePassword(inputTypePassword);
                         // The settings password is kept only as its hash, which is not shown.
                         d.setMessage(key.equals("ProtectByPasswordString") ? "" : prefs.getString(key, ""));
                         d.setRegularExpression(regularExpression);
                         d.setRegularExpressionMessage(regularExpressionMessage);
                         d.setCommunicator(new DialogInput.Communicator() {
                                     @Override
                                     public void onDialogMessage(
                                             DialogInput.MessageReturn m,
                                             String message) {
                                         if (m == DialogInput.MessageReturn.YES) {
                                             Editor editor = prefs.edit();
                                             // Only the protection password is stored as a hash;
                                             // every other key keeps the text exactly as typed.
                                             if (key.equals("ProtectByPasswordString")){
                                                 editor.putString(key,
                                                         Crypt.generateHashedPass(message));
                                             } else {
                                                 editor.putString(key, message);
                                             }
                                             editor.commit();
                                             // For url_server this re-runs the URL pattern check
                                             // in setSummaries, which can reopen the URL dialog if
                                             // the saved text still does not match.
                                             setSummaries();
                                         }
                                     }
                                 }
                         );
                         d.show(fm, "myDialog");
                         return true;
                     }
                 }
        );
    }

	/**
	 * Sets up one SMTP preference. The summary starts as the stored value, except for the password
	 * and the body. The body is edited with DialogTextInput and every other key with DialogInput.
	 * The password is read from and written to HardwareKeystore rather than the preferences file,
	 * so on this path it never becomes a summary and is never stored in the preferences file.
	 */
	private void setOnPreferenceClickListenerForSMTP(
			final Preference preference,
			final String key,
			final String title,
			final boolean inputTypePassword,
			final String regularExpression,
			final String regularExpressionMessage){
		final SharedPreferences prefs =
				getSharedPreferences(getPackageName() +
						"_preferences", 0);

		// The password and the body are the two keys whose stored text is not shown as a summary.
		if (!key.equals("SMTPPassword") && !key.equals("SMTPBody")){
			preference.setSummary(prefs.getString(key, ""));
		}
		if (key.equals("SMTPBody")){
		preference.setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						FragmentManager fm = getFragmentManager();
						final DialogTextInput d = new DialogTextInput();
						d.setTitle(title);
						d.setNegativeButton(getApplicationContext()
								.getString(R.string.cancel));
						d.setPositiveButton(getApplicationContext()
								.getString(R.string.btn_ok));
						d.setMessage(
								prefs.getString(key, ""));
						d.setInputTypePassword(inputTypePassword);
						d.setRegularExpression(regularExpression);
						d.setRegularExpressionMessage(
								regularExpressionMessage);
						d.setCommunicator(
								new DialogTextInput.Communicator() {
									@Override
									public void onDialogMessage(
											DialogTextInput.MessageReturn m,
											String message) {
										// Saving the body leaves the summary untouched, because
										// the body is never displayed as one.
										if (m ==
												DialogTextInput.MessageReturn.YES) {
											Editor editor = prefs.edit();
											editor.putString(key, message);
											editor.commit();
										}
									}
								}
						);
						d.show(fm, "myDialog");
						return true;
					}
				}
		);
		} else {
			preference.setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {
							FragmentManager fm = getFragmentManager();
							final DialogInput d = new DialogInput();
							d.setTitle(title);
							d.setNegativeButton(getApplicationContext()
									.getString(R.string.cancel));
							d.setPositiveButton(getApplicationContext()
									.getString(R.string.btn_ok));
							if (!key.equals("SMTPPassword")) {
								d.setMessage(prefs.getString(key, ""));
							} else {
								// The password field is prefilled from the keystore, with "" when
								// nothing has been stored yet.
								d.setMessage(
									new HardwareKeystore(
											getApplicationContext())
											.ReadKey("SMTPPassword", ""));
							}
							d.setInputTypePassword(inputTypePassword);
							d.setRegularExpression(regularExpression);
							d.setRegularExpressionMessage(
									regularExpressionMessage);
							d.setCommunicator(
									new DialogInput.Communicator() {
										@Override
										public void onDialogMessage(
												DialogInput.MessageReturn m,
												String message) {
											if (m ==
													DialogInput.MessageReturn.YES) {
												if (!key.equals("SMTPPassword")){
													Editor editor = prefs.edit();
													editor.putString(key, message);
													editor.commit();
													// The summary is set directly here, since
													// setSummaries only enables or disables the SMTP
													// preferences and never writes their texts.
													preference.setSummary(message);
												} else{
													new HardwareKeystore(
															getApplicationContext())
															.WriteKey("SMTPPassword",
																	message);
												}
											}
										}
									}
							);
							d.show(fm, "myDialog");
							return true;
						}
					}
			);
		}
	}


    private void setOnPreferenceClickListenerSelectedList(
            final Preference preference,
            final String settingKey,
            final String title,
            final String[] listItems,
            final String[] listValues){
        preference.setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        FragmentManager fm = getFragmentManager();

                        final DialogListViewActivity d = new DialogListViewActivity();
                        d.setListType(DialogListViewActivity.ListType.CheckboxList);
                        final SharedPreferences prefs =
                                getSharedPreferences(getPackageName() +
                                        "_preferences", 0);

                        String prvSetting = prefs.getString(settingKey, "0");
                        int prvIndex = getValuePosInArray(prvSetting, listValues);
                        d.setValue(prvIndex);


                        d.setTitle(title);
                        ArrayList<String> alItems = new ArrayList<String>();
                        List<String> tmp = Arrays.asList (listItems);
                        alItems =  new ArrayList<String>(tmp);
                        d.setList(alItems);
                        try {
                            d.setCommunicator(new DialogListViewActivity.Communicator() {
							  @Override
							  public void onDialogMessage(int which) {
								  Editor editor = prefs.edit();
								  editor.putString(settingKey, "" +
										  listValues[which]);
								  editor.commit();
								  setSummaries();
							  }
						  }
                            );
                        } catch (Exception ex){
                            Log.d(getApplicationContext()
		                            .getString(R.string.ApplicationTag),
		                            ex.getMessage());
                        }
                        d.show(fm, "myDialog");
                        return true;
                    }
                }
        );
    }

	private void setOnPreferenceClickListenerSelectedListOrigFile(
			final Preference preference,
			final String settingsKey,
			final String title,
			final String[] listItems,
			final String[] listValues) {
		preference.setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						openListSelectOrigFile(settingsKey,
							title,
							listItems,
							listValues);
						return true;
					}
				}
		);
	}

	/**
	 * Registers the dialogs for eight SMTP keys. It is called from onResume, so listeners and
	 * summaries are set again each time the screen returns to the foreground. The port must match
	 * "^\d+$", one or more digits: "587" passes and "58a" fails. Sender and recipient share one
	 * address pattern, described at the sender entry.
	 */
	private void setSMTPListner(){
		setOnPreferenceClickListenerForSMTP(
				findPreference("SMTPUserName"),
				"SMTPUserName",
				getApplicationContext()
						.getString(R.string.SMTPUserName),
				false,
				"",
				"");
		setOnPreferenceClickListenerForSMTP(
				findPreference("SMTPPassword"),
				"SMTPPassword",
				getApplicationContext()
						.getString(R.string.SMTPPassword),
				true,
				"",
				"");
		setOnPreferenceClickListenerForSMTP(
				findPreference("SMTPServer"),
				"SMTPServer",
				getApplicationContext()
						.getString(R.string.SMTPServer),
				false,
				"",
				"");
		setOnPreferenceClickListenerForSMTP(
				findPreference("SMTPPort"),
				"SMTPPort",
				getApplicationContext()
						.getString(R.string.SMTPPort),
				false,
				"^\\d+$",
				getApplicationContext()
						.getString(R.string.SMTPPortMustBeNumeric));
		setOnPreferenceClickListenerForSMTP(
				findPreference("SMTPFrom"),
				"SMTPFrom",
				getApplicationContext()
						.getString(R.string.SMTPFrom),
				false,
				"^[a-zA-Z0-9.!#$%&’*+/=?^_`{|}~-]+@[a-zA-Z0-9-]+(?:\\." +
						"[a-zA-Z0-9-]+)*$",
				getApplicationContext()
						.getString(R.string.invalidSenderAddress));
		setOnPreferenceClickListenerForSMTP(
				findPreference("SMTPSendTo"),
				"SMTPSendTo",
				getApplicationContext()
						.getString(R.string.SMTPSendTo),
				false,
				"^[a-zA-Z0-9.!#$%&’*+/=?^_`{|}~-]+@[a-zA-Z0-9-]+(?:\\." +
						"[a-zA-Z0-9-]+)*$",
				getApplicationContext()
						.getString(R.string.invalidRecipientAddress));
		setOnPreferenceClickListenerForSMTP(
				findPreference("SMTPSubject"),
				"SMTPSubject",
				getApplicationContext()
						.getString(R.string.SMTPSubject),
				false,
				"",
				"");
		setOnPreferenceClickListenerForSMTP(
				findPreference("SMTPBody"),
				"SMTPBody",
				getApplicationContext()
						.getString(R.string.SMTPBody),
				false,
				"",
				"");
	}

	/**
	 * Enables or disables all twelve SMTP-related preferences together, and colours the two group
	 * titles with groupSettings or gropuSettingsDisable. setSummaries calls it with the stored
	 * useSMTPMAIL flag, and the useSMTPMAIL change listener calls it with the new value before
	 * that value is saved.
	 */
	private void setSMTPSummery(boolean useMail){
		Preference smtpSettings = findPreference("SMTPSettings");
		Preference smtpUserName = findPreference("SMTPUserName");
		Preference smtpPassword = findPreference("SMTPPassword");
		Preference smtpServer = findPreference("SMTPServer");
		Preference smtpUseSSL = findPreference("useSMTPSSL");
		Preference smtpPort = findPreference("SMTPPort");
		Preference smtpMailSettings = findPreference("SMTPMailsSettings");
		Preference smtpFrom = findPreference("SMTPFrom");
		Preference smtpSendTo = findPreference("SMTPSendTo");
		Preference smtpSubject = findPreference("SMTPSubject");
		Preference smtpMessage = findPreference("SMTPBody");
		Preference smtpUseXFDF = findPreference("useSMTPXFDF");

		if (!useMail){
			smtpSettings.setEnabled(false);
			smtpUserName.setEnabled(false);
			smtpPassword.setEnabled(false);
			smtpServer.setEnabled(false);
			smtpUseSSL.setEnabled(false);
			smtpPort.setEnabled(false);
			smtpMailSettings.setEnabled(false);
			smtpFrom.setEnabled(false);
			smtpSendTo.setEnabled(false);
			smtpSubject.setEnabled(false);
			smtpMessage.setEnabled(false);
			smtpUseXFDF.setEnabled(false);

			// The title is rebuilt as a SpannableString so the colour span covers the whole text;
			// this makes the disabled group visibly different.
			Spannable title = new SpannableString(
					getString(R.string.SMTPSettings).toString());
			title.setSpan(new ForegroundColorSpan(
					ContextCompat.getColor(this, R.color.gropuSettingsDisable)),
					0,
					title.length(),
					0);
			smtpSettings.setTitle(title);

			Spannable subtitle =
					new SpannableString(getString(R.string.SMTPMailsSettings).toString());
			subtitle.setSpan(new ForegroundColorSpan(
					ContextCompat.getColor(this, R.color.gropuSettingsDisable)),
					0,
					subtitle.length(),
					0);
			smtpMailSettings.setTitle(subtitle);
		} else {
			smtpSettings.setEnabled(true);
			smtpUserName.setEnabled(true);
			smtpPassword.setEnabled(true);
			smtpServer.setEnabled(true);
			smtpUseSSL.setEnabled(true);
			smtpPort.setEnabled(true);
			smtpMailSettings.setEnabled(true);
			smtpFrom.setEnabled(true);
			smtpSendTo.setEnabled(true);
			smtpSubject.setEnabled(true);
			smtpMessage.setEnabled(true);
			smtpUseXFDF.setEnabled(true);

			Spannable title =
					new SpannableString(getString(R.string
							.SMTPSettings).toString());
			title.setSpan(new ForegroundColorSpan(ContextCompat
							.getColor(this, R.color
									.groupSettings)),
					0,
					title.length(),
					0);
			smtpSettings.setTitle(title);

			Spannable subtitle = new SpannableString(
					getString(R.string.SMTPMailsSettings).toString());
			subtitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(
					this, R.color
							.groupSettings)),
					0,
					subtitle.length(),
					0);
			smtpMailSettings.setTitle(subtitle);
		}
	}

	/**
	 * Updates the UI elements to reflect the current settings values.
	 */
	private void setSummaries()
    {
        // Every state is reset in one pass from the stored values. Some preferences are first put
        // into a base enabled state and then changed by later branches, so the final state depends
        // on the order of the blocks below.
        Resources rs = getResources();

	    final SharedPreferences prefs =
			    getSharedPreferences(getPackageName() + "_preferences", 0);

	    // When external storage cannot be read, the system root directory becomes the path shown
	    // for folder keys that have no value yet. The default is only displayed and is never
	    // stored.
	    File sdFolder = Environment.getExternalStorageDirectory();
	    if (!sdFolder.canRead()) {
		    sdFolder = Environment.getRootDirectory();
	    }

	    Preference pref = findPreference("incomingfolder");
	    pref.setSummary(
			    rs.getString(R.string.settings_incoming_folder_adv) +
			    "\n" +
			    prefs.getString("incomingfolder", sdFolder.getPath()));

	    pref = findPreference("outgoingfolder");
	    pref.setSummary(
			    rs.getString(R.string.settings_outgoing_folder_adv) +
			    "\n" +
	            prefs.getString("outgoingfolder", sdFolder.getPath()));

	    // "/mnt" is removed from the displayed path only; the stored value keeps it.
	    pref = findPreference("certificate");
	    pref.setSummary(
			    rs.getString(R.string.tx_certificate_adv) + "\n" +
	            prefs.getString("certificate",
	            rs.getString(R.string.democertificate)).replace("/mnt", ""));
	    // This runs after the certificate summary is set, so the password summary and
	    // invalidPassword follow the path currently stored.
	    checkCertificatePassword();

	    pref = findPreference("certificate_bio");

        pref.setSummary(rs.getString(R.string.tx_certificate_bio_adv) +
	        "\n" +
            prefs.getString("certificate_bio",
            rs.getString(R.string.notarcertificate)).replace("/mnt", ""));

	    // Base state: url_server disabled, token request disabled, folder preferences and save
	    // button enabled. The branches below re-enable or disable from this state, so nothing left
	    // over from an earlier call survives.
	    Preference server = findPreference("url_server");
	    server.setEnabled(false);

	    Preference saveButton = findPreference("showSaveButton");

	    pref = findPreference("OneDriveTokenRequest");
	    pref.setEnabled(false);

        findPreference("incomingfolder").setEnabled(true);
        findPreference("outgoingfolder").setEnabled(true);
        saveButton.setEnabled(true);

	    // An empty URL counts as valid and is displayed as "-", so only a non-empty URL can
	    // trigger the prompt below.
	    boolean urlIsValidePattern;
	    String url = prefs.getString("url_server", "");
	    if (url.length() == 0) {
		    urlIsValidePattern = true;
		    url = "-";
	    } else {
            String regularExpression = "^(https|ftp|file)://" +
			    "[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*" +
			    "[-a-zA-Z0-9+&@#/%=~_|]";
            urlIsValidePattern = Pattern.compile(regularExpression).
                    matcher(url).matches();
        }
        // A stored URL that does not match produces a toast and an immediate input dialog
        // prefilled with that URL. On YES it saves and calls setSummaries again, which repeats the
        // check, so the dialog returns until the text matches. Cancelling keeps the stored URL,
        // and the prompt comes back on the next refresh.
        if (!urlIsValidePattern){
	        MyToast.showToast(
	        	getApplicationContext().getString(R.string.invalidUploadServer),
		        Einstellungen.this);

	        FragmentManager fm = getFragmentManager();
	        final DialogInput d = new DialogInput();
	        d.setTitle(getApplicationContext().getString(R.string.tx_url));
	        d.setNegativeButton(getApplicationContext().getString(R.string.cancel));
	        d.setPositiveButton(getApplicationContext().getString(R.string.btn_ok));
	        d.setInputTypePassword(false);
	        d.setMessage(prefs.getString("url_server", ""));
	        d.setCommunicator(new DialogInput.Communicator() {
		                          @Override
		                          public void onDialogMessage(DialogInput.MessageReturn m, String message) {
			                          if (m == DialogInput.MessageReturn.YES) {
				                          Editor editor = prefs.edit();
				                          editor.putString("url_server", message);
				                          editor.commit();
				                          setSummaries();
			                          }
		                          }
	                          }
	        );
	        d.show(fm, "myDialog");
        }
        server.setSummary(rs.getString(R.string.uploadServer) + ": " + url);

        // Value "1" shows the filesystem summary and value "2" the string for type 2. Value "3"
        // also enables url_server. Value "4" enables the token request and disables both folder
        // preferences and the save button. Any other value leaves the summary as it was.
        pref = findPreference("archivtyp");
        if (prefs.getString("archivtyp", "1").equals("2")) {
            pref.setSummary(rs.getString(R.string.dropbox));
        } else if (prefs.getString("archivtyp", "1").equals("1")) {
            pref.setSummary(rs.getString(R.string.filesystem));
        } else if (prefs.getString("archivtyp", "1").equals("3")){
            pref.setSummary(rs.getString(R.string.uploadServer));
            server.setEnabled(true);
        } else if (prefs.getString("archivtyp", "1").equals("4")){
            pref.setSummary(rs.getString(R.string.oneDrive));
            pref = findPreference("OneDriveTokenRequest");
            pref.setEnabled(true);
            findPreference("incomingfolder").setEnabled(false);
            findPreference("outgoingfolder").setEnabled(false);
            saveButton.setEnabled(false);
        }

        // Value "3" here, like value "3" for the two picture settings below, also enables
        // url_server regardless of the archive type.
        pref = findPreference("sendsetting");
        if (prefs.getString("sendsetting", "1").equals("1")) {
            pref.setSummary(rs.getString(R.string.send_allways));
        } else if (prefs.getString("sendsetting", "1").equals("2")) {
            pref.setSummary(rs.getString(R.string.send_allsignatures));
        } else if (prefs.getString("sendsetting", "1").equals("3")) {
            pref.setSummary(rs.getString(R.string.send_allmandatory));
            server.setEnabled(true);
        }

	    Preference captureButton = findPreference("capture_picture");
	    if (prefs.getString("capture_picture", "1").equals("1")){
		    captureButton.setSummary(rs.getString(R.string.capture_cam));
	    } else if (prefs.getString("capture_picture", "1").equals("2")){
		    captureButton.setSummary(rs.getString(R.string.capture_gallery));
	    } else if (prefs.getString("capture_picture", "1").equals("3")){
		    captureButton.setSummary(rs.getString(R.string.capture_both_long));
		    server.setEnabled(true);
	    }

	    Preference openPictureButton = findPreference("insert_picture");
	    if (prefs.getString("insert_picture", "1").equals("1")){
		    openPictureButton.setSummary(rs.getString(R.string.insert_frame));
	    } else if (prefs.getString("insert_picture", "1").equals("2")){
		    openPictureButton.setSummary(rs.getString(R.string.insert_newPage));
	    } else if (prefs.getString("insert_picture", "1").equals("3")){
		    openPictureButton.setSummary(rs.getString(R.string.insert_select));
		    server.setEnabled(true);
	    }

        // openOrigFile being checked disables doUseOriginalFile. In the other direction,
        // doUseOriginalFile "2" enables openOrigFile while "1" and "3" disable it. A missing value
        // counts as "3", the default that initDefaultValues writes.
        Preference createprotokoll = findPreference("openOrigFile");
        pref = findPreference("doUseOriginalFile");
		if (prefs.getBoolean("openOrigFile", false)){
			pref.setEnabled(false);
		} else {
			pref.setEnabled(true);
		}
	    if (prefs.getString("doUseOriginalFile", "3").equals("2")){
		    pref.setSummary(rs.getString(R.string.doNotDeleteOrigFile));
            createprotokoll.setEnabled(true);
	    } else if (prefs.getString("doUseOriginalFile", "3").equals("1")){
		    pref.setSummary(rs.getString(R.string.delteOrigFile));
            createprotokoll.setEnabled(false);
	    } else if (prefs.getString("doUseOriginalFile", "3").equals("3")){
		    pref.setSummary(rs.getString(R.string.delteOrigFileOnArchiv));
            createprotokoll.setEnabled(false);
	    }

	    // The comparisons are exact and case-sensitive. A stored "#0000ff" or any colour outside
	    // the list leaves the summary unchanged, and the default "#0000FF" shows the blue string.
	    pref = findPreference("signcolor");
        String SignColor = prefs.getString("signcolor", "#0000FF");
	    if (SignColor.equals("#000000")){
		    pref.setSummary(rs.getString(R.string.black));
	    }
	    if (SignColor.equals("#FF0000")){
		    pref.setSummary(rs.getString(R.string.red));
	    }
	    if (SignColor.equals("#00FF00")){
		    pref.setSummary(rs.getString(R.string.green));
	    }
	    if (SignColor.equals("#0000FF")){
		    pref.setSummary(rs.getString(R.string.blue));
	    }
	    if (SignColor.equals("#FFD800")){
		    pref.setSummary(rs.getString(R.string.yellow));
	    }
	    if (SignColor.equals("#FF23DA")){
		    pref.setSummary(rs.getString(R.string.purple));
	    }
	    if (SignColor.equals("#FF6A00")){
		    pref.setSummary(rs.getString(R.string.orange));
	    }
	    if (SignColor.equals("#A5A5A5")){
		    pref.setSummary(rs.getString(R.string.grey));
	    }

		setSMTPSummery(prefs.getBoolean("useSMTPMAIL", false));

	    // The timestamp colour can only be chosen while signatures carry a timestamp.
	    if (!prefs.getBoolean("signaturewithtimestamp", false)) {
		    Preference timeStampColor =
				    findPreference("timestampcolor");
		    timeStampColor.setEnabled(false);
	    } else {
		    Preference timeStampColor =
				    findPreference("timestampcolor");
		    timeStampColor.setEnabled(true);
	    }
	    pref = findPreference("timestampcolor");
	    // The timestamp colour defaults to "#000000", the black entry, and is matched the same way
	    // as the signature colour.
	    SignColor = prefs.getString("timestampcolor", "#000000");
	    if (SignColor.equals("#000000")){
		    pref.setSummary(rs.getString(R.string.black));
	    }
	    if (SignColor.equals("#FF0000")){
		    pref.setSummary(rs.getString(R.string.red));
	    }
	    if (SignColor.equals("#00FF00")){
		    pref.setSummary(rs.getString(R.string.green));
	    }
	    if (SignColor.equals("#0000FF")){
		    pref.setSummary(rs.getString(R.string.blue));
	    }
	    if (SignColor.equals("#FFD800")){
		    pref.setSummary(rs.getString(R.string.yellow));
	    }
	    if (SignColor.equals("#FF23DA")){
		    pref.setSummary(rs.getString(R.string.purple));
	    }
	    if (SignColor.equals("#FF6A00")){
		    pref.setSummary(rs.getString(R.string.orange));
	    }
	    if (SignColor.equals("#A5A5A5")){
		    pref.setSummary(rs.getString(R.string.grey));
	    }

	    pref = findPreference("logging");
	    if (prefs.getString("logging", "0").equals("0")){
		    pref.setSummary(rs.getString(R.string.noLogging));
	    } else if (prefs.getString("logging", "0").equals("1")){
		    pref.setSummary(rs.getString(R.string.errorLogging));
	    } else if (prefs.getString("logging", "0").equals("2")){
		    pref.setSummary(rs.getString(R.string.infoLogging));
	    } else if (prefs.getString("logging", "0").equals("3")){
		    pref.setSummary(rs.getString(R.string.debugLogging));
	    }

	    pref = findPreference("logfolder");
	    pref.setSummary(
			    rs.getString(R.string.settings_log_folder_adv) +
			    "\n" +
			    prefs.getString("logfolder", sdFolder.getPath()));

	    // The three custom archive preferences follow showArchivCustomiceButton; its change
	    // listener in onCreate mirrors this without waiting for a refresh.
	    if (!prefs.getBoolean("showArchivCustomiceButton", false)) {
		    Preference archivPackageName =
				    findPreference("customArchivPackageName");
		    archivPackageName.setEnabled(false);
		    Preference archivClassName =
				    findPreference("customArchivClassName");
		    archivClassName.setEnabled(false);
		    Preference archivName =
				    findPreference("customArchivName");
		    archivName.setEnabled(false);
	    } else {
		    Preference archivPackageName =
				    findPreference("customArchivPackageName");
		    archivPackageName.setEnabled(true);
		    Preference archivClassName =
				    findPreference("customArchivClassName");
		    archivClassName.setEnabled(true);
		    Preference archivName =
				    findPreference("customArchivName");
		    archivName.setEnabled(true);
	    }

	    if (!prefs.getBoolean("signwithpresure", false)) {
		    Preference maxPressure = findPreference("maxpressure");
		    maxPressure.setEnabled(false);
	    } else {
		    Preference maxPressure = findPreference("maxpressure");
		    maxPressure.setEnabled(true);
	    }

	    Preference protectByPassword = findPreference("ProtectByPasswordString");
	    // A missing key reads as "password", so the masked summary appears even before anything is
	    // set. Only a stored empty string clears it, and the stored value is a hash, never the
	    // text that was typed.
	    if (prefs.getString("ProtectByPasswordString", "password").length() > 0) {
		    protectByPassword.setSummary("*******");
	    } else {
		    protectByPassword.setSummary("");
	    }
	    if (!prefs.getBoolean("ProtectByPassword", false)) {
		    protectByPassword.setEnabled(false);
	    } else {
		    protectByPassword.setEnabled(true);
	    }
    }

    /**
     * Returns a new spannable with the whole text in grey; onResume uses it for the four
     * permission titles.
     */
    Spannable greySpannable(String text) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(Color.GRAY), 0,
                spannable.length(), 0);
        return spannable;
    }

    /**
     * Detects missing keys by reading them with sentinel defaults ("-1" and "test") and then
     * writes the real defaults: "3" for doUseOriginalFile, "#0000FF" for signcolor and "#000000"
     * for timestampcolor. A stored value that equals a sentinel is overwritten as well. onCreate
     * runs this before setSummaries, so the summaries already see the written values.
     */
    void initDefaultValues(){
        SharedPreferences prefs =
                getSharedPreferences(getPackageName() + "_preferences", 0);
        String doNotOpenString = prefs.getString("doUseOriginalFile", "-1");
        if (doNotOpenString.equals("-1")){
                Editor editor =
                        getSharedPreferences(getPackageName() + "_preferences", 0).edit();
                editor.putString("doUseOriginalFile", "3");
                editor.commit();
        }

        String colorString = prefs.getString("signcolor", "test");
        if (colorString.equals("test")){
            Editor editor =
                    getSharedPreferences(getPackageName() + "_preferences", 0).edit();
            editor.putString("signcolor", "#0000FF");
            editor.commit();
        }

        String colorTime = prefs.getString("timestampcolor", "test");
        if (colorTime.equals("test")){
            Editor editor =
                    getSharedPreferences(getPackageName() + "_preferences", 0).edit();
            editor.putString("timestampcolor", "#000000");
            editor.commit();
        }
    }

    /**
     * With RESULT_OK, each of the three folder extras is handled on its own. getStringExtra
     * returns null for an absent extra, the length call then throws, and the catch skips that key;
     * an empty string is skipped too. Folder results are not filtered by request code. The max
     * pressure is stored only for its own request code and when it is non-zero. setSummaries runs
     * for every result, cancelled ones included.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			try {
				String outgoingfolder = data.getStringExtra("signoSign" +
						".FolderSelect.outgoingfolder");
				if (outgoingfolder.length() > 0) {
					Editor editor =
							getSharedPreferences(getPackageName() +
									"_preferences", 0).edit();
					editor.putString("outgoingfolder", outgoingfolder);
					editor.commit();
				}
			} catch (Exception ex) {
			}

			try {
				String incomingfolder = data.getStringExtra("signoSign" +
						".FolderSelect.incomingfolder");
				if (incomingfolder.length() > 0) {
					Editor editor =
							getSharedPreferences(getPackageName() +
									"_preferences", 0).edit();
					editor.putString("incomingfolder", incomingfolder);
					editor.commit();
				}
			} catch (Exception ex) {
			}

			try {
				String logfolder = data.getStringExtra("signoSign" +
						".FolderSelect.logfolder");
				if (logfolder.length() > 0) {
					Editor editor =
							getSharedPreferences(getPackageName() +
									"_preferences", 0).edit();
					editor.putString("logfolder", logfolder);
					editor.commit();
				}
			} catch (Exception ex) {
			}

			if (requestCode == intent_MaxPressure) {
				float pressure = data.getFloatExtra("maxPressure", 0);
				if (pressure != 0) {
					Editor editor =
							getSharedPreferences(getPackageName() +
									"_preferences", 0).edit();
					editor.putFloat("maxpressure", pressure);
					editor.commit();
				}
			}
		}
        setSummaries();
    }

    /**
     * Leaving is checked in a fixed order. A failed certificate password asks first, then a
     * missing upload URL for archive type "3" asks, and only when neither applies does the
     * activity finish normally.
     */
    @Override
	public void onBackPressed () {
		if (invalidPassword) {
            messageOnInvalidePassword();
        } else {
            if (!checkUploadServer()) {
                messageOnInvalideUploadURL();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Read from the launching intent's extras in onCreate. When there are no extras, getExtras
     * returns null, the call throws, and the catch sets false.
     */
    boolean showDocument = false;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the window created for this
		// activity.
		int themeId = android.R.style.Theme_Light;
		setTheme(themeId);

        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        try {
            showDocument = bundle.getBoolean("showDocument", false);
        } catch (Exception ex){
            showDocument = false;
        }
        // The preference tree must exist before initDefaultValues and setSummaries run, because
        // both look preferences up with findPreference.
        addPreferencesFromResource(R.xml.einstellungen);
        initDefaultValues();
        setSummaries();

        folderSelectIntent =
                new Intent(this, FolderSelectDlg.class);
        maxPressureIntent =
                new Intent(this, SetMaxPressure.class);


		// Opens the system application details screen for this package. This is where runtime
		// permissions, shown as granted or denied in onResume, can be changed.
		findPreference("AppSettings").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					public boolean onPreferenceClick(final Preference preference) {
						Intent intent = new Intent(
								android.provider.Settings
										.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
						return true;
					}
				});

	    // Every folder pick launches the same intent with request code 1. The FolderSelectType
	    // extra tells the chooser which folder is meant, and onActivityResult recognises the
	    // answer by its extra name.
	    findPreference("incomingfolder").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(final Preference preference) {
                        folderSelectIntent.putExtra("FolderSelectType",
		                        "incomingfolder");
                        startActivityForResult(folderSelectIntent, 1);
                        return true;
                    }
                });

	    findPreference("outgoingfolder").setOnPreferenceClickListener(
		        new OnPreferenceClickListener() {
			        public boolean onPreferenceClick(final Preference preference) {
				        folderSelectIntent.putExtra("FolderSelectType",
						        "outgoingfolder");
				        startActivityForResult(folderSelectIntent, 1);
				        return true;
			        }
		        });

	    // The file selector accepts .p12 and .pfx files. Its certificateRequestCode comes back as
	    // the reference in fileHandler, which then stores the chosen path under "certificate".
	    findPreference("certificate").setOnPreferenceClickListener(
		        new OnPreferenceClickListener() {
			        public boolean onPreferenceClick(final Preference
					        preference) {

				        String[] acceptedExtensions =
						        {".p12", ".pfx"};
				        FileSelector fileLoader = new FileSelector(
						        Einstellungen.this,
						        FileOperation.LOAD,
						        fileHandler,
						        acceptedExtensions,
						        getString(R.string
								        .fileselectortitle_p12certificate),
						        certificateRequestCode,
						        Einstellungen.this);

				        fileLoader.show();
				        return true;
			        }
		        });

	    // Same as the certificate chooser, but for .cer and .pem files, with
	    // bioCertificateRequestCode routing the chosen path to "certificate_bio".
	    findPreference("certificate_bio").setOnPreferenceClickListener(
		        new OnPreferenceClickListener() {
			        public boolean onPreferenceClick(final Preference
					        preference) {

				        String[] acceptedExtensions =
						        {".cer", ".pem"};
				        FileSelector fileLoader = new FileSelector(
						        Einstellungen.this, FileOperation.LOAD,
						        fileHandler,
						        acceptedExtensions,
						        getString(R.string
								        .fileselectortitle_biocertificate),
						        bioCertificateRequestCode,
						        Einstellungen.this);

				        fileLoader.show();
				        return true;
			        }
		        });

		setOnPreferenceClickListenerSelectedList(
				findPreference("signcolor"),
				"signcolor",
				getString(R.string.tx_signcolor),
				getResources().getStringArray(R.array.signcolor),
				getResources().getStringArray(R.array.signcolorvalue));

		// Signature and timestamp colours share the same item and value arrays, so both accept the
		// same set of colour codes.
		setOnPreferenceClickListenerSelectedList(
				findPreference("timestampcolor"),
				"timestampcolor",
				getString(R.string.tx_timestampcolor),
				getResources().getStringArray(R.array.signcolor),
				getResources().getStringArray(R.array.signcolorvalue));

		setOnPreferenceClickListenerSelectedList(
				findPreference("archivtyp"),
				"archivtyp",
				getString(R.string.tx_typ),
				getResources().getStringArray(R.array.archivtyp),
				getResources().getStringArray(R.array.archivtypvalue));

		setOnPreferenceClickListenerSelectedList(
				findPreference("sendsetting"),
				"sendsetting",
				getString(R.string.send_setting_title),
				getResources().getStringArray(R.array.send_setting),
				getResources().getStringArray(R.array.send_setting_value));

	    setOnPreferenceClickListenerSelectedList(
			    findPreference("capture_picture"),
			    "capture_picture",
			    getString(R.string.capturePicture),
			    getResources().getStringArray(R.array.capture_picture_array),
			    getResources().getStringArray(R.array.capture_picture_array_value));

	    setOnPreferenceClickListenerSelectedList(
			    findPreference("insert_picture"),
			    "insert_picture",
			    getString(R.string.insertPicture),
			    getResources().getStringArray(R.array.insert_picture_array),
			    getResources().getStringArray(R.array.insert_picture_array_value));


		// Uses the variant that calls openListSelectOrigFile; the resulting dialog behaves like
		// the one from setOnPreferenceClickListenerSelectedList.
		setOnPreferenceClickListenerSelectedListOrigFile(
				findPreference("doUseOriginalFile"),
				"doUseOriginalFile",
				getString(R.string.OriginalFile),
				getResources().getStringArray(R.array.delteOrigFile),
				getResources().getStringArray(R.array.delteOrigFileValue));

        // The certificate password dialog is never prefilled. On YES the password goes only to
        // HardwareKeystore, and checkCertificatePassword then recolours the summary and updates
        // invalidPassword.
        Preference password = findPreference("certificate_password");
        password.setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        FragmentManager fm = getFragmentManager();
                        final DialogInput di = new DialogInput();
                        di.setTitle(getApplicationContext().getString( R.string.tx_certificate_password));
                        di.setNegativeButton(getApplicationContext().getString(R.string.cancel));
                        di.setPositiveButton(getApplicationContext().getString(R.string.btn_ok));
                        di.setInputTypePassword(true);
                        di.setCommunicator(new DialogInput.Communicator() {
					           @Override
					           public void onDialogMessage(
							           DialogInput.MessageReturn m,
							           String message) {
						           if (m == DialogInput.MessageReturn.YES) {
							           new HardwareKeystore(
									           getApplicationContext())
									           .WriteKey(
											           "certificate_password",
											           message);
							           checkCertificatePassword();
						           }
					           }
				           }
                        );
                        di.show(fm, "myDialog");
                        return true;
                    }
                }
        );

	    // This pattern is the same one setSummaries applies to the stored URL, so input accepted
	    // here also passes the later check.
	    setOnPreferenceClickListener(
		         findPreference("url_server"),
			     getApplicationContext().getString(R.string.tx_url),
			     "url_server",
			     false,
			     "^(https|ftp|file)://[-a-zA-Z0-9+&@#/" +
			     "%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]",
			     getApplicationContext()
					     .getString(R.string.invalidUploadServer));

	    setOnPreferenceClickListener(
			    findPreference("customArchivName"),
			    getApplicationContext().getString(R.string.tx_ArchivCustomiceButton),
			    "customArchivName", false, "", "");
	    setOnPreferenceClickListener(
			    findPreference("customArchivPackageName"),
			    getApplicationContext().getString(R.string.tx_ArchivCustomiceButtonPackageName),
			    "customArchivPackageName", false, "", "");
	    setOnPreferenceClickListener(
			    findPreference("customArchivClassName"),
			    getApplicationContext().getString(R.string.tx_ArchivCustomiceButtonClassName),
			    "customArchivClassName", false, "", "");
	    // "^.{3,150}$" requires 3 to 150 characters other than line terminators: "ab" fails and
	    // "abc" passes. The text is hashed before it is stored.
	    setOnPreferenceClickListener(
			    findPreference("ProtectByPasswordString"),
			    getApplicationContext().getString(R.string.tx_usePassword),
			    "ProtectByPasswordString",
			    true,
			    "^.{3,150}$",
			    getApplicationContext()
					    .getString(R.string.noEmptyString));

	    setOnPreferenceClickListenerSelectedList(
			    findPreference("logging"),
			    "logging",
			    getString(R.string.tx_logging),
			    getResources().getStringArray(R.array.loggingtype),
			    getResources().getStringArray(R.array.loggingtypevalue));

	    findPreference("logfolder").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(
		                    final Preference preference) {
                        folderSelectIntent.putExtra("FolderSelectType",
				                        "logfolder");
                        startActivityForResult(folderSelectIntent, 1);
                        return true;
                    }
                });

        // Unchecking this box is vetoed by returning false and a confirmation dialog is shown
        // instead. Only YES stores false and unchecks the box. Checking it again passes straight
        // through.
        final CheckBoxPreference lockPreference =
		        (CheckBoxPreference) findPreference("showSettingsButton");
        lockPreference.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {

				private void advice(){
                    FragmentManager fm =
                            getFragmentManager();
                    final Dialog d = new Dialog();
					String title = getApplicationContext().getString(R.string.app_name) +
							" " +
							getApplicationContext().getString(
		                    R.string.tx_title_disable_settingbutton);
                    d.setTitle(title);
					String message = getApplicationContext().getString(
		                    R.string.tx_text_disable_settingbutton);
                    d.setMessage(message);
					String negativButton = getApplicationContext().getString(
		                    R.string.cancel);
                    d.setNegativeButton(negativButton);
					String positivButton = getApplicationContext().getString(
		                    R.string.ok);
                    d.setPositiveButton(positivButton);
                    d.setCommunicator(new Dialog.Communicator() {
						  @Override
						  public void onDialogMessage(
								  Dialog.MessageReturn m) {
							  if (m == Dialog.MessageReturn.YES) {
								  Editor editor =
										  getSharedPreferences(
												  getPackageName() +
												  "_preferences", 0).edit();
								  editor.putBoolean("showSettingsButton", false);
								  editor.commit();
								  lockPreference.setChecked(false);
							  }
						  }
					  }
                    );
					d.show (fm, "myDialog");
				}

				@Override
                    public boolean onPreferenceChange(Preference preference,
		                    Object newValue) {
                        // newValue arrives as a Boolean, and equals(false) compares it with an
                        // autoboxed false.
                        if (newValue.equals(false)) {
						advice();
						return false;
                        }
                        return true;
                    }
                }

        );

        // Repeats the password summary logic of checkCertificatePassword after setSummaries has
        // already run it, with one difference. When there is no certificate and the check passes,
        // the summary is grey instead of left untouched; when the check fails, the summary is red
        // even without a certificate. invalidPassword is set from this result.
        Resources rs = getResources();
        CharSequence certificate_password =
                rs.getString(R.string.tx_certificate_password_adv);
        if (!AndroidFunctions.checkCertificatePassword(this, "")){
            certificate_password = certificate_password + "\n" +
		            rs.getString(R.string.tx_wrongPassword);

            Spannable summary = new SpannableString(
				            certificate_password
						            .subSequence(0,
								            certificate_password.length())
						            .toString());
            summary.setSpan(new ForegroundColorSpan(Color.RED), 0,
		            summary.length(),
		            0);

            password.setSummary(summary);
            invalidPassword = true;
        } else {

            Spannable summary = new SpannableString(
				            certificate_password.subSequence(
						            0,
						            certificate_password.length()).toString());

            SharedPreferences prefs =
                    getSharedPreferences(
		                    getPackageName() + "_preferences", 0);
            String certificateFile = prefs.getString("certificate", "");
            if (certificateFile.length() == 0){
                summary.setSpan(new ForegroundColorSpan(Color.GRAY), 0,
                        summary.length(), 0);
            } else {
                summary.setSpan(new ForegroundColorSpan(Color.GREEN), 0,
		                summary.length(),
		                0);
            }
            password.setSummary(summary);
            invalidPassword = false;
        }


	    // The change listeners below apply the same dependencies as setSummaries right away,
	    // because a checkbox change does not trigger setSummaries. Each one casts the new value to
	    // Boolean and returns true, so the change is kept.
	    findPreference("showArchivCustomiceButton")
			    .setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Boolean newBooleanValue =(Boolean) newValue;

                        findPreference("customArchivPackageName")
		                        .setEnabled(newBooleanValue);
                        findPreference("customArchivClassName")
		                        .setEnabled(newBooleanValue);
                        findPreference("customArchivName")
		                        .setEnabled(newBooleanValue);
                        return true;
                    }});

	    findPreference("signwithpresure").setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Boolean newBooleanValue =(Boolean) newValue;

                        findPreference("maxpressure").setEnabled(newBooleanValue);
                        return true;
                    }});

        // This runs in the opposite direction: checking openOrigFile disables doUseOriginalFile.
        findPreference("openOrigFile").setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Boolean newBooleanValue =(Boolean) newValue;
                        findPreference("doUseOriginalFile").setEnabled(!newBooleanValue);
                        return true;
                    }});

        findPreference("signaturewithtimestamp").setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Boolean newBooleanValue =(Boolean) newValue;

                        findPreference("timestampcolor").setEnabled(newBooleanValue);
                        return true;
                    }});


	    // The new value is passed in directly, because the preference is not yet saved when this
	    // listener runs, and setSMTPSummery would otherwise see the old value.
	    findPreference("useSMTPMAIL")
			    .setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
	                    Boolean newBooleanValue =(Boolean) newValue;
	                    setSMTPSummery(newBooleanValue);
                        return true;
                    }});

	    findPreference("maxpressure").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(final Preference preference) {
                        // intent_MaxPressure is the code onActivityResult checks before storing
                        // the returned pressure.
                        startActivityForResult(maxPressureIntent, intent_MaxPressure);
                        return true;
                    }
                });

	    findPreference("ProtectByPassword").setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        findPreference("ProtectByPasswordString").setEnabled((Boolean) newValue);
                        return true;
                    }});

	    // An empty value is rejected by returning false and clears the masked summary. Any other
	    // value shows the mask and is accepted.
	    findPreference("ProtectByPasswordString").setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (!newValue.equals("")){
                            findPreference("ProtectByPasswordString").setSummary("*******");
                            return true;
                        } else {
                            findPreference("ProtectByPasswordString").setSummary("");
                            return false;
                        }
                    }});

	    // When the resource flag is "0", the preference signwithimageofthepdf is removed from the
	    // CatSigning category and does not appear on this screen.
	    if (rs.getString(R.string.showPDFInSignDialog).equals("0")){
		    PreferenceCategory pc =
				    (PreferenceCategory) findPreference("CatSigning");
		    pc.removePreference(findPreference("signwithimageofthepdf"));
	    }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu's only item opens the transfer of the settings by NFC.
        if (item.getItemId() == R.id.menu_nfc_send) {
            startActivity(new Intent(this, EinstellungenNFCSend.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * The reference passed to FileSelector picks the key. The path is committed and set as the
	 * summary, and setSummaries then replaces that summary with the prefixed text. For the main
	 * certificate, checkCertificatePassword first updates the password state, and setSummaries
	 * checks it again.
	 */
	OnHandleFileListener fileHandler = new OnHandleFileListener() {
		@Override
		public void handleFile(String destinationPath, int reference) {
			Editor editor = getSharedPreferences(
					getPackageName() +
							"_preferences", 0).edit();
			if (reference == bioCertificateRequestCode){
				editor.putString("certificate_bio", destinationPath);
				editor.commit();
				Preference pref =
						findPreference("certificate_bio");
				pref.setSummary(destinationPath);
				setSummaries();
			}

			if (reference == certificateRequestCode){
				editor.putString("certificate", destinationPath);
				editor.commit();

				Preference pref2 = findPreference("certificate");
				pref2.setSummary(destinationPath);
				checkCertificatePassword();
				setSummaries();
			}
		}
	};

	/**
	 * Each resume re-registers the SMTP dialogs and refreshes four permission rows with grey
	 * titles. Each row's summary is coloured with the lightgreen or lightred colour depending on
	 * checkSelfPermission. The variable perExtStorage is reused for every row, not only the
	 * storage one.
	 */
	@Override
    protected void onResume() {
        super.onResume();
	    setSMTPListner();
	    Spannable granted =
                new SpannableString(
		                getString(R.string
				                .permissionAllowed).toString());
        granted.setSpan(new ForegroundColorSpan(
                ContextCompat.getColor(this, R
                        .color.lightgreen)), 0,
	            granted.length(), 0);
        Spannable denied =
                new SpannableString(
		                getString(R.string
				                .permissionDenied).toString());
        denied.setSpan(new ForegroundColorSpan(
                ContextCompat.getColor(this, R
                        .color.lightred)), 0,
	            denied.length(), 0);

	    Preference perExtStorage = findPreference("PERMISSION_FINE_LOCATION");
	    int value = ContextCompat.checkSelfPermission(this, Manifest.permission
	                .ACCESS_FINE_LOCATION);
			perExtStorage.setTitle(
					greySpannable(perExtStorage.getTitle().toString()));
			if (value == PackageManager.PERMISSION_GRANTED){
			    perExtStorage.setSummary(granted);
			} else {
			    perExtStorage.setSummary(denied);
			}

        int permissionISGranted;
        // From API 33 on, the images permission is checked instead of external storage read
        // access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            perExtStorage = findPreference("PERMISSION_EXTERNAL_STORAGE");
            String permissionName =
                    getApplicationContext().getString(R.string.permissionImages);
            // On these versions the title is first replaced with the images permission text and
            // then greyed, so that text is what the row shows.
            perExtStorage.setTitle(permissionName);
            permissionISGranted = ContextCompat.checkSelfPermission
                    (this, "android.permission.READ_MEDIA_IMAGES");
            perExtStorage.setTitle(greySpannable(perExtStorage.getTitle().toString()));
            if (permissionISGranted == PackageManager.PERMISSION_GRANTED){
                perExtStorage.setSummary(granted);
            } else {
                perExtStorage.setSummary(denied);
            }
        } else {
            perExtStorage = findPreference("PERMISSION_EXTERNAL_STORAGE");
            permissionISGranted = ContextCompat.checkSelfPermission
                    (this, Manifest.permission.READ_EXTERNAL_STORAGE);
            perExtStorage.setTitle(greySpannable(perExtStorage.getTitle().toString()));
            if (permissionISGranted == PackageManager.PERMISSION_GRANTED){
                perExtStorage.setSummary(granted);
            } else {
                perExtStorage.setSummary(denied);
            }
        }

	    perExtStorage = findPreference("PERMISSION_READ_CONTACTS");
	    value = ContextCompat.checkSelfPermission(this, Manifest.permission
			    .READ_CONTACTS);
	    perExtStorage.setTitle(greySpannable(perExtStorage.getTitle().toString
			    ()));
	    if (value == PackageManager.PERMISSION_GRANTED){
		    perExtStorage.setSummary(granted);
	    } else {
		    perExtStorage.setSummary(denied);
	    }

	    perExtStorage = findPreference("PERMISSION_CAMERA");
	    value = ContextCompat.checkSelfPermission(this, Manifest.permission
			    .CAMERA);
	    perExtStorage.setTitle(greySpannable(perExtStorage.getTitle().toString
			    ()));
	    if (value == PackageManager.PERMISSION_GRANTED){
		    perExtStorage.setSummary(granted);
	    } else {
		    perExtStorage.setSummary(denied);
	    }
    }


	/**
	 * Clears the certificate password in the keystore and removes both certificate paths. After
	 * the refresh, the summaries show the democertificate and notarcertificate defaults, and the
	 * password preference is disabled because "certificate" now reads as empty. An exception is
	 * logged as an error and the rest of the reset is skipped.
	 */
	public void resetButtonCertificate(View  view) {
		try {
			new HardwareKeystore(getApplicationContext())
					.WriteKey("certificate_password", "");
			Editor editor = getSharedPreferences(getPackageName() + "_preferences", 0).edit();
			editor.remove("certificate_bio");
			editor.remove("certificate");
			editor.commit();
			setSummaries();
		} catch (Exception e) {
			Log.e(getApplicationContext().getString(R.string.ApplicationTag), e.getLocalizedMessage());
		}
	}
}
