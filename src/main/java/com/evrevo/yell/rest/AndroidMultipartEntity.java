/*
 * Builds a multipart/form-data HTTP body from string fields and content-resolver URIs and streams
 * it on demand. Parts are added with addPart before output starts. writeTo emits every file part,
 * then every string field, then the closing boundary, and reports the running byte count to
 * observers after each part. getContentLength runs the same writeTo against a counting stream and
 * caches the total, so each file is read twice when both are used. WRITE_LOCK guards the writing
 * flag, which blocks addPart during output and decides whether opened streams are tracked for
 * finalize.
 */
package com.evrevo.yell.rest;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import com.evrevo.yell.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class AndroidMultipartEntity implements HttpEntity {
	/**
	 * CRLF line break, and the "--" plus CRLF that follows the last boundary line to close the
	 * body.
	 */
	private static final byte[] CLRF = {'\r', '\n'}, FIN = {'-', '-', '\r', '\n'};
	
	private final List<AndroidUriPart> fileParts = new ArrayList<AndroidMultipartEntity.AndroidUriPart>();
	private final Map<String, String> stringParts = new HashMap<String, String>();
	/**
	 * Streams opened during writeTo, removed again once closed, so finalize can close any that are
	 * still recorded.
	 */
	private final List<InputStream> openedStreams = new ArrayList<InputStream>();
	private final ContentResolver contentResolver;
	private final Object WRITE_LOCK = new Object();
	/**
	 * True while writeTo runs; it is read and written only under WRITE_LOCK.
	 */
	private boolean writing = false;
	
	private final Set<Observer> uploadObservers = new HashSet<Observer>();
	
	/**
	 * Null until getContentLength first measures the body; -1 after a failed measurement.
	 */
	private Long contentLength;
	/**
	 * Running total for the current writeTo, reset to 0 at its start and sent to observers.
	 */
	private int bytesWritten;
	
	private final String boundary;
	private final Charset charset;
	
	public AndroidMultipartEntity(ContentResolver contentResolver, Observer uploadObserver) {
		this.boundary = createBoundary();
		// The default platform charset encodes all header and field text.
		this.charset = Charset.defaultCharset();
		this.contentResolver = contentResolver;
		if (uploadObserver != null)
			uploadObservers.add(uploadObserver);
	}
	
	public void addPart(String key, String value) {
		synchronized (WRITE_LOCK) {
			if (writing)
				throw new IllegalStateException("Entity is already writing");
			
			stringParts.put(key, value);
		}
	}

	public void addPart(String key, String fileName, Uri value) {
		synchronized (WRITE_LOCK) {
			if (writing)
				throw new IllegalStateException("Entity is already writing");
			
			fileParts.add(new AndroidUriPart(key, fileName, value));
		}
	}
	
	public boolean isRepeatable() {
		return true;
	}

	public boolean isChunked() {
		return false;
	}

	/**
	 * Measures by writing the whole body into CountLengthOutputStream, which keeps only a count,
	 * so each file URI is opened and read in full. writeTo takes WRITE_LOCK again while it is held
	 * here, which Java monitors allow. The result is cached; an IOException is logged and cached
	 * as -1.
	 */
	public long getContentLength() {
		synchronized (WRITE_LOCK) {
			if (contentLength == null) {
				if (writing)
					throw new IllegalArgumentException("Entity is already writing");
					
				try {
					CountLengthOutputStream cOut = new CountLengthOutputStream();
					writeTo(cOut);
					contentLength = cOut.count;
				} catch (IOException e) {
					log("Error calculating content length", e);
					contentLength = -1L;
				}
			}
			
			return contentLength;
		}
	}

	public Header getContentType() {
		return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	public Header getContentEncoding() {
		return null;
	}

	public InputStream getContent() throws IOException, IllegalStateException {
		throw new IllegalStateException("Multipart form entity does not implement #getContent()");
	}

	public void writeTo(OutputStream out) throws IOException {
		synchronized (WRITE_LOCK) {
			// Set under the lock so addPart and getContentLength see it. It is cleared in finally,
			// so a failed write does not leave the entity blocked.
			writing = true;
			bytesWritten = 0;
		}
		
		try {
			byte[] boundaryLine = bytes("--" + boundary);
			int bLength = boundaryLine.length;
			
			// Every write is followed by adding its size, so bytesWritten matches the bytes sent
			// so far; the body opens with a CRLF.
			out.write(CLRF);
			bytesWritten += 2;
			
			// Write files
			for (AndroidUriPart p : fileParts) {
				out.write(boundaryLine);
				bytesWritten += bLength;
				out.write(CLRF);
				bytesWritten += 2;
				// writeInputStreamPart returns the size of the header, the blank line and the file
				// bytes; the boundary and the trailing CRLF are counted here.
				bytesWritten += writeInputStreamPart(p, out);
				out.write(CLRF);
				bytesWritten += 2;
				
				notifyObservers();
			}
			
			// Write parameters
			for (String key : stringParts.keySet()) {
				out.write(boundaryLine);
				bytesWritten += bLength;
				out.write(CLRF);
				bytesWritten += 2;
				byte[] stringPartHeader = getStringPartHeader(key);
				out.write(stringPartHeader);
				bytesWritten += stringPartHeader.length;
				out.write(CLRF);
				out.write(CLRF);
				bytesWritten += 4;
				
				byte[] spBytes = bytes(stringParts.get(key));
				out.write(spBytes);
				bytesWritten += spBytes.length;
				out.write(CLRF);
				bytesWritten += 2;
				
				notifyObservers();
			}
			
			// The closing delimiter is the boundary line followed by the 4 bytes of FIN.
			out.write(boundaryLine);
			bytesWritten += bLength;
			out.write(FIN);
			bytesWritten += FIN.length;
			out.flush();
			
			notifyObservers();
		} finally {
			synchronized (WRITE_LOCK) {
				writing = false;
			}
		}
	}

	public boolean isStreaming() {
		return false;
	}

	public void consumeContent() throws IOException {
	}

	/**
	 * Clears the writing flag and closes any streams still recorded; close failures are logged,
	 * not rethrown.
	 */
	protected void finalize() throws Throwable {
		synchronized (WRITE_LOCK) {
			writing = false;
		}
		
		if (!openedStreams.isEmpty()) {
					
			for (InputStream in : openedStreams) {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						log("Unable to close stream", e);
					}
				}
			}
			
			super.finalize();
		}
	}
	
	private byte[] getStringPartHeader(String key) throws UnsupportedEncodingException {
		byte[] bytes = bytes("Content-Disposition: form-data; name=\"" + key + "\"");
		return bytes;
	}
	
	private byte[] getFilePartHeader(String key, String fileName) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(bytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\""));
		baos.write(CLRF);
		baos.write(bytes("Content-Type: application/octet-stream"));
		return baos.toByteArray();
	}
	
	/**
	 * The file stream is closed in finally, even if copying fails partway.
	 */
	private int writeInputStreamPart(AndroidUriPart p, OutputStream out) throws IOException {
		int bSum = 0;
		
		InputStream stream = openInputStream(p);
		byte[] filePartHeader = getFilePartHeader(p.key, p.fileName);
		
		out.write(filePartHeader);
		bSum += filePartHeader.length;
		
		out.write(CLRF);
		out.write(CLRF);
		bSum += 4;
		
		try {
			bSum += writeBytes(out, stream);
		} finally {
			closeInputStream(stream);	
		}
		
		return bSum;
	}
	
	/**
	 * Any non-IO exception from the content resolver, e.g. a SecurityException, is logged and
	 * rethrown as an IOException with the same message, so callers handle one exception type. The
	 * stream is recorded for cleanup only while writing.
	 */
	private InputStream openInputStream(AndroidUriPart p) throws IOException {
		try {
			InputStream stream = contentResolver.openInputStream(p.uri);
			
			synchronized (WRITE_LOCK) {
				if (writing)
					openedStreams.add(stream);
			}
			
			return stream;
		} catch (Exception e) {
			if (e instanceof IOException)
				throw (IOException) e;
			
			log("Error opening InputStream", e);
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Copies in 4096-byte chunks and flushes once more than 32 * 4096 = 131072 bytes have passed
	 * since the last flush, and once more at the end. It returns the total copied, 0 for an empty
	 * stream.
	 */
	private int writeBytes(OutputStream out, InputStream stream) throws IOException {
		final int BUFF_SIZE = 4096;
		byte[] tmp = new byte[BUFF_SIZE];
		int l, c = 0, s = 0;
		
		while ((l = stream.read(tmp)) != -1) {
			c += l;
			s += l;
			
			out.write(tmp, 0, l);
			
			if (c > 32 * BUFF_SIZE) {
				out.flush();
				c = 0;
			}
		}
		
		out.flush();
		return s;
	}
	
	/**
	 * Removal sits in finally, so openedStreams is updated even when close throws.
	 */
	private void closeInputStream(InputStream stream) throws IOException {
		try {
			stream.close();
		} finally {			
			synchronized (WRITE_LOCK) {
				if (writing)
					openedStreams.remove(stream);
			}
		}
	}
	
	private byte[] bytes(String str) throws UnsupportedEncodingException {
		return str.getBytes(charset.name());
	}
	
	private void log(String message, Throwable t) {
		Log.e(getClass().getSimpleName(), message, t);
	}
	
	/**
	 * Each observer receives a null Observable and the current bytesWritten boxed as an Integer.
	 */
	private void notifyObservers() {
		for (Observer o : uploadObservers)
			o.update(null, bytesWritten);
	}

	private static String createBoundary() {
		return Util.token();
	}

	private static class AndroidUriPart {
		private final String key, fileName;
		private final Uri uri;

		private AndroidUriPart(String key, String fileName, Uri uri) {
			this.key = key;
			this.fileName = fileName;
			this.uri = uri;
		}
	}
	
	/**
	 * Sink that discards all data and only counts bytes, used by getContentLength.
	 */
	private static class CountLengthOutputStream extends OutputStream {
		private long count = 0;
		
		public void write(int i) {
			count++;
		}
		
		public void write(byte[] buffer) {
			count += buffer.length;
		}
		
		public void write(byte[] buffer, int offset, int length) {
			// Rejects a range that falls outside the buffer before counting it.
			if (offset < 0 || offset + length > buffer.length)
				throw new IndexOutOfBoundsException();
			
			count += length;
		}

	}
}
