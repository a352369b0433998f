/*
 * Base type for the recipient-specific part of an encrypted session key. read picks the concrete
 * parser from the key type and the recipient key's curve.
 */
package org.evdevia.login.pgp.enc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.ECCurveType;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PGPEncryptedSessionKeyData {
	private static final Logger log = LoggerFactory.getLogger(PGPRSAEncryptedSessionKeyData.class);

	public abstract PGPPublicKeyType getFormat();
	/**
	 * getWrapped returns the encrypted key bytes in the form a decryptor needs for the given
	 * recipient key. encodeECPoint returns the encoded ephemeral point, or null where there is
	 * none.
	 */
	public abstract byte[] getWrapped(PGPPublicKey key);
	public abstract byte[] encodeECPoint(PGPPublicKey key);

	public abstract void write(OutputStream os) throws IOException;

	/**
	 * Without a recipient key, nothing is parsed. RSA and RSAencrypt go to the RSA parser. ECDH on
	 * Curve25519 goes to the X25519 parser, and on any other curve except Ed25519 to the SECP
	 * parser. Ed25519 falls through to default, and it and every other type are logged and read
	 * unparsed.
	 */
	public static PGPEncryptedSessionKeyData read(final InputStream is, final PGPPublicKeyType keyType, final PGPPublicKey publicKey) throws IOException {
		if (publicKey == null) {
			return PGPUnparsedEncryptedSessionKeyData.read(is, keyType);
		} else {
			switch (keyType) {
			case RSA:
			case RSAencrypt:
				return PGPRSAEncryptedSessionKeyData.read(is);
				
			case ECDH:
				if (publicKey.getCurve() == ECCurveType.Curve25519) {
					return PGPEdDHEncryptedSessionKeyData.read(is);
				} else if (publicKey.getCurve() != ECCurveType.Ed25519) {
					return PGPECDHEncryptedSessionKeyData.read(is);
				}
			default:
			}
			log.warn("Unsupported key type [" + keyType + "] for encryption, falling back to unparsed session key data.");
			return PGPUnparsedEncryptedSessionKeyData.read(is, keyType);
		}
	}

}
