/*
 * Holds an EdDSA signature as the point r and the scalar s. The helper reads and writes them with
 * the Ed25519 layout, and getJceSignature builds the byte form passed to JCE verification.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.spec.EdECPoint;

import org.evdevia.login.pgp.ECCurveType;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPEdDSASignatureData extends PGPSignatureData {
	private final EdECPoint r;
	private final BigInteger s;

	public PGPEdDSASignatureData(EdECPoint r, BigInteger s) {
		this.r = r;
		this.s = s;
	}

	@Override
	public PGPPublicKeyType getFormat() {
		return PGPPublicKeyType.EdDSA;
	}

	@Override
	public byte[] getJceSignature(PGPPublicKey key) {
		ECCurveType curve = key.getCurve();
		int n = curve.getPrimeBytes();
		// The result is two n-byte halves, where n is the prime size of the key's curve. The
		// encoded point r fills the first half and the scalar s the second, so s starts at offset
		// n.
		byte[] ret = new byte[2 * n];
		PGPFileHelper.putEdECPoint(r, ret, 0, n);
		PGPFileHelper.putBigIntegerLE(s, ret, n, n);
		return ret;
	}

	public static PGPEdDSASignatureData read(InputStream is) throws IOException {
		// Both fields are parsed with Ed25519 sizes, r first and then s, and write mirrors this
		// order and curve.
		EdECPoint r = PGPFileHelper.readEdECPointNoPfx(is, ECCurveType.Ed25519);
		BigInteger s = PGPFileHelper.readEdECScalar(is, ECCurveType.Ed25519);
		return new PGPEdDSASignatureData(r, s);
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeEdECPointNoPfx(os, r, ECCurveType.Ed25519);
		PGPFileHelper.writeEdECScalar(os, s, ECCurveType.Ed25519);
	}

	@Override
	public String toString() {
		// r is shown by the two values an EdECPoint holds: its y coordinate and whether x is odd.
		return "PGPEdDSASignatureData [r=" + r.getY() + "/" + r.isXOdd() + ", s=" + s + "]";
	}

}
