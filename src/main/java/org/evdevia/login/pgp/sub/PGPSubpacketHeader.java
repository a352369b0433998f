/*
 * Encodes and decodes one subpacket header: a variable-length length field that counts the type
 * octet plus the body, then a type octet whose high bit marks the subpacket critical. read,
 * writeHeader and getHeaderSize rely on the same length forms, with writeHeader and getHeaderSize
 * sharing the 192 and 8384 thresholds.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.evdevia.login.pgp.DataFrame;
import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPHeaderException;

public class PGPSubpacketHeader implements Serializable, DataFrame {
	private static final long serialVersionUID = 8899895590743569600L;

	private final PGPSubpacketType type;
	private final long size;
	private final boolean critical;
	
	public PGPSubpacketHeader(PGPSubpacketType type, long size, boolean critical) {
		super();
		this.type = type;
		this.size = size;
		this.critical = critical;
	}

	public PGPSubpacketType getType() {
		return type;
	}

	public boolean isCritical() {
		return critical;
	}

	@Override
	public long getSize() {
		// The stored length includes the type octet, so the body is one byte shorter. read rejects
		// lengths below 1, so this value is never negative for a header it returns.
		return size - 1L;
	}

	@Override
	public String getDescription() {
		return "Subpacket[" + type + "/" + size + "]";
	}

	@Override
	public String toString() {
		return "PGPSubpacketHeader [type=" + type + ", size=" + size + "]";
	}

	public static PGPSubpacketHeader read(InputStream is) throws IOException {
		int octet1 = is.read();
		if (octet1 < 0)
			return null;
		long length;
		if (octet1 < 192) {
			length = octet1;
		}
		else if (octet1 < 255) {
			int octet2 = PGPFileHelper.readScalar1(is);
			// The two-octet form covers 192 to 16319. First octet 192 with second octet 0 gives
			// 192, and 254 with 255 gives (62 << 8) + 255 + 192 = 16319.
			length = ((octet1 - 192) << 8) + octet2 + 192;
		}
		else {
			length = PGPFileHelper.readScalar4(is);
		}
		if (length < 1L) {
			throw new PGPHeaderException("Invalid PGP subpacket length [" + length + "] (must be at least 1).");
		}
		int tag = PGPFileHelper.readScalar1(is);
		// The high bit of the type octet is the critical flag, not part of the type.
		PGPSubpacketType type = PGPSubpacketType.getByTag(tag & 0x7F);
		return new PGPSubpacketHeader(type, length, (tag & 0x80) != 0);
	}

	public static void writeHeader(OutputStream os, PGPSubpacketType type, boolean critical, long bodySize) throws IOException {
		long size = bodySize + 1L;
		// The writer uses the two-octet form only up to 8383. A 200-byte body gives size 201 and x
		// = 9, which is written as octets 192 and 9.
		if (size < 192L) {
			PGPFileHelper.writeScalar1(os, (int) size);
		}
		else if (size < 8384L) {
			int x = (int) (size - 192L);
			PGPFileHelper.writeScalar1(os, (x >>> 8) + 192);
			PGPFileHelper.writeScalar1(os, x & 0xff);
		}
		else {
			PGPFileHelper.writeScalar1(os, 255);
			PGPFileHelper.writeScalar4(os, size);
		}
		PGPFileHelper.writeScalar1(os, critical ? type.getTag() | 0x80 : type.getTag());
	}

	/**
	 * Returns the length octets (1, 2 or 5) plus the type octet, following the same branches as
	 * writeHeader.
	 */
	public static int getHeaderSize(long bodySize) {
		long size = bodySize + 1L;
		if (size < 192L) {
			return 2;
		}
		else if (size < 8384L) {
			return 3;
		}
		else {
			return 6;
		}
	}

}
