/*
 * Holds an RSA signature as a single integer, stored on the wire as one MPI. For JCE verification
 * it is widened to the byte length of the key's modulus.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPRSASignatureData extends PGPSignatureData {
	private final BigInteger data;

	public PGPRSASignatureData(BigInteger data) {
		this.data = data;
	}

	@Override
	public PGPPublicKeyType getFormat() {
		return PGPPublicKeyType.RSA;
	}

	@Override
	public byte[] getJceSignature(PGPPublicKey key) {
		// pad the signature to the byte length of the modulus
		RSAPublicKey rsa = (RSAPublicKey) key.getJcePublicKey();
		BigInteger m = rsa.getModulus();
		// Bits are rounded up to whole bytes: a 2048-bit modulus gives (2048 + 7) / 8 = 256, and a
		// 2047-bit modulus also gives 256. The cast above throws ClassCastException if the key's
		// JCE form is not an RSAPublicKey.
		int nbytes = (m.bitLength() + 7) / 8;
		return PGPFileHelper.padBigInteger(data, nbytes);
	}

	// Accessors...
	public BigInteger getData() {
		return data;
	}

	public static PGPRSASignatureData read(InputStream is) throws IOException {
		BigInteger data = PGPFileHelper.readMPI(is);
		return new PGPRSASignatureData(data);
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeMPI(os, data);
	}

	@Override
	public String toString() {
		return "PGPRSASignatureData [" + data + "]";
	}

}
