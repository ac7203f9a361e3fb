/*
 * Holds the metadata of one signature record and renders it as an XML string in toString, which
 * getCryptedSignature encrypts. All values arrive through setters and are stored without checks.
 */
package de.melrobex.signosign.signature;

import android.os.Build;

import java.util.Date;

public class XmlBiometricData {
    /**
     * Set by getCryptedSignature to the document's uppercase hex SHA-256, with algorithm naming
     * that digest.
     */
    private String hash = null;
    private String algorithm = null;
    private int contentLength = 0;
    private String macaddress = null;
    private String machine = null;
    private String padid = null;
    private String padmodel = null;
    private Date timestamp = null;
    /**
     * Base64 text of the binary structure from getSignatureStructure.
     */
    private String biometric = null;

    public String getAlgorithm() {
        return algorithm;
    }

    public String getBiometric() {
        return biometric;
    }

    public int getContentLength() {
        return contentLength;
    }

    public String getHash() {
        return hash;
    }

    public String getMacaddress() {
        return macaddress;
    }

    public String getMachine() {
        return machine;
    }

    public String getPadid() {
        return padid;
    }

    public String getPadmodel() {
        return padmodel;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setBiometric(String biometric) {
        this.biometric = biometric;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setMacaddress(String macaddress) {
        this.macaddress = macaddress;
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }

    public void setPadid(String padid) {
        this.padid = padid;
    }

    public void setPadmodel(String padmodel) {
        this.padmodel = padmodel;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Builds the XML by concatenating the values as they are, so an unset field appears as the
     * text null. The timestamp is rendered with Date.toString, and userId is taken from the
     * device's Build.USER rather than from a field.
     */
    @Override
    public String toString() {
        return "<BiometricData><docAlgorithm>" + getAlgorithm() + "</docAlgorithm><biometric>" + getBiometric() + "</biometric><contentLength>"
                + getContentLength() + "</contentLength><docHash>" + getHash() + "</docHash><machine>" + getMachine() + "</machine><padid>"
                + getPadid() + "</padid><padmodel>" + getPadmodel() + "</padmodel><userId>" + Build.USER + "</userId><timestamp>" + getTimestamp()
                + "</timestamp></BiometricData>";
    }
}
