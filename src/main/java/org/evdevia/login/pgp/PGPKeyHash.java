/*
 * Holds a key fingerprint of version 4 (20 bytes) or version 5 (32 bytes) and derives the key ID
 * from its last 8 bytes. read consumes a one-byte version followed by exactly as many hash bytes
 * as that version needs, and write emits the same layout, so the two round-trip. Equality and
 * hashing cover both version and bytes.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPKeyHash {

	private final int version;
	private final byte[] hash;
	private final PGPKeyId keyId;

	/**
	 * For example version 4 gives 20 and version 5 gives 32; any other version throws, which also
	 * stops read before it consumes hash bytes.
	 */
	static public final int getHashLength(int version) {
		if (version == 4) return 20;
		else if (version == 5) return 32;
		else throw new IllegalArgumentException("Unknown PGP key hash version [" + version + "] (only 4 or 5 supported).");
	}

	public PGPKeyHash(int version, byte[] ba) {
		this.version = version;
		int len = getHashLength(version);
		if (ba.length != len) {
			throw new IllegalArgumentException("Invalid length [" + ba.length + "] of PGP key hash of version [" + version + "] (mus be " + len + ").");
		}
		this.hash = ba;
		// The key ID is the last 8 bytes: bytes 12 to 19 for version 4, bytes 24 to 31 for version
		// 5.
		this.keyId = new PGPKeyId(hash, len - 8);
	}

	public int getLength() {
		return hash.length;
	}

	public ByteBuffer getHash() {
		// Each call builds a new direct buffer; flip sets position 0 and limit to the hash length
		// so the caller can read it at once.
		ByteBuffer ret = ByteBuffer.allocateDirect(hash.length);
		ret.put(hash);
		ret.flip();
		return ret;
	}

	public PGPKeyId getKeyId() {
		return keyId;
	}

	public String getHex() {
		return HexHelper.formatHex(hash);
	}

	@Override
	public String toString() {
		return getHex();
	}

	public static PGPKeyHash read(InputStream is) throws IOException {
		// The version byte comes first because it decides how many bytes follow.
		int version = PGPFileHelper.readScalar1(is);
		int len = getHashLength(version);
		byte[] ba = PGPFileHelper.readBytes(is, len);
		return new PGPKeyHash(version, ba);
	}

	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeScalar1(os, version);
		os.write(hash);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + version;
		// Content-based hashing matches the Arrays.equals check in equals, so equal hashes of
		// different array instances land in the same bucket.
		result = prime * result + Arrays.hashCode(hash);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PGPKeyHash other = (PGPKeyHash) obj;
		if (version != other.version)
			return false;
		if (!Arrays.equals(hash, other.hash))
			return false;
		return true;
	}

}
