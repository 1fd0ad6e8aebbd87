package com.syvivo.expense.internet.http.multipart;

import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * The boundary that separates the parts of one multipart/form-data body: a random string of
 * letters and digits, so that it needs no quoting and is unlikely to occur inside a part.
 */
public class Boundary {

	private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final String DASHES = "--";
	static final String CRLF = "\r\n";

	private final String boundary;

	public Boundary() {
		Random random = new Random();
		StringBuilder sb = new StringBuilder("----");
		for (int i = 0; i < 30; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		boundary = sb.toString();
	}

	/** The value of the boundary parameter of the Content-Type header. */
	public String getBoundary() {
		return boundary;
	}

	/** The line that opens each part: "--boundary" and CRLF. */
	public byte[] getStartingBoundary() {
		return ascii(DASHES + boundary + CRLF);
	}

	/** The line that ends the body: "--boundary--" and CRLF. */
	public byte[] getClosingBoundary() {
		return ascii(DASHES + boundary + DASHES + CRLF);
	}

	static byte[] ascii(String s) {
		try {
			return s.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}
}
