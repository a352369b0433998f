/*
 * Holds ECDH session key data for curves other than Curve25519 and Ed25519: the sender's ephemeral
 * EC point and the wrapped session key. read and write use the same order: the point, then a
 * one-byte length, then the wrapped bytes. Methods that take the recipient key first check that
 * the key matches this form.
 */
package org.evdevia.login.pgp.enc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.ECPoint;

import org.evdevia.login.pgp.ECCurveType;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPECDHEncryptedSessionKeyData extends PGPEncryptedSessionKeyData {

	private final ECPoint p;
	private final byte[] wrapped;

	public PGPECDHEncryptedSessionKeyData(final ECPoint p, final byte[] wrapped) {
		this.p = p;
		this.wrapped = wrapped;
	}
	
	@Override
	public PGPPublicKeyType getFormat() {
		return PGPPublicKeyType.ECDH;
	}
	
	/**
	 * Returns the curve's prime size in bytes, which sizes the encoded point. Throws for a key of
	 * another type or curve.
	 */
	private int checkKey(PGPPublicKey key) {
		if (key.getKeyType() == PGPPublicKeyType.ECDH && key.getCurve() != null &&
				key.getCurve() != ECCurveType.Ed25519 && key.getCurve() != ECCurveType.Curve25519) {
			return key.getCurve().getPrimeBytes();
		} else {
			throw new IllegalArgumentException("Given public key is not a SECP EC key.");
		}
	}

	@Override
	public byte[] getWrapped(PGPPublicKey key) {
		// The stored bytes do not depend on the key; the check only makes a mismatched key fail
		// early.
		checkKey(key);
		return wrapped;
	}

	@Override
	public byte[] encodeECPoint(PGPPublicKey key) {
		final int n = checkKey(key);
		// Two n-byte coordinates plus one leading byte; n = 32 gives 65 bytes.
		final byte[] ret = new byte[2 * n + 1];
		PGPFileHelper.putECPoint(p, ret, 0, n);
		return ret;
	}

	public ECPoint getP() {
		return p;
	}
	
	public static PGPEncryptedSessionKeyData read(final InputStream is) throws IOException {
		final ECPoint p = PGPFileHelper.readECPoint(is, null);
		final int len = PGPFileHelper.readScalar1(is);
		final byte[] wrapped = PGPFileHelper.readBytes(is, len);
		return new PGPECDHEncryptedSessionKeyData(p, wrapped);
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeECPoint(os, p, null);
		PGPFileHelper.writeScalar1(os, wrapped.length);
		os.write(wrapped);
	}
	
	@Override
	public String toString() {
		return "PGPECDHEncryptedSessionKeyData [p=" + p.getAffineX()+"/"+p.getAffineY()+ ", wrapped=" + HexHelper.formatHex(wrapped) + "]";
	}
}
