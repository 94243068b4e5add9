/*
 * Models one DER tag-length-value element: a tag byte, a decoded content length and a stream over
 * the content. Constructors take the header from a DerInputStream, a raw buffer or any
 * InputStream, or accept a tag and bare content. The read methods check the tag and decode
 * booleans, octet strings, integers, UTCTime or GeneralizedTime dates and the character string
 * types. String decoding has a strict mode that throws SslInvalidCertificateException on invalid
 * characters and a lenient mode that turns them into '?'. Every read goes through content.copy()
 * rather than consuming the field's stream directly.
 */
package com.zalmerix.crl.der;

import com.pelvaro.zalmerix.certificate.CertificateDecodeException;
import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.exceptions.SslInvalidCertificateException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DerValue {

	private static final String UNKNOWN_TAG_MSG = "Unknown DER tag: "; //$NON-NLS-1$

	private static final String PRINTABLE_STRING = "PrintableString"; //$NON-NLS-1$
	private static final String UTF8_STRING = "UTF8String"; //$NON-NLS-1$
	private static final String NUMERIC_STRING = "NumericString"; //$NON-NLS-1$
	private static final String T61_STRING = "T61String"; //$NON-NLS-1$
	private static final String VIDEOTEX_STRING = "VideotexString"; //$NON-NLS-1$
	private static final String IA5_STRING = "IA5String"; //$NON-NLS-1$
	private static final String GRAPHIC_STRING = "GraphicString"; //$NON-NLS-1$
	private static final String VISIBLE_STRING = "VisibleString"; //$NON-NLS-1$
	private static final String GENERAL_STRING = "GeneralString"; //$NON-NLS-1$
	private static final String UNIVERSAL_STRING = "UniversalString"; //$NON-NLS-1$
	private static final String BMP_STRING = "BMPString"; //$NON-NLS-1$

	public static final int UNIVERSAL_CLASS = 0;

	public static final int CONSTRUCTED_FLAG = 32;

	/**
	 * These are class values as they appear in the top two bits of a tag byte; CONSTRUCTED_FLAG is
	 * bit 0x20.
	 */
	public static final int APPLICATION_CLASS = 64;
	public static final int CONTEXT_CLASS = 128;
	public static final int PRIVATE_CLASS = 192;
	public static final byte TAG_NUMBER_MASK = 63;

	private byte tag;
	private int length;
	private DerInputStream content;

	public DerValue(DerInputStream in) throws IOException {
		this.tag = (byte) in.read();
		this.length = this.readLength(in);
		// The copy is taken after the tag and length have been consumed, so it starts at the
		// content. Skipping length bytes on the original then leaves the caller's stream at the
		// next element.
		this.content = in.copy();
		in.skip(this.length);
	}

	/**
	 * No header is parsed here: the tag is supplied and the length is the whole array, so content
	 * must hold only the value bytes.
	 */
	public DerValue(byte tag, byte[] content) throws IOException {
		this.tag = tag;
		this.content = new DerInputStream(content);
		this.length = content.length;
	}

	public DerValue(byte[] content) throws IOException {
		this.content = new DerInputStream(content);
		this.tag = (byte) this.content.read();
		this.length = this.readLength(this.content);
		// The declared length is checked against the whole array, header bytes included.
		if (this.length > content.length) {
			throw new IOException("DER length exceeds available data");
		}
	}

	public DerValue(byte[] buffer, int contentOffset, int length) throws IOException {
		this.content = new DerInputStream(buffer, contentOffset, length);
		this.tag = (byte) this.content.read();
		this.length = this.readLength(this.content);
		if (this.length > length) {
			throw new IOException("DER length exceeds available data");
		}
	}

	public DerValue(InputStream is) throws IOException {
		this.tag = (byte) is.read();
		this.length = this.readLength(is);
		// Content is read in pieces of at most 8192 bytes, and each read may return fewer bytes.
		// For example, a length of 20000 takes at least three reads (8192, 8192, 3616). A length
		// of 0 skips the loop and gives empty content.
		int chunkSize = Math.min(this.length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = this.length;
		while (remaining > 0) {
			int n = is.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new IOException("Unexpected end of DER data");
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		this.content = new DerInputStream(out.toByteArray());
	}

	public boolean readBoolean() throws IOException {
		if (this.tag != 1 || this.length != 1) {
			throw new IOException("Incorrect boolean tag or tag length");
		}
		// Any nonzero content byte counts as true.
		return this.content.copy().read() != 0;
	}

	public byte[] readOctetString() throws IOException {
		if (this.tag != 4) {
			throw new IOException("Incorrect tag for octet string");
		}
		InputStream is = this.content.copy();
		byte[] buffer = new byte[this.length];
		is.read(buffer);
		return buffer;
	}

	public BigInteger readPositiveInteger() throws IOException {
		if (this.tag != 2) {
			throw new IOException("Incorrect tag for BigInteger");
		}
		InputStream is = this.content.copy();
		byte[] buffer = new byte[this.length];
		is.read(buffer);
		// Signum 1 treats the bytes as unsigned, so content 0xFF gives 255, while
		// readInteger(true) gives -1 for the same byte.
		return new BigInteger(1, buffer);
	}

	public BigInteger readInteger(boolean isSigned) throws IOException {
		if (!isSigned) {
			return this.readPositiveInteger();
		}
		InputStream is = this.content.copy();
		byte[] buffer = new byte[this.length];
		is.read(buffer);
		return new BigInteger(buffer);
	}

	public Date readDate() throws CertificateDecodeException {
		// fields holds the century, two-digit year, month, day, hour, minute and second, in that
		// order.
		int fields[] = new int[7];
		// UTCTime (tag 23) is YYMMDDHHMMSSZ, GeneralizedTime (tag 24) is YYYYMMDDHHMMSSZ
		if (this.tag != 23 && this.tag != 24
			|| this.tag == 23 && length() != 13
			|| this.tag == 24 && length() != 15)
		{
			throw new CertificateDecodeException("Bad BER date encoding");
		}
		byte[] buffer = new byte[length()];
		try {
			this.content.copy().read(buffer);
		} catch (IOException e) {
			throw new CertificateDecodeException(e.getMessage());
		}
		int currentByteIndex = 0;
		// UTCTime starts at index 1 because it has no century digits. Each pass consumes two ASCII
		// digits, so 12 or 14 digits are read, and the byte after them must be 'Z'.
		for (int i = this.tag == 23 ? 1 : 0; i < 7; i++) {
			int ch = buffer[currentByteIndex++] & 0xff;
			if (ch < 0x30 || ch > 0x30 + 9) {
				throw new CertificateDecodeException("Bad BER date encoding");
			}
			fields[i] = (ch - 0x30) * 10;
			ch = buffer[currentByteIndex++] & 0xff;
			if (ch >= 0x30 && ch <= 0x30 + 9) {
				fields[i] += ch - 0x30;
			} else {
				throw new CertificateDecodeException("Bad BER date encoding");
			}
		}
		if (this.tag == 23) {
			// UTCTime years 50 to 99 map to the 1900s and 00 to 49 to the 2000s; for example,
			// 491231235959Z gives 2049.
			fields[0] = fields[1] >= 50 ? 19 : 20;
		}
		if ((buffer[currentByteIndex++] & 0xff) != 0x5a) {
			throw new CertificateDecodeException("Bad BER date encoding");
		}

		// Rejects a century of 19 or less with a two-digit year below 70, or a century of 22 or
		// more with one above 05. For example, UTCTime 690101000000Z (1969) fails while
		// 700101000000Z passes.
		if (fields[0] <= 19 && fields[1] < 70 || fields[0] >= 22 && fields[1] > 5) {
			throw new CertificateDecodeException("Bad BER date encoding -- time out of range");
		}

		// The calendar uses UTC, matching the text, and its milliseconds are cleared.
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(Calendar.YEAR, fields[0] * 100 + fields[1]);
		// Calendar months are zero-based. The calendar is lenient by default, so an out-of-range
		// field such as month 13 rolls over instead of failing.
		calendar.set(Calendar.MONTH, fields[2] - 1);
		calendar.set(Calendar.DATE, fields[3]);
		calendar.set(Calendar.HOUR_OF_DAY, fields[4]);
		calendar.set(Calendar.MINUTE, fields[5]);
		calendar.set(Calendar.SECOND, fields[6]);
		return calendar.getTime();
	}

	public String readStringOrNull() throws IOException {
		try {
			// Decodes leniently and turns an SslInvalidCertificateException from decoding into
			// null.
			return decodeString(false);
		} catch (SslInvalidCertificateException e) {
			return null;
		}
	}

	public String readString() throws SslInvalidCertificateException, IOException {
		return decodeString(true);
	}

	private SslInvalidCertificateException newStrictException(String type)
		throws SslInvalidCertificateException, IOException
	{
		// The exception carries a lenient decode of the content, with invalid characters shown as
		// '?'. That decode fills a new buffer from content.copy(), so it does not reuse the
		// caller's partly altered buffer.
		String encodingType = decodeString(false);
		return new SslInvalidCertificateException(encodingType, type, encodingType, true);
	}

	private SslInvalidCertificateException newException(String type) throws SslInvalidCertificateException,
        IOException
	{
		String encodingType = decodeString(false);
		return new SslInvalidCertificateException(encodingType, type, encodingType, false);
	}

	private String decodeString(boolean strict) throws SslInvalidCertificateException, IOException {
		// Unknown tags keep this text, which names the tag number in any exception.
		String type = UNKNOWN_TAG_MSG + this.tag;
		byte[] buffer = new byte[this.length];
		this.content.copy().read(buffer);
		String encoding;
		switch (this.tag) {
		case 30:
			type = BMP_STRING;
			// BMPString uses two bytes per character. In lenient mode an odd length gets one extra
			// byte and the last two bytes become 00 3F, so 00 41 7A decodes as "A?".
			if (buffer.length % 2 != 0) {
				if (strict) {
					throw newException(type);
				}
				byte[] newBuffer = new byte[buffer.length + 1];
				System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
				newBuffer[newBuffer.length - 2] = 0x00;
				newBuffer[newBuffer.length - 1] = 0x3F;
				buffer = newBuffer;
			}
			encoding = "Unicode";
			break;
		case 27:
			type = GENERAL_STRING;
			this.isPrintable(buffer);
			// For GeneralString, and likewise VideotexString, VisibleString, GraphicString and
			// unknown tags, strict mode always throws. Lenient mode keeps the '?' replacements
			// from isPrintable and decodes the buffer as ASCII.
			if (strict) {
				throw newStrictException(type);
			}
			encoding = "ASCII";
			break;
		case 22:
			type = IA5_STRING;
			// IA5String, PrintableString and T61String throw in strict mode only when some byte
			// fails the check; lenient mode decodes the buffer with the '?' replacements in place.
			if (!this.isIa5(buffer) && strict) {
				throw newException(type);
			}
			encoding = "ASCII";
			break;
		case 18:
			type = NUMERIC_STRING;
			// NumericString is filtered with isNumeric but otherwise follows the GeneralString
			// handling.
			this.isNumeric(buffer);
			if (strict) {
				throw newStrictException(type);
			}
			encoding = "ASCII";
			break;
		case 19:
			type = PRINTABLE_STRING;
			if (!this.isPrintable(buffer) && strict) {
				throw newException(type);
			}
			encoding = "ASCII";
			break;
		case 20:
			type = T61_STRING;
			if (!this.isT61(buffer) && strict) {
				throw newException(type);
			}
			encoding = "Latin1";
			break;
		case 28:
			type = UNIVERSAL_STRING;
			// UniversalString uses four bytes per character and is turned into two-byte units. For
			// example, 00 00 00 41 00 00 gives charCount 2 after the partial check, the loop
			// copies only the first unit, and the result is "A?".
			int charCount = buffer.length / 4;
			// We need 2 bytes per 4 bytes of type UniversalString
			// and may have to add a question mark for a trailing partial character
			byte[] newBuffer = new byte[2 * charCount];
			if (buffer.length % 4 != 0) {
				charCount++;
				newBuffer = new byte[2 * charCount];
				newBuffer[2 * charCount - 2] = (byte) 0x00;
				newBuffer[2 * charCount - 1] = (byte) 0x3f;
				if (strict) {
					throw newException(type);
				}
			}
			for (int i = 0; i * 4 + 3 < buffer.length; i++) {
				// Only a character whose top two bytes are zero fits in one two-byte unit; any
				// other character becomes '?', or an exception in strict mode.
				if (buffer[i * 4] == 0 && buffer[i * 4 + 1] == 0) {
					newBuffer[2 * i] = buffer[i * 4 + 2];
					newBuffer[2 * i + 1] = buffer[i * 4 + 3];
				} else {
					newBuffer[2 * i] = (byte) 0;
					newBuffer[2 * i + 1] = (byte) 0x3f;
					if (strict) {
						throw newException(type);
					}
				}
			}
			buffer = newBuffer;
			encoding = "Unicode";
			break;
		case 12:
			type = UTF8_STRING;
			// UTF8String has no pre-check; bad input is left to the converter and to the U+FFFD
			// test in toJavaString.
			encoding = "UTF8";
			break;
		case 21:
			type = VIDEOTEX_STRING;
			this.isPrintable(buffer);
			if (strict) {
				throw newStrictException(type);
			}
			encoding = "ASCII";
			break;
		case 26:
			type = VISIBLE_STRING;
			this.isPrintable(buffer);
			if (strict) {
				throw newStrictException(type);
			}
			encoding = "ASCII";
			break;
		case 25:
			type = GRAPHIC_STRING;
			this.isPrintable(buffer);
			if (strict) {
				throw newStrictException(type);
			}
			encoding = "ASCII";
			break;
		default:
			this.isPrintable(buffer);
			if (strict) {
				throw newStrictException(type);
			}
			encoding = "ASCII";
		}
		return this.toJavaString(strict, encoding, buffer, type);
	}

	private String toJavaString(boolean strict, String encoding, byte[] buffer, String type)
        throws SslInvalidCertificateException, IOException
	{
		String decodedString;
		try {
			CharsetConverter converter = new CharsetConverter(encoding);
			decodedString = converter.decode(buffer);
		} catch (IOException e) {
			// If the converter fails, strict mode throws with the cause attached, and lenient mode
			// falls back to new String(buffer) in the platform default charset.
			if (strict) {
				SslException ex = newException(type);
				ex.setWrappedException(e);
				throw ex;
			}
			decodedString = new String(buffer);
		}
		// Any U+FFFD in the decoded text becomes '?' and makes strict mode throw.
		if (decodedString.indexOf("\uFFFD") >= 0) {
			decodedString = decodedString.replace('\uFFFD', '?');
			if (strict) {
				throw newException(type);
			}
		}
		return decodedString;
	}

	private boolean containsChar(byte theChar, String charset) {
		for (int i = 0; i < charset.length(); i++) {
			// Compares the unsigned byte value, so bytes of 0x80 and above never match the ASCII
			// characters listed.
			if (charset.charAt(i) == (theChar & 0xff)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Modifies the given buffer so that it is valid. Replaces invalid
	 * characters by a question mark.
	 */
	private boolean isNumeric(byte[] buffer) {
		boolean isValid = true;
		for (int i = 0; i < buffer.length; i++) {
			// Allows only digits and space; bytes of 0x80 and above are negative as Java bytes and
			// so always fail.
			if ((buffer[i] < 0x30 || buffer[i] > 0x39) && buffer[i] != 0x20) {
				isValid = false;
				buffer[i] = (byte) 0x3f;
			}
		}
		return isValid;
	}

	/**
	 * Modifies the given buffer so that it is valid. Replaces invalid
	 * characters by a question mark.
	 */
	private boolean isPrintable(byte[] buffer) {
		boolean isValid = true;
		for (int i = 0; i < buffer.length; i++) {
			// Allows ASCII letters, digits and the listed characters, space included; every other
			// byte, including all bytes of 0x80 and above, is replaced.
			if ((buffer[i] < 0x30 || buffer[i] > 0x39) && (buffer[i] < 0x61 || buffer[i] > 0x7a)
				&& (buffer[i] < 0x41 || buffer[i] > 0x5a) && !this.containsChar(buffer[i], "'=()+,-./:? "))
			{
				isValid = false;
				buffer[i] = (byte) 0x3f;
			}
		}
		return isValid;
	}

	/**
	 * Modifies the given buffer so that it is valid. Replaces invalid
	 * characters by a question mark.
	 */
	private boolean isIa5(byte[] buffer) {
		boolean isValid = true;
		for (int i = 0; i < buffer.length; i++) {
			// Rejects bytes of 0x80 and above, control bytes up to 0x1F, DEL, and [ ] ^ { | }.
			if (((buffer[i] < 0)) || (buffer[i] <= 0x1f) || buffer[i] == 0x5b || buffer[i] == 0x5d || buffer[i] == 0x5e
				|| buffer[i] == 0x7b || buffer[i] == 0x7c || buffer[i] == 0x7d || buffer[i] == 0x7f)
			{
				isValid = false;
				buffer[i] = (byte) 0x3f;
			}
		}
		return isValid;
	}

	/**
	 * Modifies the given buffer so that it is valid. Replaces Invalid
	 * characters by a question mark.
	 */
	private boolean isT61(byte[] buffer) {
		boolean isValid = true;
		for (int i = 0; i < buffer.length; i++) {
			// Rejects bytes of 0x80 and above, control bytes up to 0x1F, anything above 0x7C, and
			// # $ \ ^ ` {.
			if (((buffer[i] < 0)) || (buffer[i] <= 0x1f) || buffer[i] > 0x7c || buffer[i] == 0x23 || buffer[i] == 0x24
				|| buffer[i] == 0x5c || buffer[i] == 0x5e || buffer[i] == 0x60 || buffer[i] == 0x7b)
			{
				isValid = false;
				buffer[i] = (byte) 0x3f;
			}
		}
		return isValid;
	}

	public boolean equals(Object o) {
		if (o instanceof DerValue) {
			DerValue val = (DerValue) o;
			// Equality rests on DerInputStream.equals for the content plus the tag; the length
			// field is not compared on its own.
			return this.content.equals(val.content) && this.tag == val.tag;
		} else
			return false;
	}

	public int length() {
		return this.length;
	}

	private int readLength(InputStream is) throws IOException {
		int firstByte = is.read();
		if (firstByte < 0) {
			throw new IOException("Unexpected end of DER data");
		}
		// In short form, a first byte below 0x80 is the length itself. In long form, its low seven
		// bits give the count of big-endian length bytes that follow; for example, 82 01 00 gives
		// 256. A first byte of exactly 0x80 reads no further bytes and gives 0.
		if ((firstByte & 0x80) == 0) {
			return firstByte;
		} else {
			int len = firstByte & 0x7f;
			// More than four length bytes cannot fit in an int. With four bytes, a value of 2^31
			// or more turns negative and is rejected by the check below.
			if (len > 4) {
				throw new IOException("Too big length for the int to hold");
			}
			int retVal = 0;
			for (int i = 0; i < len; i++) {
				int b = is.read();
				if (b < 0) {
					throw new IOException("Unexpected end of DER data");
				}
				retVal <<= 8;
				retVal |= b;
			}
			if (retVal < 0) {
				throw new IOException("Too big length for the int to hold");
			}
			return retVal;
		}
	}
}
