/*
 * Parses and writes version 4 and 5 signature packets and supplies what a verifier needs: the
 * bytes to hash and the JCE algorithm name. read takes the header bytes, the hashed and unhashed
 * subpacket areas, a two-byte value kept as checksum, and the algorithm-specific signature data.
 * write emits them back in that order. writeHash emits only the hashed portion plus a trailer, and
 * getJceAlgorithm turns the key and hash algorithm pair into a JCE Signature name.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPPacketException;
import org.evdevia.login.pgp.sub.PGPSignatureData;
import org.evdevia.login.pgp.sub.PGPSubpacket;
import org.evdevia.login.pgp.sub.PGPSubpacketFrame;
import org.evdevia.login.pgp.sub.PGPSubpacketType;

public class PGPSignature extends PGPPacket {
	private static final long serialVersionUID = 7163640174322340572L;

	private int version;

	private PGPSignatureType signatureType;
	private PGPPublicKeyType publicKeyType;
	private PGPHashAlgorithm hashAlgorithm;
	private List<PGPSubpacket> hashedSubpackets;
	private List<PGPSubpacket> unhashedSubpackets;
	/**
	 * Two-byte value read just before the signature data and written back unchanged; nothing here
	 * computes or checks it.
	 */
	private int checksum;
	private PGPSignatureData signatureData;

	@Override
	public PGPPacketType getType() {
		return PGPPacketType.signature;
	}

	@Override
	public void read(InputStream is, final PGPKeyRegistry registry) throws IOException {
		final int v = PGPFileHelper.readScalar1(is);
		if (v != 4 && v != 5) {
			throw new PGPPacketException("Unsupported signature version [" + v + "] (only 4 and 5 supported).");
		}
		this.version = v;
		this.signatureType = PGPSignatureType.read(is);
		this.publicKeyType = PGPPublicKeyType.read(is);
		this.hashAlgorithm = PGPHashAlgorithm.read(is);
		// Each subpacket area has its own frame, and the hashed area comes first in the stream.
		PGPSubpacketFrame hashed = PGPSubpacketFrame.readHashed(is);
		this.hashedSubpackets = hashed.readSubpackets(is);
		PGPSubpacketFrame unhashed = PGPSubpacketFrame.readUnhashed(is);
		this.unhashedSubpackets = unhashed.readSubpackets(is);
		this.checksum = PGPFileHelper.readScalar2(is);
		// The layout of the signature data depends on the public key algorithm read above.
		this.signatureData = PGPSignatureData.read(is, publicKeyType);
	}

	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeScalar1(os, version);
		signatureType.write(os);
		publicKeyType.write(os);
		hashAlgorithm.write(os);
		PGPSubpacketFrame.write(os, hashedSubpackets);
		PGPSubpacketFrame.write(os, unhashedSubpackets);
		PGPFileHelper.writeScalar2(os, checksum);
		signatureData.write(os);
	}

	/**
	 * Writes the hashed signature prefix plus the trailer: the version, 0xFF, then a four-byte count,
	 * eight bytes for version 5. For 10 bytes of subpackets, the count is 4 + subSize = 14.
	 */
	public void writeHash(OutputStream os) throws IOException {
		PGPFileHelper.writeScalar1(os, version);
		signatureType.write(os);
		publicKeyType.write(os);
		hashAlgorithm.write(os);
		// Only the hashed subpackets enter the hash; the unhashed area, checksum and signature
		// data are left out.
		final long subSize = PGPSubpacketFrame.write(os, hashedSubpackets);
		PGPFileHelper.writeScalar1(os, version);
		PGPFileHelper.writeScalar1(os, 255);
		if (version == 5) {
			PGPFileHelper.writeScalar4(os, 0L);
		}
		// The 4 counts the four one-byte fields written first: version, signature type, key
		// algorithm and hash algorithm.
		PGPFileHelper.writeScalar4(os, 4L + subSize);
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public PGPSignatureType getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(PGPSignatureType signatureType) {
		this.signatureType = signatureType;
	}

	public PGPPublicKeyType getPublicKeyType() {
		return publicKeyType;
	}

	public void setPublicKeyType(PGPPublicKeyType publicKeyType) {
		this.publicKeyType = publicKeyType;
	}

	public PGPHashAlgorithm getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setHashAlgorithm(PGPHashAlgorithm hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public List<PGPSubpacket> getHashedSubpackets() {
		return hashedSubpackets;
	}

	public void setHashedSubpackets(List<PGPSubpacket> hashedSubpackets) {
		this.hashedSubpackets = hashedSubpackets;
	}

	/**
	 * Returns the first hashed subpacket of that type, or null when the list is unset or nothing
	 * matches; later duplicates are not reached.
	 */
	public PGPSubpacket getHashedByType(PGPSubpacketType type) {
		if (hashedSubpackets == null) {
			return null;
		}
		for (PGPSubpacket sub : hashedSubpackets) {
			if (sub.getType() == type) {
				return sub;
			}
		}
		return null;
	}

	public List<PGPSubpacket> getUnhashedSubpackets() {
		return unhashedSubpackets;
	}

	public void setUnhashedSubpackets(List<PGPSubpacket> unhashedSubpackets) {
		this.unhashedSubpackets = unhashedSubpackets;
	}

	public PGPSubpacket getUnhashedByType(PGPSubpacketType type) {
		if (unhashedSubpackets == null) {
			return null;
		}
		for (PGPSubpacket sub : unhashedSubpackets) {
			if (sub.getType() == type) {
				return sub;
			}
		}
		return null;
	}

	public int getChecksum() {
		return checksum;
	}

	public void setChecksum(int checksum) {
		this.checksum = checksum;
	}

	public PGPSignatureData getSignatureData() {
		return signatureData;
	}

	public void setSignatureData(PGPSignatureData signatureData) {
		this.signatureData = signatureData;
	}

	/**
	 * The P1363 suffix makes the JCE expect r and s as a fixed-length concatenation; for example,
	 * SHA256 gives SHA256withECDSAinP1363Format, and any other hash throws.
	 */
	private String getECDSAJceAlgorithm() {
		switch (hashAlgorithm) {
		case SHA224:
		case SHA256:
		case SHA384:
		case SHA512:
			return hashAlgorithm.toString() + "withECDSAinP1363Format";
		default:
			throw new IllegalArgumentException("Unsupported hash [" + hashAlgorithm + "] for ECDSA signatures.");
		}
	}

	private String getRSAJceAlgorithm() {
		switch (hashAlgorithm) {
		case SHA224:
		case SHA256:
		case SHA384:
		case SHA512:
			// Relies on the hash enum names matching JCE digest prefixes; for example, SHA384
			// yields SHA384withRSA.
			return hashAlgorithm.toString() + "withRSA";
		default:
			throw new IllegalArgumentException("Unsupported hash [" + hashAlgorithm + "] for RSA signatures.");
		}
	}

	public String getJceAlgorithm() {
		// RSAencrypt is not among the cases, so a signature naming it throws like any other
		// unlisted type.
		switch (publicKeyType) {
		case RSA:
		case RSAsign:
			return getRSAJceAlgorithm();
		case ECDSA:
			return getECDSAJceAlgorithm();
		case EdDSA:
			return "EdDSA";
		default:
			throw new IllegalArgumentException("Unsupported public key type [" + publicKeyType + "] for signatures.");
		}
	}

	/**
	 * False only for EdDSA, whose JCE name carries no digest; for RSA and ECDSA the chosen hash is
	 * part of the name.
	 */
	public boolean isHashInJceAlgorithm() {
		return publicKeyType != PGPPublicKeyType.EdDSA;
	}

	@Override
	public String toString() {
		return "PGPSignature [version=" + version + ",\nsignatureType=" + signatureType + ",\npublicKeyType="
				+ publicKeyType + ",\nhashAlgorithm=" + hashAlgorithm + ",\nhashedSubpackets=" + hashedSubpackets
				+ ",\nunhashedSubpackets=" + unhashedSubpackets + ",\nchecksum=" + checksum + ",\nsignatureData="
				+ signatureData + "]";
	}
}
