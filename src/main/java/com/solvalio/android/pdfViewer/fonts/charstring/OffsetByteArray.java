/*
 * Reads from a wrapped array relative to an offset that stays zero, since nothing here changes it.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

public class OffsetByteArray {
	private int offset = 0;
	private byte[] arr;

	public byte byteAt(int i) {
		return arr[offset + i];
	}

	public void copyBytes(int offset, byte[] dest) {
		System.arraycopy(arr, this.offset + offset, dest, 0, dest.length);
	}

	public OffsetByteArray(byte[] arr) {
		this.arr = arr;
	}
}
