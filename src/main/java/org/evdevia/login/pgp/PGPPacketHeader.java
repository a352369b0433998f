/*
 * A packet header, made of the packet type and the body length, parsed from the tag byte and
 * length octets in both the old and the new packet formats. read returns null only when the stream
 * ends before the first byte; it throws on a malformed header byte or an unknown tag.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPHeaderException;

public class PGPPacketHeader implements Serializable, DataFrame {
	
	private static final long serialVersionUID = 8899895590743569600L;
	
	private final PGPPacketType type;
	private final long size;

	public PGPPacketHeader(PGPPacketType type, long size) {
		this.type = type;
		this.size = size;
	}

	public PGPPacketType getType() {
		return type;
	}

	@Override
	public long getSize() {
		return size;
	}
	
	@Override
	public String getDescription() {
		return "PGPPacket[" + type + "/" + size + "]";
	}

	@Override
	public String toString() {
		return "PGPPacketHeader [type=" + type + ", size=" + size + "]";
	}

	public static PGPPacketHeader read(InputStream is) throws IOException {
		int x = is.read();
		if (x == -1) return null;
		
		// Bit 7 must be set in every header byte.
		if ((x & 0x80) == 0) {
			throw new PGPHeaderException("Invalid PGP header byte [" + x + "] (bit 7 not set).");
		}
		
		long length;
		int tag;
		// When bit 6 is clear the header is old format: the tag is in bits 5 to 2 and the length
		// type in bits 1 to 0, e.g. 0x99 gives tag 6 (publicKey) with a two-byte length.
		if ((x & 0x40) == 0) {
			// Old style packet
			tag = (x >> 2) & 0xF;
			int lengthType = x & 3; 
			if (lengthType == 0) {
				length = PGPFileHelper.readScalar1(is);	
			} else if (lengthType == 1) {
				length = PGPFileHelper.readScalar2(is);	
			} else if (lengthType == 2) {
				length = PGPFileHelper.readScalar4(is);	
			} else {
				// Indeterminate length: the body runs to the end of the stream.
				length = -1;
			}
		} else {
			tag = x & 0x3F;
			int octet1 = PGPFileHelper.readScalar1(is);
			// New-format lengths: 0 to 191 are taken as is; 192 to 223 start a two-octet length,
			// e.g. 223 then 255 gives 31*256 + 255 + 192 = 8383; 255 is followed by a four-byte
			// length; 224 to 254 are rejected.
			if (octet1 < 192) {
				length = octet1;
			} else if (octet1 < 224) {
				int octet2 = PGPFileHelper.readScalar1(is);
				length = ((octet1-192) << 8) + octet2 + 192;
			} else if (octet1 == 255) {
				length = PGPFileHelper.readScalar4(is);
			} else {
				throw new PGPHeaderException("Invalid new-style PGP length byte [" + octet1 + "] (224 to 254).");
			}
		}
		
		// An unknown tag makes getByTag throw IllegalArgumentException.
		PGPPacketType type = PGPPacketType.getByTag(tag);
		return new PGPPacketHeader(type, length);
	}
}
