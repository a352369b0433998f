/*
 * Carries the issuer's key hash as the subpacket body and hands the byte layout to PGPKeyHash for
 * both read and write. keyHash is null until read or setKeyHash is called.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.PGPKeyHash;

public class PGPIssuerFingerprintSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = -3544418949183142936L;

	private PGPKeyHash keyHash;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.issuerFingerprint;
	}

	@Override
	public void read(InputStream is) throws IOException {
		this.keyHash = PGPKeyHash.read(is);
	}

	@Override
	public long getBodySize() {
		// The declared size is the hash length plus one octet, so whatever keyHash.write emits has
		// to total that many bytes.
		return keyHash.getLength() + 1;
	}

	// Accessors...
	public PGPKeyHash getKeyHash() {
		return keyHash;
	}

	public void setKeyHash(PGPKeyHash keyHash) {
		this.keyHash = keyHash;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		this.keyHash.write(os);
	}

	@Override
	public String toString() {
		return "\n  PGPIssuerFingerprintSubpacket " + keyHash;
	}

}
