/*
 * Holds Curve25519 ECDH session key data: the sender's ephemeral public value as an integer and
 * the wrapped session key. It mirrors the SECP class, but reads and writes the point through the
 * X25519 helpers and accepts only ECDH keys on Curve25519.
 */
package org.evdevia.login.pgp.enc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import org.evdevia.login.pgp.ECCurveType;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPEdDHEncryptedSessionKeyData extends PGPEncryptedSessionKeyData {
	private final BigInteger p;
	private final byte[] wrapped;
	public PGPEdDHEncryptedSessionKeyData(final BigInteger p, final byte[] wrapped) {
		this.p = p;
		this.wrapped = wrapped;
	}
	
	@Override
	public PGPPublicKeyType getFormat() {
		return PGPPublicKeyType.ECDH;
	}
	
	public BigInteger getP() {
		return p;
	}

	private int checkKey(PGPPublicKey key) {
		// Only ECDH keys on Curve25519 pass. Ed25519 or any SECP curve throws
		// IllegalArgumentException.
		if (key.getKeyType() == PGPPublicKeyType.ECDH && key.getCurve() == ECCurveType.Curve25519) {
			return key.getCurve().getPrimeBytes();
		} else {
			throw new IllegalArgumentException("Given public key is not an EdDH key.");
		}
	}

	@Override
	public byte[] getWrapped(PGPPublicKey key) {
		checkKey(key);
		return wrapped;
	}

	@Override
	public byte[] encodeECPoint(PGPPublicKey key) {
		final int n = checkKey(key);
		// One prefix byte 0x40, followed by the value in little-endian order in n bytes; n = 32
		// would give 33 bytes.
		final byte[] ret = new byte[n+1];
		ret[0] = 0x40;
		PGPFileHelper.putBigIntegerLE(p, ret, 1, n);
		return ret;
	}

	public static PGPEncryptedSessionKeyData read(final InputStream is) throws IOException {
		// Reads the point, a length byte and that many wrapped bytes. write emits the same fields
		// in the same order.
		final BigInteger p = PGPFileHelper.readXECPoint(is, ECCurveType.Curve25519);
		final int len = PGPFileHelper.readScalar1(is);
		final byte[] wrapped = PGPFileHelper.readBytes(is, len);
		return new PGPEdDHEncryptedSessionKeyData(p, wrapped);
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeXECPoint(os, p, ECCurveType.Curve25519);
		PGPFileHelper.writeScalar1(os, wrapped.length);
		os.write(wrapped);
	}
	
	@Override
	public String toString() {
		return "PGPEdDHEncryptedSessionKeyData [p=" + p + ", wrapped=" + HexHelper.formatHex(wrapped) + "]";
	}
}
