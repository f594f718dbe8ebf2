/*
 * Gathers static text helpers: word-wrapped drawing on a Graphics, joining and splitting on a
 * separator char, hand-written UTF-8, UTF-16 and Base64 encoders and decoders, form clearing,
 * sign-flipped random numbers and four-char grouping. The static initializer fills the Base64
 * table and seeds the shared Random before any method can run.
 */
package unnamed;

import PrileVex.CNewsViewApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public final class TextUtils {

	/**
	 * Base64 alphabet indexed by 6-bit value, filled by the static block.
	 */
	private static char[] base64Chars = new char[64];
	public static String mimeJpeg = "image/jpeg";
	public static String mimeOctetStream = "application/octet-stream";
	private static Random random;

	/**
	 * Draws chars wrapped to width, one font line per row from startY, until the text ends or y
	 * reaches height, which is an absolute y bound and not a row count. Rows are right-aligned at
	 * x = width - startX when Messages.languageIndex is above 0, and left-aligned at startX
	 * otherwise. lineStart..lineEnd is the pending row. breakIndex scans to the next space, CR or
	 * LF but at most 50 chars ahead, so longer words are cut into pieces. Any exception ends
	 * drawing quietly.
	 */
	public static void drawWrappedText(Graphics g, int startX, int startY,
			int width, int height, char[] chars, Font font) {

		int lineStart;
		int lineEnd;
		int currentLineStart;
		int charCount = chars.length;
		int lineHeight = font.getHeight();
		int currentCharIndex = 0;
		int breakIndex = 0;
		int y = startY;
		lineStart = lineEnd = 0;
		try {
			while (currentCharIndex < charCount && y < height) {
				for (breakIndex = currentCharIndex; breakIndex < charCount
						- 1 && chars[breakIndex] == ' '; ++breakIndex) {
					;
				}
				while (breakIndex < charCount) {
					char currentChar;
					if ((currentChar = chars[breakIndex]) != ' '
							&& currentChar != '\n'
							&& currentChar != '\r'
							&& breakIndex - currentCharIndex < 50) {
						++breakIndex;
					} else {
						break;
					}
				}
				// Running off the end leaves breakIndex one past the last char, so step back to
				// index the final char.
				if (breakIndex == charCount) {
					breakIndex--;
				}
				// The text through this space still fits, so extend the pending row to it and keep
				// scanning without drawing.
				if (breakIndex < charCount - 1
						&& font.charsWidth(chars, lineStart,
								breakIndex - lineStart + 1) < width
						&& chars[breakIndex] == ' ') {

					lineEnd = breakIndex;
					currentCharIndex = breakIndex;
				} else {
					// The segment overflows. If no earlier word was kept (lineEnd still equals
					// lineStart), the single word is cut back one char at a time until it fits.
					// Otherwise lineEnd stays at the last word that fit, and the rest wraps.
					if (font.charsWidth(chars, lineStart, breakIndex - lineStart) > width) {
						if (lineEnd == lineStart) {
							lineEnd = breakIndex;
							while (font.charsWidth(chars, lineStart, lineEnd
									- lineStart + 1) > width) {
								--lineEnd;
							}
						}
					} else {
						// Everything up to the break fits, as at a newline or the end of the text,
						// so the row runs through it.
						lineEnd = breakIndex;
					}
					if (chars[lineEnd] == '\r' || chars[lineEnd] == '\n') {
						lineEnd--;
					}
					if (Messages.languageIndex > 0) {
						g.drawChars(chars, lineStart, lineEnd - lineStart + 1,
								width - startX, y,
								Graphics.TOP | Graphics.RIGHT);
					} else {
						g.drawChars(chars, lineStart, lineEnd - lineStart + 1,
								startX, y, Graphics.TOP | Graphics.LEFT);
					}
					y += lineHeight;
					if (lineEnd == charCount - 1) {
						break;
					}
					for (currentLineStart = lineEnd + 1; currentLineStart < charCount
							&& chars[currentLineStart] == ' '; ++currentLineStart) {
						;
					}
					lineEnd = currentLineStart;
					breakIndex = lineStart = currentLineStart;
					currentCharIndex = lineStart;
					// A run of CR and LF chars after the row is skipped as one break.
					if (chars[currentCharIndex] == '\n'
							|| chars[currentCharIndex] == '\r') {
						while (currentCharIndex < charCount
								&& (chars[currentCharIndex] == '\n' || chars[currentCharIndex] == '\r')) {
							++currentCharIndex;
						}
						if (currentCharIndex > 4
								&& currentCharIndex < charCount
								&& (chars[currentCharIndex] == '\n' || chars[currentCharIndex] == '\r')
								&& (chars[currentCharIndex - 1] == '\n' || chars[currentCharIndex - 1] == '\r')) {
							y += lineHeight;
						}
						lineEnd = currentCharIndex;
						breakIndex = lineStart = currentCharIndex;
					}
				}
			}
		} catch (Exception ex) {
			;
		}
	}

	/**
	 * Joins each element's toString() with separator and then drops the one trailing separator;
	 * null or empty input gives "". With distinct, an element is kept only if no earlier element
	 * has an equal string, so [a, b, a] with ',' gives "a,b".
	 */
	public static String joinVector(Vector vector, char separator,
			boolean distinct) {

		StringBuffer sb = new StringBuffer();
		if (vector == null || vector.size() <= 0) {
			return sb.toString();
		}

		for (int i = 0; i < vector.size(); i++) {
			if (distinct) {
				int j;
				for (j = 0; j < i
						&& vector.elementAt(i).toString().compareTo(
								vector.elementAt(j).toString()) != 0; j++)
					;
				if (j == i) {
					sb.append(vector.elementAt(i).toString()).append(separator);
				}
			} else {
				sb.append(vector.elementAt(i).toString()).append(separator);
			}
		}
		sb.setLength(sb.length() - 1);

		return sb.toString();
	}

	/**
	 * Splits at every separator and keeps empty pieces: "a::b" gives [a, "", b]. Null or empty
	 * input gives an empty Vector.
	 */
	public static Vector splitString(String string, char separator) {
		Vector result;
		int startPos = 0;
		result = new Vector();
		int i;
		if (string != null && string.length() > 0) {
			for (i = 0; i < string.length(); i++) {
				if (string.charAt(i) == separator) {
					result.addElement(string.substring(startPos, i));
					startPos = i + 1;
				}
			}
			result.addElement(string.substring(startPos, i));
		}
		return result;
	}

	/**
	 * Rewrites each backslash-n pair as CR LF in place, so the length stays the same, and replaces
	 * char 769 with an apostrophe.
	 */
	public static String unescapeText(String text) {
		char[] array;
		int length = (array = text.toCharArray()).length - 1;
		for (int i = 0; i < length; i++) {
			if (array[i] == '\\' && array[i + 1] == 'n') {
				array[i] = '\r';
				array[i + 1] = '\n';
				i++;
			} else if (array[i] == (char) 769) {
				array[i] = '\'';
			}
		}
		return new String(array);
	}

	/**
	 * Chooses a 1- to 4-byte sequence from the lead byte's high bits and masks continuation bytes
	 * to six bits without checking them. For example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
	 * An unrecognized lead byte becomes '?'.
	 */
	public static String decodeUtf8(byte[] byteArray, int offset, int len) {

		int currentOffset;
		int endOffset;
		StringBuffer sb = new StringBuffer();
		for (currentOffset = offset, endOffset = offset + len; currentOffset < endOffset; currentOffset++) {

			char currentChar;

			if ((byteArray[currentOffset] & 0x80) == 0x00) {

				currentChar = (char) byteArray[currentOffset];

			} else if ((byteArray[currentOffset] & 0xe0) == 0xc0) {

				currentChar = 0;
				currentChar |= (byteArray[currentOffset] & 0x1f) << 6;
				currentOffset++;
				currentChar |= (byteArray[currentOffset] & 0x3f) << 0;

			} else if ((byteArray[currentOffset] & 0xf0) == 0xe0) {

				currentChar = 0;
				currentChar |= (byteArray[currentOffset] & 0x0f) << 12;
				currentOffset++;
				currentChar |= (byteArray[currentOffset] & 0x3f) << 6;
				currentOffset++;
				currentChar |= (byteArray[currentOffset] & 0x3f) << 0;

			} else if ((byteArray[currentOffset] & 0xf8) == 0xf0) {

				int codePoint = 0;
				codePoint |= (byteArray[currentOffset] & 0x07) << 18;
				currentOffset++;
				codePoint |= (byteArray[currentOffset] & 0x3f) << 12;
				currentOffset++;
				codePoint |= (byteArray[currentOffset] & 0x3f) << 6;
				currentOffset++;
				codePoint |= (byteArray[currentOffset] & 0x3f) << 0;
				// outside the basic plane: a surrogate pair
				sb.append((char) (0xD800 + ((codePoint - 0x10000) >> 10)));
				currentChar = (char) (0xDC00 + ((codePoint - 0x10000) & 0x3ff));

			} else {
				currentChar = '?';
			}
			sb.append(currentChar);
		}

		return sb.toString();
	}

	/**
	 * Chooses the form by char range: below 128 one byte, below 2048 two bytes (110xxxxx
	 * 10xxxxxx), otherwise three. For example, 0xE9 gives 0xC3 0xA9.
	 */
	public static byte[] encodeUtf8(String source) {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		try {
			int i;
			int length = source.length();
			for (i = 0; i < length; i++) {
				int c = source.charAt(i);
				if (0 <= c && c < 128) {
					bao.write((byte) (c & 255));
				} else if (c > 127 && c < 2048) {
					bao.write((byte) (c >>> 6 & 31 | 192));
					bao.write((byte) (c >>> 0 & 63 | 128));
				} else if (c > 2047 && c < 65536) {
					bao.write((byte) (c >>> 12 & 15 | 224));
					bao.write((byte) (c >>> 6 & 63 | 128));
					bao.write((byte) (c >>> 0 & 63 | 128));
				} else if (65535 < c && c < 1048575) {
					bao.write((byte) (c >>> 18 & 7 | 240));
					bao.write((byte) (c >>> 12 & 63 | 128));
					bao.write((byte) (c >>> 6 & 63 | 128));
					bao.write((byte) (c >>> 0 & 63 | 128));
				}
			}
			bao.flush();

		} catch (Exception ex) {
			;
		}

		return bao.toByteArray();
	}

	/**
	 * Writes the byte-order mark 65279 (0xFEFF) first, then each char as two big-endian bytes, so
	 * "ab" becomes 6 bytes. Any failure returns null, and out of memory calls
	 * CNewsViewApp.freeMemory() first.
	 */
	public static byte[] encodeUtf16(String source) {
		ByteArrayOutputStream os = null;
		byte[] bytes = null;
		try {
			os = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(os);
			writer.writeChar(65279);
			writer.writeChars(source);
			writer.close();
			os.flush();
			bytes = os.toByteArray();
		} catch (OutOfMemoryError err) {
			CNewsViewApp.freeMemory();
			return null;
		} catch (Throwable e) {
			return null;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Throwable e) {
					;
				}
			}
		}
		return bytes;
	}

	/**
	 * The first readChar discards the leading mark that encodeUtf16 writes. Chars are then
	 * appended until the stream ends, and the resulting EOFException, an IOException, returns the
	 * text.
	 */
	public static String decodeUtf16(byte[] utf16Bytes) {
		StringBuffer result = new StringBuffer();
		DataInputStream dataInputStream = new DataInputStream(
				new ByteArrayInputStream(utf16Bytes));
		try {
			char previous = dataInputStream.readChar();
			while (true) {
				previous = dataInputStream.readChar();
				result.append(previous);
			}
		} catch (OutOfMemoryError err) {
			CNewsViewApp.freeMemory();
			return null;
		} catch (IOException e) {
			return result.toString();
		}
	}

	/**
	 * len counts the output chars that carry data, and outLen rounds up to whole 4-char groups;
	 * positions at or past len get '='. For 1 input byte, len = (4+2)/3 = 2 and outLen = 4, giving
	 * two chars and "==". For 2 bytes, len = 3, giving one '='.
	 */
	public static String encodeBase64(byte[] source) {

		int sLen = -1;
		char[] dst = null;
		int len = ((sLen = source.length) * 4 + 2) / 3;
		int outLen = (sLen + (2)) / 3 * 4;
		dst = new char[outLen];
		int ip = 0;
		int op = 0;

		while (ip < sLen) {
			int i0 = source[ip++] & 0xff;
			int i1 = ip < sLen ? source[ip++] & 0xff : 0;
			int i2 = ip < sLen ? source[ip++] & 0xff : 0;

			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3f;
			dst[op++] = base64Chars[o0];
			dst[op++] = base64Chars[o1];
			dst[op] = op < len ? base64Chars[o2] : '=';
			op++;
			dst[op] = op < len ? base64Chars[o3] : '=';
			op++;
		}
		return new String(dst);
	}

	/**
	 * Deleting from the last index down means no removal shifts an index still to be visited.
	 */
	public static void clearForm(Form form) {
		if (form != null) {
			for (int i = form.size() - 1; i >= 0; i--) {
				form.delete(i);
			}
		}
	}

	public static long nextLong() {
		long l = 0;
		l = random.nextLong();
		if (l < 0) {
			l = -l;
		}
		return l;
	}

	public static int nextInt() {
		int i = 0;
		i = random.nextInt();
		if (i < 0) {
			i = -i;
		}
		return i;
	}

	/**
	 * Puts a space after every full group of four chars except the last: "ABCDEFGHIJ" gives "ABCD
	 * EFGH IJ", and "ABCDEFGH" gives "ABCD EFGH". The final substring from i - 4 picks up the
	 * remaining chars.
	 */
	public static String splitGroups(String s) {
		StringBuffer sb = new StringBuffer();
		int length = s.length();

		int i = 4;
		for (; i < length; i += 4) {
			sb.append(s.substring(i - 4, i)).append(' ');
		}
		sb.append(s.substring(i - 4, length));
		return sb.toString();
	}

	public static String removeSpaces(String string) {

		StringBuffer sb = new StringBuffer(string.length());
		char[] chars = string.toCharArray();
		int i = 0;
		int len = string.length();
		for (; i < len; i++) {
			if (chars[i] != ' ') {
				sb.append(chars[i]);
			}
		}
		return sb.toString();
	}

	static {
		String[] contentTypeValues = { mimeJpeg, mimeOctetStream };
		String[] contentTypes = { Messages.getMessage(145),
				Messages.getMessage(169) };
		int i = 0;
		char currentChar;
		// ASCII codes 65-90, 97-122 and 48-57 give A-Z, a-z and 0-9 at indexes 0-61, and '+' and
		// '/' take 62 and 63.
		for (currentChar = 65; currentChar <= 90; currentChar++) {
			TextUtils.base64Chars[i++] = currentChar;
		}
		for (currentChar = 97; currentChar <= 122; currentChar++) {
			TextUtils.base64Chars[i++] = currentChar;
		}
		for (currentChar = 48; currentChar <= 57; currentChar++) {
			TextUtils.base64Chars[i++] = currentChar;
		}
		TextUtils.base64Chars[i++] = '+';
		TextUtils.base64Chars[i] = '/';
		random = new Random(Calendar.getInstance().getTime().getTime());
	}
}
