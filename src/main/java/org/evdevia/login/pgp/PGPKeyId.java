/*
 * Immutable 64-bit key ID whose 16-digit uppercase hex form is computed once at construction. It
 * can be built from a long, a hex string, or 8 big-endian bytes, and read and write use that same
 * 8-byte big-endian form, so they round-trip.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.evdevia.login.pgp.helper.PGPFileHelper;

public final class PGPKeyId {

	private final long value;
	private final String hex;

	public PGPKeyId(long value) {
		this.value = value;
		// Zero-padded to 16 digits, e.g. 255 gives 00000000000000FF; negative values show their
		// two's complement, so -1 gives FFFFFFFFFFFFFFFF.
		this.hex = String.format(Locale.ENGLISH, "%016X", this.value);
	}

	public static PGPKeyId of(String hex) {
		// parseUnsignedLong accepts a leading plus, hence the explicit check; a leading minus or
		// any non-hex character makes it throw NumberFormatException instead, and lowercase digits
		// are accepted.
		if (hex.length() == 16 && hex.charAt(0) != '+') {
			return new PGPKeyId(Long.parseUnsignedLong(hex, 16));
		}
		throw new IllegalArgumentException("KeyID must be exactly 16 HEX characters long without a sign.");
	}
	
	public PGPKeyId(byte[] ba, int off) {
		// Big-endian: ba[off] is the most significant byte; masking with 0xFFL stops negative
		// bytes from sign-extending, and off+7 must lie inside the array.
		this(
				((ba[off] & 0xFFL) << 56)  |
				((ba[off+1] & 0xFFL) << 48) |
				((ba[off+2] & 0xFFL) << 40) |
				((ba[off+3] & 0xFFL) << 32) |
				((ba[off+4] & 0xFFL) << 24) |
				((ba[off+5] & 0xFFL) << 16) |
				((ba[off+6] & 0xFFL) << 8)  |
				(ba[off+7] & 0xFFL)
		);
	}

	public long getValue() {
		return this.value;
	}

	public String getHex() {
		return hex;
	}

	@Override
	public String toString() {
		return getHex();
	}

	@Override
	public int hashCode() {
		// Folds the high and low 32 bits together, the same result as Long.hashCode.
		return (int) (value ^ (value >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PGPKeyId other = (PGPKeyId) obj;
		if (value != other.value)
			return false;
		return true;
	}

	public static PGPKeyId read(InputStream is) throws IOException {
		return new PGPKeyId(PGPFileHelper.readBytes(is, 8), 0);
	}

	public void write(OutputStream os) throws IOException {
		// Inverse of the byte-array constructor: the most significant byte is written first.
		byte[] bytes = new byte[] { 
				(byte) (value >>> 56),
				(byte) (value >>> 48),
				(byte) (value >>> 40),
				(byte) (value >>> 32),
				(byte) (value >>> 24),
				(byte) (value >>> 16),
				(byte) (value >>> 8),
				(byte) value
			};
		os.write(bytes);
	}

}
