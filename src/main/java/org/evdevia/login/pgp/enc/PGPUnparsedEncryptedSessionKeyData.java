/*
 * Holds a session key's ciphertext as opaque bytes tagged with its public-key type: read takes
 * every remaining byte of the stream, and write emits those same bytes, so a read followed by a
 * write reproduces the input. The wrapped-key and EC-point accessors throw
 * UnsupportedOperationException for this form.
 */
package org.evdevia.login.pgp.enc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.helper.HexHelper;

public class PGPUnparsedEncryptedSessionKeyData extends PGPEncryptedSessionKeyData {
	private final PGPPublicKeyType type;
	private final byte[] encrypted;

	public PGPUnparsedEncryptedSessionKeyData(PGPPublicKeyType type, byte[] encrypted) {
		super();
		this.type = type;
		this.encrypted = encrypted;
	}

	@Override
	public PGPPublicKeyType getFormat() {
		return type;
	}

	@Override
	public byte[] getWrapped(PGPPublicKey key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] encodeECPoint(PGPPublicKey key) {
		throw new UnsupportedOperationException();
	}

	public byte[] getEncrypted() {
		return encrypted;
	}

	/**
	 * readAllBytes consumes the stream to its end, so any bytes after the session key are kept
	 * too; an empty stream yields an empty array.
	 */
	public static PGPEncryptedSessionKeyData read(InputStream is, PGPPublicKeyType type) throws IOException {
		byte[] encrypted = is.readAllBytes();
		return new PGPUnparsedEncryptedSessionKeyData(type, encrypted);
	}

	@Override
	public void write(OutputStream os) throws IOException {
		os.write(encrypted);
	}

	@Override
	public String toString() {
		return "PGPUnparsedEncryptedSessionKeyData [" + HexHelper.formatHex(encrypted) + "]";
	}
}
