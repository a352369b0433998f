/*
 * Reads and writes the subpacket area of a signature: a two-octet total length followed by a run
 * of subpackets, each with its own header. readHashed or readUnhashed consumes the length and
 * yields a frame. readSubpackets must then be called on the same stream to parse the subpackets,
 * with the frame passed as the DataFrame of the wrapping PGPPacketInputStream. write goes the
 * other way, from a list of subpackets, and relies on PGPSubpacketHeader to size and emit each
 * header.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.evdevia.login.pgp.DataFrame;
import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPPacketInputStream;

public class PGPSubpacketFrame implements DataFrame {
	private final int size;
	private final String label;

	private PGPSubpacketFrame(int size, String label) {
		super();
		this.size = size;
		this.label = label;
	}

	public static PGPSubpacketFrame readUnhashed(InputStream is) throws IOException {
		int size = PGPFileHelper.readScalar2(is);
		return new PGPSubpacketFrame(size, "unhashed");
	}

	public static PGPSubpacketFrame readHashed(InputStream is) throws IOException {
		int size = PGPFileHelper.readScalar2(is);
		return new PGPSubpacketFrame(size, "hashed");
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public String getDescription() {
		return label + " Subpackets";
	}

	/**
	 * Loops until PGPSubpacketHeader.read returns null at the end of the frame-wrapped stream,
	 * then picks a subpacket class by type. Types with no dedicated class become
	 * PGPCommonSubpacket. Each body is read through a stream wrapped with its header, whose
	 * getSize leaves out the type octet. The critical flag is copied from the header.
	 */
	public List<PGPSubpacket> readSubpackets(InputStream is) throws IOException {
		final List<PGPSubpacket> ret = new ArrayList<>();
		try (PGPPacketInputStream pis = new PGPPacketInputStream(is, this)) {
			for (;;) {
				PGPSubpacketHeader hdr = PGPSubpacketHeader.read(pis);
				if (hdr == null)
					break;
				final PGPSubpacket sub;
				switch (hdr.getType()) {
				case keyFlags:
					sub = new PGPKeyFlagsSubpacket();
					break;
				case issuer:
					sub = new PGPIssuerSubpacket();
					break;
				case issuerFingerprint:
					sub = new PGPIssuerFingerprintSubpacket();
					break;
				case signatureCreationTime:
					sub = new PGPSignatureCreationSubpacket();
					break;
				case keyExpirationTime:
					sub = new PGPKeyExpirationSubpacket();
					break;
				case preferredSymmetricAlgorithms:
					sub = new PGPPreferredSymmetricAlgorithmsSubpacket();
					break;
				case preferredCompressionAlgorithms:
					sub = new PGPPreferredCompressionAlgorithmsSubpacket();
					break;
				case preferredHashAlgorithms:
					sub = new PGPPreferredHashAlgorithmsSubpacket();
					break;
				case preferredAEADAlgorithms:
					sub = new PGPPreferredAEADAlgorithmsSubpacket();
					break;
				default:
					sub = new PGPCommonSubpacket(hdr.getType());
				}
				try (PGPPacketInputStream sis = new PGPPacketInputStream(pis, hdr)) {
					sub.read(sis);
				}
				sub.setCritical(hdr.isCritical());
				ret.add(sub);
			}
		}
		return ret;
	}

	/**
	 * The total is summed first because the two-octet length must come before the subpackets, so
	 * getHeaderSize has to match what writeHeader emits. For one subpacket with a 4-byte body, 2 +
	 * 4 = 6 is written as the length, and 8 is returned because the two length octets are counted
	 * too.
	 */
	public static long write(OutputStream os, List<PGPSubpacket> subs) throws IOException {
		long size = 0L;
		for (PGPSubpacket sub : subs) {
			long bodySize = sub.getBodySize();
			size += PGPSubpacketHeader.getHeaderSize(bodySize);
			size += bodySize;
		}
		if (size >= (1L << 16)) {
			throw new IllegalArgumentException(
					"Cannot write subpackets with an overall length of more then 65535 bytes.");
		}
		PGPFileHelper.writeScalar2(os, (int) size);
		for (PGPSubpacket sub : subs) {
			PGPSubpacketHeader.writeHeader(os, sub.getType(), sub.isCritical(), sub.getBodySize());
			sub.write(os);
		}
		return size + 2L;
	}

}
