/*
 * Gathers everything a signing run needs. The key store, alias and key password are fixed at
 * construction, and the signer's certificate is read from the key store at that time. The
 * appearance, location, reason, contact and custom entries can be set afterwards.
 */
package com.solvalio.android.pdf;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

/**
 * Who signs and how: the key store entry whose key and certificate chain make the signature, the
 * password of its key, the appearance of the signed field, and what the signature dictionary
 * records besides: location, reason, contact information and custom entries.
 */
public class SigningInformation {
	private final KeyStore keyStore;
	private final String alias;
	private final String password;
	private final X509Certificate signerCertificate;
	/**
	 * Starts with a default appearance, so it is not null unless it is set to null.
	 */
	private SignatureAppearance signatureAppearance = new SignatureAppearance();
	private String location;
	private String reason;
	private String contactInformation;
	private final Hashtable<String, String> customProperties = new Hashtable<String, String>();

	/**
	 * The key store must be loaded; the alias names the entry with the signer's key.
	 */
	public SigningInformation(KeyStore keyStore, String alias, String password) throws KeyStoreException {
		this.keyStore = keyStore;
		this.alias = alias;
		this.password = password;
		// KeyStore.getCertificate throws KeyStoreException on a store that is not loaded and
		// returns null for an unknown alias; a certificate of another type fails the cast with
		// ClassCastException.
		this.signerCertificate = (X509Certificate) keyStore.getCertificate(alias);
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public String getAlias() {
		return alias;
	}

	public String getPassword() {
		return password;
	}

	public X509Certificate getSignerCertificate() {
		return signerCertificate;
	}

	public SignatureAppearance getSignatureAppearance() {
		return signatureAppearance;
	}

	public void setSignatureAppearance(SignatureAppearance signatureAppearance) {
		this.signatureAppearance = signatureAppearance;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getContactInformation() {
		return contactInformation;
	}

	public void setContactInformation(String contactInformation) {
		this.contactInformation = contactInformation;
	}

	/**
	 * Entries written into the signature dictionary under their own names.
	 */
	public Hashtable<String, String> getCustomProperties() {
		// Returns the live table, so changes made through it reach the same entries.
		return customProperties;
	}

	public void setCustomProperty(String name, String value) {
		// Hashtable refuses null keys and null values, so either one throws NullPointerException
		// here.
		customProperties.put(name, value);
	}
}
