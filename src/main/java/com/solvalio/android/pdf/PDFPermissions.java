/*
 * Wraps the flag word and the owner flag in final fields.
 */
package com.solvalio.android.pdf;

/**
 * The access permissions of a document: the /P flags of its encryption dictionary, and whether it
 * was opened with the owner password, which allows everything.
 */
public class PDFPermissions {

	/** Bit 6: modify annotations and fill in form fields */
	public static final int MODIFY_ANNOTATIONS = 1 << 5;

	/** Bit 9: fill in existing form fields, even when bit 6 is clear */
	public static final int FILL_FORM_FIELDS = 1 << 8;

	private final int flags;
	private final boolean ownerPassword;

	public PDFPermissions(int flags, boolean ownerPassword) {
		this.flags = flags;
		this.ownerPassword = ownerPassword;
	}

	public int getFlags() {
		return flags;
	}

	public boolean ownerPasswordEntered() {
		return ownerPassword;
	}

	public boolean isFillFormFieldsAllowed() {
		// Either bit is enough: flags 32 gives 32 & 288 = 32, so true; flags 256 also gives true;
		// flags 0 gives false. The owner flag is not read here.
		return (flags & (FILL_FORM_FIELDS | MODIFY_ANNOTATIONS)) != 0;
	}
}
