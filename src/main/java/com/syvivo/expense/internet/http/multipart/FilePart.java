package com.syvivo.expense.internet.http.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A file field of a multipart/form-data body. It is written as the starting boundary, the
 * Content-Disposition and Content-Type headers, a blank line, the file's bytes and a CRLF.
 */
public class FilePart implements Part {

	private final File file;
	private final byte[] headers;

	/**
	 * Throws FileNotFoundException when the path does not name a regular file, e.g. an empty path.
	 */
	public FilePart(String name, File file, String fileName, String contentType)
			throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException("no such file: '" + file.getPath() + "'");
		}
		this.file = file;
		String h = "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\""
				+ Boundary.CRLF + "Content-Type: " + contentType + Boundary.CRLF + Boundary.CRLF;
		byte[] bytes;
		try {
			bytes = h.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = h.getBytes();
		}
		headers = bytes;
	}

	public long getContentLength(Boundary boundary) {
		return boundary.getStartingBoundary().length + headers.length + file.length() + Boundary.CRLF.length();
	}

	public void writeTo(OutputStream out, Boundary boundary) throws IOException {
		out.write(boundary.getStartingBoundary());
		out.write(headers);
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		out.write(Boundary.ascii(Boundary.CRLF));
	}
}
