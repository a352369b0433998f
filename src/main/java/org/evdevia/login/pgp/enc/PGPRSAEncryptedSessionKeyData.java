/*
 * Holds an RSA-encrypted session key as one integer, read and written as a single MPI.
 */
package org.evdevia.login.pgp.enc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPRSAEncryptedSessionKeyData extends PGPEncryptedSessionKeyData {
	private final BigInteger encrypted;
	
	public PGPRSAEncryptedSessionKeyData(final BigInteger encrypted) {
		this.encrypted = encrypted;
	}

	@Override
	public PGPPublicKeyType getFormat() {
		// Reports RSA even when the data was read for an RSAencrypt key.
		return PGPPublicKeyType.RSA;
	}

	@Override
	public byte[] getWrapped(PGPPublicKey key) {
		// The cast throws ClassCastException for a key that is not RSA.
		final RSAPublicKey rsa = (RSAPublicKey) key.getJcePublicKey();
		final BigInteger m = rsa.getModulus();
		// Left-pads the integer back to the modulus length, restoring leading zero bytes that the
		// integer form drops; a 2048-bit modulus gives 256 bytes.
		final int nbytes = (m.bitLength() + 7) / 8;
		return PGPFileHelper.padBigInteger(encrypted, nbytes);
	}

	@Override
	public byte[] encodeECPoint(PGPPublicKey key) {
		// RSA data carries no ephemeral point, so this returns null.
		return null;
	}

	public BigInteger getEncrypted() {
		return encrypted;
	}

	public static PGPEncryptedSessionKeyData read(final InputStream is) throws IOException {
		final BigInteger encrypted = PGPFileHelper.readMPI(is);
		return new PGPRSAEncryptedSessionKeyData(encrypted);
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeMPI(os, encrypted);
	}
	
	@Override
	public String toString() {
		return "PGPRSAEncryptedSessionKeyData [" + encrypted + "]";
	}
}
