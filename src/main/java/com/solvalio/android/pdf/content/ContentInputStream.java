/*
 * InputStream over an inclusive byte range of a PDFContent, advancing its own position only by
 * what the content reports as read.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.source.PDFContent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bytes of a PDFContent from start up to and including end.
 */
public class ContentInputStream extends InputStream {

	private PDFContent content;
	private long position;
	private long end;

	public ContentInputStream(PDFContent content, long start, long end) {
		this.content = content;
		this.position = start;
		this.end = end;
	}

	@Override
	public int read() throws IOException {
		if (position > end)
			return -1;
		// A -1 from the content leaves position unchanged, so later reads report the end again.
		int b = content.read(position);
		if (b != -1)
			position++;
		return b;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (position > end)
			return -1;
		// end is inclusive, hence +1. With end 19 and position 18, a request for 100 bytes is cut
		// to 2.
		len = (int) Math.min(len, end - position + 1);
		int n = content.read(position, buf, off, len);
		if (n > 0)
			position += n;
		// Zero bytes from the content is reported as end of stream.
		return n == 0 ? -1 : n;
	}
}
