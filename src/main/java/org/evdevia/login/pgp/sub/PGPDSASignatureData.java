/*
 * Holds the r and s integers of a DSA or ECDSA signature, which travel on the wire as two MPIs in
 * that order. getJceSignature turns them into a fixed-width concatenation for JCE verification.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPDSASignatureData extends PGPSignatureData {
	private final BigInteger r, s;

	public PGPDSASignatureData(BigInteger r, BigInteger s) {
		this.r = r;
		this.s = s;
	}

	@Override
	public PGPPublicKeyType getFormat() {
		return PGPPublicKeyType.DSA;
	}

	@Override
	public byte[] getJceSignature(PGPPublicKey key) {
		int n = key.getCurve().getPrimeBytes();
		// Each integer gets n bytes, where n is the prime size of the key's curve. For n = 32 the
		// result is 64 bytes, with r in bytes 0 to 31 and s in bytes 32 to 63.
		byte[] ret = new byte[2 * n];
		PGPFileHelper.putBigInteger(r, ret, 0, n);
		PGPFileHelper.putBigInteger(s, ret, n, n);
		return ret;
	}

	// Accessors...
	public BigInteger getR() {
		return r;
	}

	public BigInteger getS() {
		return s;
	}

	public static PGPDSASignatureData read(InputStream is) throws IOException {
		BigInteger r = PGPFileHelper.readMPI(is);
		BigInteger s = PGPFileHelper.readMPI(is);
		return new PGPDSASignatureData(r, s);
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeMPI(os, r);
		PGPFileHelper.writeMPI(os, s);
	}

	@Override
	public String toString() {
		return "PGPDSASignatureData [r=" + r + ", s=" + s + "]";
	}

}
