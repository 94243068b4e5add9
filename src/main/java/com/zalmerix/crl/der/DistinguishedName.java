package com.zalmerix.crl.der;

import com.zalmerix.security.ssl.Codec;
import com.pelvaro.zalmerix.certificate.CertificateDecodeException;
import com.pelvaro.sdk.security.exceptions.SslInvalidCertificateException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Principal;

/* X.500 Distinguished Name */
public class DistinguishedName implements Principal {

	/* The encoded name */
	private byte[] encodedName;
	/* The cached hash code value */
	private int hashCache = 0;

	/**
	 * Constructs this DN from its DER encoding.
	 * 
	 * @param encoded the encoded value.
	 */
	public DistinguishedName(byte[] encoded) {
		/* Copy the array. */
		encodedName = encoded.clone();
	}

	/**
	 * Returns the encoding prefixed with its 2-byte length.
	 * 
	 * @return the length-prefixed der encoding, or null on failure.
	 */
	public byte[] toDer() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// writeVector16 adds the 2-byte length prefix described above.
			Codec.writeVector16(encodedName, out);
			return out.toByteArray();
		} catch (IOException e) {
			/* This should never happen. */
			return null;
		}
	}
		
	public boolean equals(Object other) {
		if (!(other instanceof DistinguishedName)) {
			return false;
		}

		byte[] otherName = ((DistinguishedName) other).encodedName;

		if (encodedName.length != otherName.length) {
			return false;
		}

		for (int i = 0; i < otherName.length; i++) {
			if (encodedName[i] != otherName[i]) {
				return false;
			}
		}
		return true;
	}

	/*
	 * Returns the common name, failing on invalid string encodings.
	 */
	public String getStrictName() throws SslInvalidCertificateException {
		try {
			return formatName(true);
		} catch (SslInvalidCertificateException scie) {
			throw scie;
		} catch (IOException e) {
			return null;
		}
	}

	public String getName() {
		try {
			return formatName(false);
		} catch (IOException ioe) {
			return null;
		}
	}

	public int hashCode() {
		// A hash that sums to zero is recomputed on every call, which gives the same result.
		if (hashCache == 0) {
			for (int i = 0; i < encodedName.length; i++) {
				// Each byte is weighted by its position, so the first byte never counts towards
				// the hash.
				hashCache += (encodedName[i] & 0xFF) * i;
			}
		}
		return hashCache;
	}

	/**
	 * Get a string representation of this dn.
	 */
	public String toString() {
		return this.getName();
	}

	/**
	 * Returns the attributes of this distinguished name as a comma-separated list. In strict mode only the common
	 * name is returned, or null if there is none.
	 * 
	 * Returns null if the encoding cannot be parsed.
	 */
	private String formatName(boolean strict) throws SslInvalidCertificateException, IOException {
		DerParser topParser = new DerParser();
		DerParser subParser = new DerParser();
		byte[] elementData;
		DerHeader header;
		String result = new String();

		try {
			topParser.setData(encodedName, encodedName.length, 0);
			// Each pass reads one RDN SET and takes only its first attribute, so extra attributes
			// in a multi-valued RDN are dropped.
			while (topParser.getOffset() < encodedName.length) {
				header = DerParser.readHeader(encodedName, topParser.getOffset());
				subParser.setData(encodedName, encodedName.length, header.getOffset());
				header = DerParser.readHeader(encodedName, subParser.getOffset());

				elementData = new byte[header.getLength()];
				System.arraycopy(encodedName, header.getOffset(), elementData, 0, header.getLength());
				String prefix;
				switch (ObjectIdentifier.lookup(elementData)) {
				case 7:
					prefix = "EMAIL=";
					break;
				case 1:
					prefix = "CN=";
					break;
				case 2:
					prefix = "C=";
					break;
				case 5:
					prefix = "O=";
					break;
				case 4:
					prefix = "ST=";
					break;
				case 6:
					prefix = "OU=";
					break;
				case 3:
					prefix = "L=";
					break;
				default:
					prefix = "?=";
				}
				if (result.length() > 0) {
					result += ", ";
				}
				result += prefix;
				// skip the element we just read
				subParser.skipElement();
				// and read the next element
				header = DerParser.readHeader(encodedName, subParser.getOffset());
				elementData = new byte[header.getLength()];
				System.arraycopy(encodedName, header.getOffset(), elementData, 0, header.getLength());
				DerValue val = new DerValue((byte) header.getTag(), elementData);
				// Strict mode returns the first CN found and stops; all other attributes are only
				// collected in lenient mode.
				if (strict && "CN=".equals(prefix)) {
					// The strict variant should not recover
					return val.readString();
				}

				// Lenient decoding yields null only when decoding fails, which then appears as
				// "null" in the joined text.
				result += val.readStringOrNull();
				topParser.skipElement();
			}
		} catch (CertificateDecodeException e) {
			/* DerParsers can throw CertDecodeExceptions. We catch those and simply return null. */
			return null;
		}
		// Strict mode returns null when no CN attribute exists.
		return strict ? null : result;
	}

}
