/*
 * Record of a key whose user ID binding has been checked. The user ID, public key, expiry, usage
 * flags and ordered algorithm preference lists are all set in the constructor and only read
 * afterwards. getKey lets a caller ask for the key only when the key is allowed for a given use.
 */
package org.evdevia.login.pgp;

import java.time.Instant;
import java.util.EnumSet;
import java.util.List;

import org.evdevia.login.pgp.sub.PGPKeyFlags;

public class PGPVerifiedKey {
	private final String userId;
	private final PGPPublicKey publicKey;
	private final EnumSet<PGPKeyFlags> keyFlags;
	private final List<PGPHashAlgorithm> preferredHashAlgorithms;
	private final List<PGPSecretKeyType> preferredSymmetricAlgorithms;
	private final List<PGPAEADAlgorithm> preferredAEADAlgorithms;
	private final List<PGPCompression> preferredCompressionAlgorithms;
	private final Instant expiry;
	
	/**
	 * Stores the flag set and the lists as passed, without copying them, so later changes made by
	 * the caller show through the getters.
	 */
	public PGPVerifiedKey(
			final String userId, final PGPPublicKey publicKey, final Instant expiry,
			final EnumSet<PGPKeyFlags> keyFlags, 
			final List<PGPHashAlgorithm> preferredHashAlgorithms,
			final List<PGPSecretKeyType> preferredSymmetricAlgorithms,
			final List<PGPAEADAlgorithm> preferredAEADAlgorithms,
			final List<PGPCompression> preferredCompressionAlgorithms) {
		this.userId = userId;
		this.publicKey = publicKey;
		this.expiry = expiry;
		this.keyFlags = keyFlags;
		this.preferredHashAlgorithms = preferredHashAlgorithms;
		this.preferredSymmetricAlgorithms = preferredSymmetricAlgorithms;
		this.preferredAEADAlgorithms = preferredAEADAlgorithms;
		this.preferredCompressionAlgorithms = preferredCompressionAlgorithms;
	}
	
	public List<PGPHashAlgorithm> getPreferredHashAlgorithms() {
		return preferredHashAlgorithms;
	}


	public List<PGPSecretKeyType> getPreferredSymmetricAlgorithms() {
		return preferredSymmetricAlgorithms;
	}


	public List<PGPAEADAlgorithm> getPreferredAEADAlgorithms() {
		return preferredAEADAlgorithms;
	}

	public List<PGPCompression> getPreferredCompressionAlgorithms() {
		return preferredCompressionAlgorithms;
	}

	public String getUserId() {
		return userId;
	}
	public PGPPublicKey getPublicKey() {
		return publicKey;
	}
	public Instant getExpiry() {
		return expiry;
	}

	public EnumSet<PGPKeyFlags> getKeyFlags() {
		return keyFlags;
	}
	/**
	 * Returns the key only when the flag set contains the requested use, and null otherwise, so
	 * callers must check for null before using the result to encrypt or verify.
	 */
	public PGPPublicKey getKey(PGPKeyFlags flag) {
		if (keyFlags.contains(flag)) {
			return publicKey;
		} else {
			return null;
		}
	}
}
