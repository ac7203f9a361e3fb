/*
 * Locates the raw bytes of one PDF stream inside the document content and returns them as an input
 * stream, a length or a byte array, decrypting them when a Decryptor has been set. The first call
 * to openStream, getLength or getBytes runs parseStreamStart. That method moves streamStart past
 * the blanks and line break after the stream keyword, then sets streamEnd through findStreamEnd.
 * Later calls reuse both offsets, so only the streamLength passed on the first call counts.
 * findStreamEnd trusts the declared length only after findMarker has located an endstream or
 * endobj marker.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.Lexer;
import com.solvalio.android.pdf.content.ContentInputStream;
import com.solvalio.android.pdf.crypto.Decryptor;
import com.solvalio.android.pdf.source.PDFContent;

import java.io.IOException;
import java.io.InputStream;

public class StreamDataReader implements PdfDataSource {
	
	/**
	 * Markers that end the stream data; the search stops at whichever one is completed first.
	 */
	private static byte[][] endMarkers = new byte[2][];
	/**
	 * Paired with searchLengths: window i starts searchOffsets[i] bytes before the declared end
	 * and scans offset plus length bytes, e.g. i=2 starts 64 bytes back and covers 128 bytes.
	 */
	private static final int[] searchOffsets = new int[] {0, 16, 64, 256};
	private static final int[] searchLengths = new int[] {32, 32, 64, 256};
	static {
		endMarkers[0] = "endstream".getBytes();
		endMarkers[1] = "endobj".getBytes();
	}
	
	private PDFContent content;
	/**
	 * Offset of the last data byte, inclusive; -1 until parseStreamStart runs.
	 */
	private long streamEnd = -1;
	private long streamStart;
	private Decryptor filter;
	private boolean headerParsed = false;
	private int colors;
	private int predictor;

	public StreamDataReader(PDFContent content, long streamStart) {
		this.content = content;
		this.streamStart = streamStart;
	}
	
	@Override
	public void setDecryptor(Decryptor filter, int colors, int predictor) {
		this.filter = filter;
		this.colors = colors;
		this.predictor = predictor;
	}
	
	/**
	 * Scans forward one byte at a time, counting for each marker how many of its bytes already
	 * match, and returns the offset of the first byte of the first marker completed; -1 when the
	 * content ends or more than searchLength bytes were examined, with 0 meaning no limit.
	 */
	public long findMarker(long start, long searchLength, byte[][] markers) throws IOException, PDFException {
		int delta;
		long pos = start;
		int cnt = 0;

		// keep track of current match for each marker.  The value stores the index of the next character that needs to be matched
		int[] currentMatch = new int[markers.length];
		
		delta = content.read(pos);
		
		while (delta != -1) {
			for (int i = 0; i < markers.length; i++) {
				byte[] marker = markers[i];
				
				if (delta == (marker[currentMatch[i]] & 0xff)) {
					currentMatch[i]++;
					if (currentMatch[i] == marker.length) {
						return pos - marker.length + 1;
					}
				} else if (delta == marker[0]) {
					currentMatch[i] = 1;
				} else {
					currentMatch[i] = 0;
				}
			}
			pos++;
			cnt++;
			if (searchLength > 0 && cnt > searchLength) {
				return -1;
			}
			delta = content.read(pos);
		}
		
		return -1;
	}
	
	private long findStreamEnd(int declaredLength) throws IOException, PDFException {
		long end = -1;
		// search in growing windows around the declared length before scanning the whole stream
		for (int i = 0; (end < 0) && (i < searchOffsets.length) && (declaredLength > searchOffsets[i] + searchLengths[i]); i++) {
			// The -1 turns the marker offset into the offset of the byte just before it; a failed
			// search gives -2, which keeps the loop going.
			end = findMarker(streamStart + declaredLength - searchOffsets[i], searchOffsets[i] + searchLengths[i], endMarkers) - 1;
		}
		// Fallback: an unbounded scan from the start of the data.
		if (end < 0) {
			end = findMarker(streamStart, 0, endMarkers) - 1;
		}
		
		if (end < 0) {
			throw new PDFException("End of stream not found.");
		}
		// The declared length agrees with the marker position, so no end-of-line trimming is
		// needed.
		if (end - streamStart + 1 == declaredLength) {
			return end;
		}
		
		// Otherwise the end-of-line before the marker is dropped: with streamStart 1000, declared
		// length 100 and CR LF at 1100 and 1101 before endstream, end is 1101 ('\n'), 1100 is
		// '\r', and 1099 is returned, giving 100 bytes.
		int lastchar = content.read(end);
		
		if (lastchar == '\n') {
			if (end - 1 - streamStart + 1 == declaredLength) {
				return end - 1;
			}
			lastchar = content.read(end - 1);
			if (lastchar == '\r') {
				return end - 2;
			}
			return end - 1;
		}
		if (lastchar == '\r') {
			return end - 1;
		}
		return end;
		
		
	}
		
	private void parseStreamStart(int streamLength) throws IOException, PDFException {
		int value = content.read(streamStart);
	
		// Skips blanks (character type 1) other than CR and LF, advancing streamStart itself.
		while ((value != -1) && (Lexer.charTypes[value] == 1) && (value != '\r') && (value != '\n')) {
			value = content.read(++streamStart);
		}		
		
		if (value == -1) {
			throw new PDFException("Unexpected end of stream");
		}
		
		value = content.read(streamStart);
				
		// Consumes one CR, LF or CR LF so that the data starts on the next line.
		if (value == '\r') {
			value = content.read(++streamStart);
		}
		
		if (value == '\n') {
			streamStart++;
		}
		
		streamEnd = findStreamEnd(streamLength);
		headerParsed = true;		
	}
	
	@Override
	public InputStream openStream(int streamLength) throws PDFException {
		try {
		
			if (!headerParsed) {
				parseStreamStart(streamLength);
			}
		
			if (filter != null) {
				// With a decryptor, the raw range is wrapped and passed through it together with
				// colors and predictor.
				ContentInputStream is = new ContentInputStream(content, streamStart, streamEnd);
				return filter.decrypt(colors, predictor, is);
			}
			
			return new ContentInputStream(content, streamStart, streamEnd);
		} catch (IOException e) {
			throw new PDFException("Error reading PDF content: " + e.getMessage(),
					e);
		}
	}
	
	@Override
	public int getLength(int streamLength) throws PDFException {
		try{
			
			if (!headerParsed) {
				parseStreamStart(streamLength);
			}			
			
			// The range is inclusive, so a streamEnd one below streamStart gives 0.
			return (int) (streamEnd - streamStart + 1);
		}catch (IOException e){
			throw new PDFException("Error reading PDF content: " + e.getMessage(), e);
		}
	}
	
	@Override
	public byte[] getBytes(int streamLength) throws PDFException {
		try{
			
			if (!headerParsed) {
				parseStreamStart(streamLength);
			}			
		
			// An empty stream leaves streamEnd just before streamStart.
			if (streamEnd < streamStart) {
				return new byte[0];
			}
			
			byte[] fileBytes = new byte[(int) (streamEnd - streamStart + 1)];
			content.read(streamStart, fileBytes, 0, (int) (streamEnd - streamStart + 1));
			
			if (filter != null) {
				return filter.decrypt(colors, predictor, fileBytes);
			}
			
			return fileBytes;
		} catch (IOException ex) {
			throw new PDFException("Error reading PDF content: " + ex.getMessage(), ex);
		}
	}
}
