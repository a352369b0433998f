/*
 * Serves as the base for signature values of the supported public-key types. The static read picks
 * the subclass parser from the key type, and each subclass supplies its format, its JCE byte form
 * and write.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;

public abstract class PGPSignatureData {

	abstract public PGPPublicKeyType getFormat();

	abstract public byte[] getJceSignature(PGPPublicKey key);

	abstract public void write(OutputStream os) throws IOException;

	public static PGPSignatureData read(InputStream is, PGPPublicKeyType keyType) throws IOException {
		switch (keyType) {
		case RSA:
		case RSAsign:
			return PGPRSASignatureData.read(is);
		case DSA:
		case ECDSA:
			return PGPDSASignatureData.read(is);
		case EdDSA:
			return PGPEdDSASignatureData.read(is);
		default:
			// Key types not listed above end here, before any bytes are taken from the stream.
			throw new IllegalArgumentException("Unsupported key type [" + keyType + "] for signature.");
		}
	}
}
