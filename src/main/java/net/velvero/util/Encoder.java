package net.velvero.util;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text encodings: XML escaping, URL and percent encoding, RTF unicode escapes and hex.
 */
public final class Encoder {

	private static final String UTF8 = "UTF-8";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private Encoder() {
	}

	/**
	 * XML-escapes &amp;, &lt;, &gt;, &quot; and the apostrophe (as &amp;#39;, which HTML reads too).
	 * 
	 * @return null for null
	 */
	public static String escape(String source) {
		if (source == null) {
			return null;
		}
		// The extra 16 chars leave room for a few entities before the buffer grows.
		StringBuffer target = new StringBuffer(source.length() + 16);
		escape(source, target);
		return target.toString();
	}

	/**
	 * Appends the XML-escaped text to the buffer.
	 * 
	 * @return false, with nothing appended, when the source is null
	 */
	public static boolean escape(String source, StringBuffer target) {
		if (source == null) {
			return false;
		}
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			switch (c) {
			case '&':
				target.append("&amp;");
				break;
			case '<':
				target.append("&lt;");
				break;
			case '>':
				target.append("&gt;");
				break;
			case '"':
				target.append("&quot;");
				break;
			case '\'':
				target.append("&#39;");
				break;
			default:
				target.append(c);
			}
		}
		return true;
	}

	/**
	 * Reverses {@link #escape(String)}; &amp;apos; and numeric references are decoded too.
	 * 
	 * @return null for null
	 */
	public static String unescape(String source) {
		if (source == null) {
			return null;
		}
		StringBuffer target = new StringBuffer(source.length());
		unescape(source, target);
		return target.toString();
	}

	/**
	 * Appends the unescaped text to the buffer. Unknown or broken entities are copied as they are.
	 * 
	 * @return false, with nothing appended, when the source is null
	 */
	public static boolean unescape(String source, StringBuffer target) {
		if (source == null) {
			return false;
		}
		int len = source.length();
		for (int i = 0; i < len; i++) {
			char c = source.charAt(i);
			// This takes the nearest ';' after '&', however far away it is.
			int end = c == '&' ? source.indexOf(';', i + 1) : -1;
			// An entity name of 1 to 9 chars is tried. For example, "&#x1F600;" has ';' 9 chars
			// after '&'. A longer or empty name copies the '&' literally.
			int decoded = end > i + 1 && end - i <= 10 ? entity(source.substring(i + 1, end)) : -1;
			if (decoded < 0) {
				target.append(c);
			} else {
				target.appendCodePoint(decoded);
				// The loop's i++ then steps past the ';'.
				i = end;
			}
		}
		return true;
	}

	private static int entity(String name) {
		if ("amp".equals(name)) {
			return '&';
		} else if ("lt".equals(name)) {
			return '<';
		} else if ("gt".equals(name)) {
			return '>';
		} else if ("quot".equals(name)) {
			return '"';
		} else if ("apos".equals(name)) {
			return '\'';
		} else if (name.length() > 1 && name.charAt(0) == '#') {
			try {
				boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
				// "#x41" parses as hex 0x41, and "#65" as decimal 65. A bare "#x", non-digits or
				// overflow throw and yield -1, and a negative number fails the code point check.
				int cp = hex ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
				return Character.isValidCodePoint(cp) ? cp : -1;
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Encodes characters that may not stand in a URL (spaces, non-ASCII and the like) and keeps
	 * the URL delimiters and existing escapes.
	 * 
	 * @return null for null
	 */
	public static String encodeUrl(String url) {
		// The listed characters stay as they are. '%' is among them so existing %XX escapes are
		// not encoded twice; a lone '%' is kept as well.
		return url == null ? null : Uri.encode(url, "#$&+,/:;=?@[]%");
	}

	/**
	 * Encodes a query parameter value (UTF-8, form encoding: a space becomes '+').
	 * 
	 * @return an empty string for null
	 */
	public static String encodeUrlParam(String value) {
		if (value == null) {
			return "";
		}
		try {
			// Java requires UTF-8 support, so the catch only guards the checked exception.
			return URLEncoder.encode(value, UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decodes the valid %XX sequences (as UTF-8) and leaves the rest, '+' and a '%' that starts
	 * no sequence included, as it is. So a value that was already decoded once, like the one
	 * {@link Uri#getQueryParameter(String)} gives, comes through unchanged unless it holds a
	 * literal %XX.
	 * 
	 * @return null for null
	 */
	public static String decodeUrl(String value) {
		// Without a '%' the same instance is returned.
		if (value == null || value.indexOf('%') < 0) {
			return value;
		}
		StringBuilder result = new StringBuilder(value.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int len = value.length();
		int i = 0;
		while (i < len) {
			// A run of %XX is collected before decoding, so a multi-byte character such as %C3%A9
			// decodes to one char. i + 2 < len requires both digits to exist.
			while (i + 2 < len && value.charAt(i) == '%' && hexDigit(value.charAt(i + 1)) >= 0
					&& hexDigit(value.charAt(i + 2)) >= 0) {
				bytes.write((hexDigit(value.charAt(i + 1)) << 4) | hexDigit(value.charAt(i + 2)));
				i += 3;
			}
			if (bytes.size() > 0) {
				try {
					// Invalid UTF-8 byte runs become replacement characters rather than throwing.
					result.append(bytes.toString(UTF8));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
				bytes.reset();
			}
			// Anything that is not a complete escape is copied as it is, including '+' and a stray
			// '%'.
			if (i < len) {
				result.append(value.charAt(i++));
			}
		}
		return result.toString();
	}

	/**
	 * Percent-encodes the UTF-8 bytes of every character except the RFC 3986 unreserved ones
	 * (letters, digits, '-', '.', '_', '~'), so the result is plain ASCII.
	 * 
	 * @return null for null
	 */
	public static String percentEncode(String value) {
		if (value == null) {
			return null;
		}
		byte[] bytes;
		try {
			bytes = value.getBytes(UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder result = new StringBuilder(bytes.length * 3);
		for (byte b : bytes) {
			// Masking with 0xff makes bytes 0x80 to 0xFF positive, which keeps c >> 4 inside HEX.
			// For example, 'é' (UTF-8 C3 A9) becomes "%C3%A9".
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.'
					|| c == '_' || c == '~') {
				result.append(c);
			} else {
				result.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
			}
		}
		return result.toString();
	}

	/**
	 * Replaces every non-ASCII character with the RTF escape \\uN? (N is the signed 16 bit
	 * value of the UTF-16 unit, '?' the fallback for readers without unicode support).
	 * 
	 * @return a new buffer
	 */
	public static StringBuffer unicodeDec(StringBuffer source) {
		StringBuffer result = new StringBuffer(source.length());
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (c < 0x80) {
				result.append(c);
			} else {
				result.append("\\u").append((int) (short) c).append('?');
			}
		}
		return result;
	}

	/**
	 * Upper-case hex text of the bytes; {@link #toByte(String)} reverses it.
	 * 
	 * @return an empty string for null
	 */
	public static String toHex(byte[] data) {
		return data == null ? "" : new String(hexChars(data, 0, data.length));
	}

	/**
	 * Upper-case hex digits of the bytes as ASCII bytes, two for each byte.
	 */
	public static byte[] toHex(byte[] data, int offset, int length) {
		char[] chars = hexChars(data, offset, length);
		byte[] result = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			result[i] = (byte) chars[i];
		}
		return result;
	}

	/**
	 * The two upper-case hex digits of the byte as ASCII bytes.
	 */
	public static byte[] toHex(byte b) {
		// The mask drops sign extension. For example, b = -1 gives (-1 >> 4) & 0xf = 15, which is
		// 'F'.
		return new byte[] { (byte) HEX[(b >> 4) & 0xf], (byte) HEX[b & 0xf] };
	}

	private static char[] hexChars(byte[] data, int offset, int length) {
		// Two chars per byte. offset + length must stay within data, or indexing throws.
		char[] result = new char[length * 2];
		for (int i = 0; i < length; i++) {
			int b = data[offset + i] & 0xff;
			result[2 * i] = HEX[b >> 4];
			result[2 * i + 1] = HEX[b & 0xf];
		}
		return result;
	}

	/**
	 * Parses hex text of either case into bytes.
	 * 
	 * @throws IllegalArgumentException
	 *             for an odd length or a character that is not a hex digit
	 */
	public static byte[] toByte(String hex) {
		// A null argument throws NullPointerException here.
		int len = hex.length();
		if (len % 2 != 0) {
			throw new IllegalArgumentException("Odd length of hex text: " + len);
		}
		byte[] result = new byte[len / 2];
		for (int i = 0; i < result.length; i++) {
			int hi = hexDigit(hex.charAt(2 * i));
			int lo = hexDigit(hex.charAt(2 * i + 1));
			if (hi < 0 || lo < 0) {
				// The reported index is the position of the pair's first char in the text.
				throw new IllegalArgumentException("Not a hex digit at " + 2 * i);
			}
			result[i] = (byte) ((hi << 4) | lo);
		}
		return result;
	}

	private static int hexDigit(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		} else if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		} else if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		}
		return -1;
	}
}
