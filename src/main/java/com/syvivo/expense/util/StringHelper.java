package com.syvivo.expense.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

/**
 * The purpose of this class is to have different operations with strings, like encode/decode base 64 etc
 */

public class StringHelper {
	private static final String EMPTY = "";
	private static final String NULL_REPRESENTATION = "null";
	private static final String EMPTY_ARRAY_REPRESENTATION = "[]";
	private static final String SINGLE_SPACE = " ";
	private static final String DOUBLE_SPACE = SINGLE_SPACE + SINGLE_SPACE;

	public static String squish(final String original) {
		String result = original.trim();

		while (result.indexOf(DOUBLE_SPACE) > 0) {
			result = result.replaceAll(DOUBLE_SPACE, SINGLE_SPACE);
		}
		return result;
	}

	private static String encodeBase64(String decodedString, String encoding) {
		if (!TextUtils.isEmpty(decodedString)) {
			byte[] bytes;
			try {
				bytes = decodedString.getBytes(encoding);
			} catch (UnsupportedEncodingException e) {
				bytes = decodedString.getBytes();
			}

			decodedString = Base64.enc(bytes);
		}

		return decodedString;
	}

	public static String encodeBase64(final String decodedString) {
		return encodeBase64(decodedString, "UTF-8");
	}

	public static String encodeBase64AsISO_8859_1(final String decodedString) {
		return encodeBase64(decodedString, "ISO-8859-1");
	}

	private static String decodeBase64(String encodedBase64String, String encoding) {
		if (!TextUtils.isEmpty(encodedBase64String)) {
			byte[] bytes = Base64.dec(encodedBase64String);
			try {
				encodedBase64String = new String(bytes, encoding);
			} catch (UnsupportedEncodingException e) {
				encodedBase64String = new String(bytes);
			}
		}
		return encodedBase64String;
	}

	public static String decodeBase64(final String encodedBase64String) {
		return decodeBase64(encodedBase64String, "UTF-8");
	}

	public static String decodeBase64AsISO_8859_1(final String encodedBase64String) {
		return decodeBase64(encodedBase64String, "ISO-8859-1");
	}

	public static String arrayToString(final Object[] array) {
		String representation = null;

		if (array == null) {
			representation = NULL_REPRESENTATION;
		} else {
			if (array.length == 0) {
				representation = EMPTY_ARRAY_REPRESENTATION;
			} else {
				StringBuilder sb = new StringBuilder();
				boolean firstTime = true;
				for (Object object : array) {
					if (firstTime) {
						firstTime = false;
						sb.append('[');
					} else {
						sb.append(',').append(' ');
					}

					sb.append(getForToString(object));
				}

				representation = sb.append(']').toString();
			}
		}

		return representation;
	}

	public static String getForToString(final Object object) {
		return (object == null) ? NULL_REPRESENTATION : new StringBuilder('"' + "").append(object.toString()).append('"').toString();
	}

	public static String safe(String stringValue) {
		return (stringValue == null) ? EMPTY : stringValue;
	}

	public static String leaveAllowedChars(String value, char[] allowedChars) {
		StringBuilder allowedCharactersString = new StringBuilder();
		for (int i = 0, len = value.length(); i < len; i++) {
			char charToCheck = value.charAt(i);
			if (includes(allowedChars, charToCheck)) {
				allowedCharactersString.append(charToCheck);
			}
		}
		return allowedCharactersString.toString();
	}

	public static boolean includes(char[] chars, char charToCheck) {
		boolean result = false;
		for (char c : chars) {
			if (charToCheck == c) {
				result = true;
				break;
			}
		}
		return result;
	}

	private static class Base64 {
		private static final int IGNORE = -1;
		private static final int PAD = -2;
		private static final char[] ENCODE;
		private static final int[] DECODE;
		static {
			// Populate encode array.
			ENCODE = new char[64];
			int i;
			for (i = 0; i <= 25; i++)
				ENCODE[i] = (char) ('A' + i);
			for (i = 0; i <= 25; i++)
				ENCODE[i + 26] = (char) ('a' + i);
			for (i = 0; i <= 9; i++)
				ENCODE[i + 52] = (char) ('0' + i);
			ENCODE[62] = '+';
			ENCODE[63] = '/';
			// Populate decode array.
			DECODE = new int[256];
			for (i = 0; i < 256; i++)
				DECODE[i] = IGNORE;
			for (i = 0; i < 64; i++)
				DECODE[ENCODE[i]] = i;
			DECODE['='] = PAD;
		}
		private final static Base64 BASE64 = new Base64();
		private String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
		private int lineLength = 0;
		/**
		 * Construct a Base64 object for encoding/decoding data with the default
		 * settings: no line-wraps, standard line-separator (as defined by
		 * system), ignore non-alphabet characters when decoding.
		 */
		public Base64() {
		}
		/**
		 * Encode data into a string.
		 * 
		 * @param bin raw binary data
		 * @return data encoded in base 64
		 */
		public String encode(byte[] bin) {
			return encode(bin, 0, bin.length);
		}
		/**
		 * Encode data in the subarray: bin[ofs] to bin[ofs + len - 1].
		 * 
		 * @param bin raw binary data
		 * @param ofs offset in the byte array
		 * @param len number of bytes to encode
		 * @return data encoded in base 64
		 */
		public String encode(byte[] bin, int ofs, int len) {
			int outLength = ((len + 2) / 3) * 4;
			if (lineLength != 0) {
				int lines = ((lineLength + outLength) - 1) / lineLength - 1;
				if (lines > 0)
					outLength += lines * lineSeparator.length();
			}
			StringBuffer sb = new StringBuffer(outLength);
			int linePos = 0;
			int fullLen = (len / 3) * 3;
			int remainder = len - fullLen;
			for (int i = 0; i < fullLen; i += 3) {
				// Write any necessary line separator.
				if (lineLength != 0) {
					linePos += 4;
					if (linePos > lineLength) {
						sb.append(lineSeparator);
						linePos = 4;
					}
				}
				// Extract the bits from the three bytes in each set of 3.
				int value = ((int) bin[i + ofs + 0] & 0xff);
				value <<= 8;
				value |= ((int) bin[i + ofs + 1] & 0xff);
				value <<= 8;
				value |= ((int) bin[i + ofs + 2] & 0xff);
				int c3 = value & 63;
				value >>>= 6;
				int c2 = value & 63;
				value >>>= 6;
				int c1 = value & 63;
				value >>>= 6;
				int c0 = value & 63;
				sb.append(ENCODE[c0]);
				sb.append(ENCODE[c1]);
				sb.append(ENCODE[c2]);
				sb.append(ENCODE[c3]);
			}
			if (lineLength != 0 && remainder > 0) {
				linePos += 4;
				if (linePos > lineLength)
					sb.append(lineSeparator);
			}
			if (remainder == 1) {
				// There are 8 bits left over from one of the byte triples.
				// Process them into 2 characters plus 2 padding characters.
				byte[] bs = new byte[3];
				bs[0] = bin[fullLen + ofs];
				sb.append(encode(bs).substring(0, 2)).append("=="); //$NON-NLS-1$
			} else if (remainder == 2) {
				// There are 16 bits left over from two of the byte triples.
				// Process them into 3 characters plus 1 padding character.
				byte[] bs = new byte[3];
				bs[0] = bin[fullLen + ofs];
				bs[1] = bin[fullLen + ofs + 1];
				sb.append(encode(bs).substring(0, 3)).append("="); //$NON-NLS-1$
			}
			if (outLength != sb.length())
				throw new RuntimeException("Error in Base64 encoding method: Calculated output length of " + outLength + //$NON-NLS-1$
						" did not match actual length of " + sb.length()); //$NON-NLS-1$
			return sb.toString();
		}
		/**
		 * Decode data to bytes.
		 * 
		 * @param b64 base 64 encoded data in string
		 * @return decoded data
		 */
		public byte[] decode(String b64) {
			return decode(b64, 0, b64.length());
		}
		/**
		 * Decode data to bytes.
		 * 
		 * @param b64 base 64 encoded data in string
		 * @param ofs offset in the string
		 * @param len string length
		 * @return decoded data
		 */
		public byte[] decode(String b64, int ofs, int len) {
			byte[] out = new byte[(len / 4) * 3];
			int outLen = 0;
			int state = 0;
			int value = 0;
			int pad = 0;
			for (int i = 0; i < len; i++) {
				int c = b64.charAt(i + ofs);
				int code = c <= 255 ? DECODE[c] : IGNORE;
				if (code == IGNORE)
					continue;
				if (code == PAD) {
					pad++;
					code = 0;
				}
				switch (state) {
					case 0:
						value = code;
						state = 1;
						break;
					case 1:
						value = (value << 6) | code;
						state = 2;
						break;
					case 2:
						value = (value << 6) | code;
						state = 3;
						break;
					case 3:
						value = (value << 6) | code;
						out[outLen + 2] = (byte) value;
						value >>>= 8;
						out[outLen + 1] = (byte) value;
						value >>>= 8;
						out[outLen] = (byte) value;
						outLen += 3;
						state = 0;
						break;
				}
			}
			if (state != 0)
				throw new ArrayIndexOutOfBoundsException(
						"Base64 data given as input was not an even multiple of 4 characters (should be padded with '=' characters)."); //$NON-NLS-1$
			outLen -= pad;
			// Trim the output buffer to the actual decoded length.
			if (out.length != outLen) {
				byte[] trimmed = new byte[outLen];
				System.arraycopy(out, 0, trimmed, 0, outLen);
				out = trimmed;
			}
			return out;
		}
		/**
		 * Set line length for {@see encode(byte[])}
		 * {@see encode(byte[], int, int)}.
		 * 
		 * @param len line length
		 */
		public void setLineLength(int len) {
			lineLength = 4 * (len / 4);
		}
		/**
		 * Set line separator for {@see encode(byte[]) }
		 * {@see encode(byte[], int, int)}.
		 * 
		 * @param linsep line separator
		 */
		public void setLineSeparator(String linsep) {
			lineSeparator = linsep;
		}
		/**
		 * Static method for encoding.
		 * 
		 * @see Base64#encode(byte[])
		 */
		public static String enc(byte[] dta) {
			return BASE64.encode(dta);
		}
		/**
		 * Static method for encoding.
		 * 
		 * @see Base64#encode(byte[], int, int)
		 */
		public static String enc(byte[] dta, int ofs, int len) {
			return BASE64.encode(dta, ofs, len);
		}
		/**
		 * Static method for decoding.
		 * 
		 * @see Base64#decode(String)
		 */
		public static byte[] dec(String b64) {
			return BASE64.decode(b64);
		}
		/**
		 * Static method for decoding.
		 * 
		 * @see Base64#decode(String, int, int)
		 */
		public static byte[] dec(String b64, int ofs, int len) {
			return BASE64.decode(b64, ofs, len);
		}
	}
}
