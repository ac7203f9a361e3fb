package de.melrobex.signosign;

/**
 * Compile-time switches that choose which features and buttons this build shows.
 */
public class FlavourConstants {
    public static enum  Type {MELROBEX, TORMAXX};

    /*SignoSign Mobil*/
    public static final  Type type=Type.MELROBEX;
    /**
     * These are compile-time constants, so the compiler can drop code that checks them when they
     * are false.
     */
    public static final boolean showSaveButton=false;
    public static final boolean showSendButton =true;
    public static final boolean showOpenButton =false;
    public static final boolean showArchivButton =true;
    public static final boolean showArchivCustomiceButton =false;
    public static final boolean showImageButton =true;
    public static final boolean showAnnoteButton =false;
    public static final boolean showSearchButton =true;
    public static final boolean showCloseButton =true;
    public static final boolean showSettingsButton =true;
    public static final boolean showGuideButton =true;
    public static final boolean startSigningDirectly =false; //open sign view direct after start app
    public static final boolean disableSignignafterLastSignature =false; //disable theSignin Button after the las signature
    public static final boolean getBiometric =false; //genaral the ability to sign in the SignPanel Standard */

    /**
     * An empty string is kept here as the default licence value.
     */
    public static final String  licence="";
    public static final boolean useExternLinks =true;
    /**
     * Takes effect only when UseSettingPassword is true.
     */
    public static final String SettingPassword ="password"; // with settingpassword there is no easy way to enter the setting view
    public static final boolean UseSettingPassword =false;


    /**
     * The package and activity name of the Gmail app's compose screen.
     */
    public static final String customArchivPackageName="com.google.android.gm";
    public static final String customArchivClassName="com.google.android.gm.ComposeActivityGmail";


}
