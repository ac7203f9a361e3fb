package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.output.PeekableInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An {@link InputStream} that writes all the data read to an OutputStream,
 * unless recording is switched on.
 *
 */
public class TeeInputStream extends PeekableInput {

	/**
	 * Copy all the data being read to this OutputStream.
	 */
	OutputStream copy;

	private boolean recording = false;

	/**
	 * @param d the underlying data
	 * @param copy The OutputStream that will contain all the data read
	 * @throws PDFException 
	 */
	public TeeInputStream(InputStream d, OutputStream copy ) throws PDFException {
		super(d);
		this.copy = copy;
	}

	/**
	 * While on, the data read is not copied.
	 */
	public void setRecording( boolean on ){
		// While on, bytes still pass through read but are not written to copy.
		recording = on;
	}

	public int read() throws IOException {
		int b = super.read();
		// The end marker -1 is never written to copy.
		if(b != -1 && !recording) {
			copy.write(b);
		}
		return b;
	}
}
