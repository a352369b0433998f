/*
 * Carries an issuer key ID as the subpacket body and reads and writes it through PGPKeyId. keyId
 * stays null until read or setKeyId is called.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.PGPKeyId;

public class PGPIssuerSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = 7190445803194856462L;

	private PGPKeyId keyId;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.issuer;
	}

	public PGPKeyId getKeyId() {
		return keyId;
	}

	public void setKeyId(PGPKeyId keyId) {
		this.keyId = keyId;
	}

	@Override
	public void read(InputStream is) throws IOException {
		keyId = PGPKeyId.read(is);
	}

	@Override
	public long getBodySize() {
		// The size is fixed at 8 octets rather than taken from keyId, so PGPKeyId.write has to
		// produce exactly 8 bytes.
		return 8;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		keyId.write(os);
	}

	@Override
	public String toString() {
		return "\n  PGPIssuerSubpacket " + keyId;
	}

}
