package org.evdevia.login.pgp.helper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Computes the OpenPGP CRC-24 (RFC 4880 section 6.1) of every byte read or skipped through it.
 */
public class CRC24InputStream extends NoMarkInputStream {
	private static final int CRC24_INIT = 0xB704CE;
	private static final int CRC24_POLY = 0x1864CFB;

	private int crc;

	public CRC24InputStream(InputStream in) {
		super(in);
		this.crc = CRC24_INIT;
	}

	protected void update(int b) {
		// The byte enters bits 16 to 23 of the 24-bit register.
		crc ^= b << 16;
		for (int i = 0; i < 8; ++i) {
			crc <<= 1;
			// A carry into bit 24 is cleared by the polynomial's own top bit, so the register
			// stays below 2^24 after every step.
			if ((crc & 0x1000000) != 0) {
				crc ^= CRC24_POLY;
			}
		}
	}

	@Override
	public int read() throws IOException {
		final int ret = super.read();
		if (ret >= 0) {
			update(ret);
		}
		return ret;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		final int ret = super.read(b, off, len);
		// A return of -1 at end of stream runs no iterations.
		for (int i = 0; i < ret; ++i) {
			update(b[off + i] & 0xff);
		}
		return ret;
	}

	/**
	 * Reads the skipped bytes, so they are part of the checksum too.
	 */
	@Override
	public long skip(long n) throws IOException {
		final byte[] buf = new byte[1024];
		long skipped = 0;
		while (skipped < n) {
			final int ret = read(buf, 0, (int) Math.min(buf.length, n - skipped));
			// At end of stream the skip stops short and returns the count actually read.
			if (ret <= 0) {
				break;
			}
			skipped += ret;
		}
		return skipped;
	}

	public int getCRC24() {
		return crc & 0xFFFFFF;
	}
}
