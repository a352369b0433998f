package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.PGPFileHelper;

/**
 * OpenPGP curves by their OID, with the byte length of the field prime. The NIST curves are named
 * as the JCE knows them, so toString() can be given to ECGenParameterSpec.
 */
public enum ECCurveType {
	secp256r1("2A8648CE3D030107", 32),
	secp384r1("2B81040022", 48),
	/**
	 * 521 bits take 66 bytes, since 521 / 8 rounds up to 66.
	 */
	secp521r1("2B81040023", 66),
	Ed25519("2B06010401DA470F01", 32),
	Curve25519("2B060104019755010501", 32);

	private final byte[] oid;
	private final int primeBytes;

	ECCurveType(String oid, int primeBytes) {
		// Parsed once when the enum loads, and read() compares against these bytes.
		this.oid = HexHelper.parseHex(oid);
		this.primeBytes = primeBytes;
	}

	/**
	 * The OID bytes without the length octet, in a fresh buffer that the caller may advance.
	 */
	public ByteBuffer getOid() {
		// A read-only view of the shared array, so callers cannot change the constant. Each call
		// starts at position 0.
		return ByteBuffer.wrap(oid).asReadOnlyBuffer();
	}

	public int getPrimeBytes() {
		return primeBytes;
	}

	/**
	 * Reads the curve OID field: one length octet, then the OID bytes.
	 */
	public static ECCurveType read(InputStream is) throws IOException {
		// The length octet allows 0 to 255 OID bytes.
		final int len = PGPFileHelper.readScalar1(is);
		final byte[] bytes = PGPFileHelper.readBytes(is, len);
		for (final ECCurveType curve : values()) {
			if (Arrays.equals(curve.oid, bytes)) {
				return curve;
			}
		}
		// An unknown curve is an IllegalArgumentException, not an IOException.
		throw new IllegalArgumentException("Unknown EC curve OID [" + HexHelper.formatHex(bytes) + "].");
	}

	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeScalar1(os, oid.length);
		os.write(oid);
	}
}
