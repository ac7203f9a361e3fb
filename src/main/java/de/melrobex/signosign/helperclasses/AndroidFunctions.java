/*
 * Static utilities that share one preferences file, read through prefs. writeLogFile is the sink
 * for every other helper's errors, and the "logging" and "logfolder" settings control it. The
 * bitmap helpers each return a new ARGB_8888 bitmap and never draw on their input. The certificate
 * helpers read a keystore or certificate from a settings path, or fall back to the raw resource.
 * Failures are caught, logged and returned as false, null or "", except in the methods that
 * declare an exception.
 */
package de.melrobex.signosign.helperclasses;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;

import de.melrobex.signosign.R;

import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.util.io.Streams;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Static helpers of the app: the log file, the device id, network addresses, bitmap operations
 * for the signature image and the certificate checks.
 */
public class AndroidFunctions {

    /**
     * Log level of a message; the "logging" setting ("0" none, "1" errors, "2" information,
     * "3" debug) decides which levels reach the log file.
     */
    public enum MessageType {Debug, Error, Information}

    /**
     * File name only; the folder comes from the "logfolder" setting.
     */
    private static final String LOGFILE = "signoSign.log";

    /**
     * Uses the same name PreferenceManager gives the default shared preferences, so this reads the
     * app's default settings.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Writes the message to logcat and, when the "logging" setting allows its level, appends it to
     * signoSign.log in the "logfolder" setting's folder (external storage by default).
     */
    public static void writeLogFile(String tag, String message, MessageType type, Context context) {
        String text = tag + ": " + message;
        int level;
        // Logcat always gets the message. level maps Error to 1, Information to 2 and Debug to 3
        // for the threshold check below.
        switch (type) {
            case Error:
                Log.e("signoSign", text);
                level = 1;
                break;
            case Information:
                Log.i("signoSign", text);
                level = 2;
                break;
            default:
                Log.d("signoSign", text);
                level = 3;
        }
        // Without a context, only logcat is written.
        if (context == null) {
            return;
        }
        SharedPreferences sp = prefs(context);
        int logging;
        try {
            // The setting is stored as a string. A value that does not parse counts as 0, which
            // turns the file off.
            logging = Integer.parseInt(sp.getString("logging", "0"));
        } catch (NumberFormatException e) {
            logging = 0;
        }
        // A message is written when its level is at most the setting. Example: with logging "2",
        // errors (1) and information (2) reach the file, but debug (3) does not.
        if (level > logging) {
            return;
        }
        // This folder is only the default for "logfolder"; a folder stored in the setting is used
        // as it is.
        File sdFolder = Environment.getExternalStorageDirectory();
        if (!sdFolder.canRead()) {
            sdFolder = Environment.getRootDirectory();
        }
        File logFile = new File(sp.getString("logfolder", sdFolder.getPath()), LOGFILE);
        try {
            // Opened in append mode and closed after each write, so every call adds one
            // timestamped line.
            FileWriter writer = new FileWriter(logFile, true);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                    + " [" + type + "] " + text + "\n");
            writer.close();
        } catch (IOException e) {
            // A failure to write the file goes only to logcat and never back into writeLogFile.
            Log.e("signoSign", "log file " + logFile + ": " + e.getMessage());
        }
    }

    /**
     * Writes the actions and pointers of a touch event to the debug log.
     */
    public static void dumpEvent(MotionEvent event, Context context) {
        // Example output: "ACTION_MOVE [#0(pid 0)=120,45;#1(pid 1)=300,80]". Coordinates are cut
        // to int.
        StringBuilder sb = new StringBuilder(MotionEvent.actionToString(event.getAction()));
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append(i == 0 ? " [" : ";").append('#').append(i)
                    .append("(pid ").append(event.getPointerId(i)).append(")=")
                    .append((int) event.getX(i)).append(',').append((int) event.getY(i));
        }
        // Logged at Debug level, so it reaches the file only when logging is "3".
        writeLogFile("dumpEvent", sb.append(']').toString(), MessageType.Debug, context);
    }

    /**
     * The device id (Settings.Secure.ANDROID_ID), in upper case when asked for; an empty string
     * when the system has none.
     */
    public static String getUniqueID(Context context, boolean upperCase) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            return "";
        }
        // Locale.US keeps the upper-casing free of locale rules such as the Turkish dotless i.
        return upperCase ? id.toUpperCase(Locale.US) : id;
    }

    /**
     * The hardware address of the first network interface that has one (wlan0 preferred), as
     * "aa:bb:cc:dd:ee:ff", or "" when none can be read.
     */
    public static String getMacAddress(Context context) {
        try {
            byte[] mac = null;
            // A later interface replaces the chosen address only when it is wlan0. So wlan0 wins
            // wherever it appears in the list; otherwise the first interface with an address
            // stays.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = nif.getHardwareAddress();
                if (address != null && address.length > 0 && (mac == null || nif.getName().equals("wlan0"))) {
                    mac = address;
                }
            }
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // b & 0xff turns the signed byte into 0..255 so that %02x prints two digits.
                // Example: byte -1 becomes "ff".
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure is logged at Error level and gives "".
            writeLogFile("getMacAddress", e.getMessage(), MessageType.Error, context);
            return "";
        }
    }

    /**
     * The first IPv4 address of this device that is not a loopback address, or "".
     */
    public static String getLocalIpAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // IPv6 and loopback addresses are skipped. The order in which the system lists
                    // interfaces and addresses decides which address is returned.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            writeLogFile("getLocalIpAddress", e.getMessage(), MessageType.Error, context);
        }
        return "";
    }

    /**
     * Reads until read no longer returns a positive count and returns every byte read. The stream
     * stays open for the caller.
     */
    public static byte[] toByteArray(DataInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Returns a copy of the bitmap with every pixel's alpha multiplied by opacity/255.
     */
    public static Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // DST_IN keeps the destination scaled by the source alpha, so a colour whose alpha is the
        // opacity gives each pixel alpha * opacity / 255. Example: opacity 128 on an opaque pixel
        // gives about 128. The & 0xFF keeps only the low eight bits, so 256 acts as 0.
        new Canvas(result).drawColor((opacity & 0xFF) << 24, PorterDuff.Mode.DST_IN);
        return result;
    }

    /**
     * Draws background over the size of foreground, scaled with its proportions kept to cover it
     * and centred, and foreground over it.
     */
    public static Bitmap combineImages(Bitmap background, Bitmap foreground) {
        Bitmap result = Bitmap.createBitmap(foreground.getWidth(), foreground.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The larger of the two ratios makes the background cover the whole result, and the side
        // that overflows is cropped. Example: a 100x50 background under a 200x200 foreground gives
        // scale 4, so it is drawn 400x200 with left -100 and top 0.
        float scale = Math.max(result.getWidth() / (float) background.getWidth(), result.getHeight() / (float) background.getHeight());
        float left = (result.getWidth() - background.getWidth() * scale) / 2, top = (result.getHeight() - background.getHeight() * scale) / 2;
        // The right and bottom edges mirror left and top, so the scaled image stays centred.
        canvas.drawBitmap(background, null, new RectF(left, top, result.getWidth() - left, result.getHeight() - top), null);
        canvas.drawBitmap(foreground, 0, 0, null);
        return result;
    }

    /**
     * Adds a strip under the signature image with the date and time of signing in the colour.
     */
    public static Bitmap addTimestamp(Bitmap bitmap, int color) {
        // The strip is a fifth of the image height but at least 12 pixels. Example: a 200-pixel
        // image gets 40, and a 30-pixel image gets 12.
        int strip = Math.max(12, bitmap.getHeight() / 5);
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + strip, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // The text is 80% of the strip height. Its baseline sits one descent above the bottom
        // edge, so descenders stay inside the bitmap. The date uses the default locale's format.
        paint.setTextSize(strip * 0.8f);
        canvas.drawText(DateFormat.getDateTimeInstance().format(new Date()), 2, result.getHeight() - paint.descent(), paint);
        return result;
    }

    /**
     * Stamps a diagonal red "DEMO" across the signature image of an unlicensed app.
     */
    public static Bitmap addDemoChop(Bitmap bitmap, Context context) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(160, 255, 0, 0));
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text size is a quarter of the image diagonal, so the word scales with the image.
        float diagonal = (float) Math.hypot(result.getWidth(), result.getHeight());
        paint.setTextSize(diagonal / 4);
        // Rotates about the centre by atan2(-h, w), the angle of the diagonal from bottom-left to
        // top-right. Example: a square image turns -45 degrees.
        canvas.rotate((float) Math.toDegrees(Math.atan2(-result.getHeight(), result.getWidth())),
                result.getWidth() / 2f, result.getHeight() / 2f);
        // ascent is negative, so subtracting (ascent + descent) / 2 lowers the baseline until the
        // text is centred vertically on the middle.
        canvas.drawText("DEMO", result.getWidth() / 2f, result.getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
        return result;
    }

    /**
     * True when the "certificate" setting is empty (the built-in certificate is used) or when the
     * password kept under "certificate_password" (defaultPassword when none is kept) opens that
     * PKCS#12 file and one of its keys.
     */
    public static boolean checkCertificatePassword(Context context, String defaultPassword) {
        // The setting holds the file path of the PKCS#12 keystore.
        String certificate = prefs(context).getString("certificate", "");
        if (certificate.length() == 0) {
            return true;
        }
        // The same password opens the keystore and then each key checked below.
        char[] password = new HardwareKeystore(context).ReadKey("certificate_password", defaultPassword).toCharArray();
        try {
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(certificate);
            try {
                keystore.load(in, password);
            } finally {
                in.close();
            }
            // At least one alias must be a key entry whose key opens with the password. A keystore
            // holding only certificates gives false.
            for (String alias : Collections.list(keystore.aliases())) {
                if (keystore.isKeyEntry(alias) && keystore.getKey(alias, password) != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a failed load, is logged at Error level and leads to false.
            writeLogFile("checkCertificatePassword", e.getMessage(), MessageType.Error, context);
        }
        return false;
    }

    /**
     * The certificate whose key encrypts the biometric data: the file of the "certificate_bio"
     * setting (.cer or .pem), or the built-in certificate when none is set.
     */
    private static Certificate getBioCertificate(Context context) throws Exception {
        String file = prefs(context).getString("certificate_bio", "");
        if (file.length() > 0) {
            InputStream in = new FileInputStream(file);
            try {
                // A set path is parsed as X.509, and CertificateFactory accepts both DER and PEM
                // input.
                return CertificateFactory.getInstance("X.509").generateCertificate(in);
            } finally {
                in.close();
            }
        }
        // The certificates of the built-in keystore are stored unencrypted, so they are read
        // without its password; a PKCS12 keystore would want the password for the key as well.
        InputStream in = context.getResources().openRawResource(R.raw.certificate);
        try {
            // Takes only the unencrypted data content infos and returns the first X509 certificate
            // bag found. Other bags, and encrypted content, are skipped.
            for (ContentInfo info : new PKCS12PfxPdu(Streams.readAll(in)).getContentInfos())
                if (PKCSObjectIdentifiers.data.equals(info.getContentType()))
                    for (PKCS12SafeBag bag : new PKCS12SafeBagFactory(info).getSafeBags())
                        if (bag.getBagValue() instanceof X509CertificateHolder)
                            return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) bag.getBagValue());
        } finally {
            in.close();
        }
        // Reached only when no certificate bag was found in the built-in keystore.
        throw new CertificateException("The built-in keystore holds no certificate.");
    }

    /**
     * The public key that encrypts the biometric data, or null when the certificate cannot be read.
     */
    public static Key getPublicKeyForBioSignature(Context context, Activity activity) {
        try {
            // The certificate is read again on every call; nothing is cached.
            return getBioCertificate(context).getPublicKey();
        } catch (Exception e) {
            writeLogFile("getPublicKeyForBioSignature", e.getMessage(), MessageType.Error, activity);
            return null;
        }
    }

    /**
     * The reference to the biometric certificate stored with the signature: its SHA-1 fingerprint
     * in upper-case hex, or "" when the certificate cannot be read.
     */
    public static String getbPRO_sigBioCertRef(Context context, Activity activity) {
        try {
            // Hashes the DER encoding of the certificate. Example: the 20-byte SHA-1 digest
            // becomes 40 upper-case hex characters.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(getBioCertificate(context).getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            writeLogFile("getbPRO_sigBioCertRef", e.getMessage(), MessageType.Error, activity);
            return "";
        }
    }
}
