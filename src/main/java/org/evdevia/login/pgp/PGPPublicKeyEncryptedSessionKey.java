/*
 * Parses and writes a version 3 public-key-encrypted session key packet: version byte, recipient
 * key id, public key algorithm, then algorithm-specific session key data. During read the key id
 * is looked up in the registry. The matching public key goes to PGPEncryptedSessionKeyData.read
 * along with the algorithm; it is null when there is no registry or no entry. write emits the
 * fields in the same order and needs all four set.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.enc.PGPEncryptedSessionKeyData;
import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPPacketException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PGPPublicKeyEncryptedSessionKey extends PGPPacket {
	private final Logger log = LoggerFactory.getLogger(PGPPublicKeyEncryptedSessionKey.class);

	private static final long serialVersionUID = -7895132268323296621L;

	private int version;
	private PGPKeyId keyId;
	private PGPPublicKeyType publicKeyType;
	private PGPEncryptedSessionKeyData sessionData;

	@Override
	public PGPPacketType getType() {
		return PGPPacketType.publicKeyEcryptedSessionKey;
	}

	@Override
	public void read(InputStream is, PGPKeyRegistry registry) throws IOException {
		final int v = PGPFileHelper.readScalar1(is);
		if (v != 3) {
			throw new PGPPacketException("Unsupported public key encrypted session key version [" + v
					+ "] (only 3 supported).");
		}
		version = v;
		keyId = PGPKeyId.read(is);
		publicKeyType = PGPPublicKeyType.read(is);
		// A null registry is allowed and is treated like a key id with no entry.
		final PGPVerifiedKey key = registry == null ? null : registry.getKey(keyId);
		PGPPublicKey publicKey;
		if (key == null) {
			publicKey = null;
		} else {
			publicKey = key.getPublicKey();
			log.info("Resolved keyId [{}] to [{}]", keyId, publicKey);
		}
		// The algorithm passed here comes from the packet itself, not from the resolved key, and
		// the key argument is null when the id was not resolved.
		sessionData = PGPEncryptedSessionKeyData.read(is, publicKeyType, publicKey);
	}

	public void write(final OutputStream os) throws IOException {
		PGPFileHelper.writeScalar1(os, version);
		keyId.write(os);
		publicKeyType.write(os);
		sessionData.write(os);
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public PGPPublicKeyType getPublicKeyType() {
		return publicKeyType;
	}

	public void setPublicKeyType(PGPPublicKeyType publicKeyType) {
		this.publicKeyType = publicKeyType;
	}

	public PGPKeyId getKeyId() {
		return keyId;
	}

	public void setKeyId(PGPKeyId keyId) {
		this.keyId = keyId;
	}

	public PGPEncryptedSessionKeyData getSessionData() {
		return sessionData;
	}

	public void setSessionData(PGPEncryptedSessionKeyData sessionData) {
		this.sessionData = sessionData;
	}

	@Override
	public String toString() {
		return "PGPPublicKeyEncryptedSessionKey [version=" + version + ", keyId=" + keyId + ", publicKeyType="
				+ publicKeyType + ", sessionData=" + sessionData + "]";
	}
}
