/*
 * Extends the verified key record with the ID of the primary key that the subkey belongs to.
 * Everything else is kept by the parent class.
 */
package org.evdevia.login.pgp;

import java.time.Instant;
import java.util.EnumSet;
import java.util.List;

import org.evdevia.login.pgp.sub.PGPKeyFlags;

public class PGPVerifiedSubkey extends PGPVerifiedKey {
	
	private final PGPKeyId primaryKeyId;
	
	/**
	 * The key and flags given here become the parent's publicKey and keyFlags, so getPublicKey and
	 * getKey return this key and use these flags.
	 */
	public PGPVerifiedSubkey(PGPKeyId primaryKeyId, String userId, PGPPublicKey primaryKey, Instant expiry, EnumSet<PGPKeyFlags> primaryFlags, List<PGPHashAlgorithm> preferredHashAlgorithms, List<PGPSecretKeyType> preferredSymmetricAlgorithms, List<PGPAEADAlgorithm> preferredAEADAlgorithms, List<PGPCompression> preferredCompressionAlgorithms) {
		super(userId, primaryKey, expiry, primaryFlags, preferredHashAlgorithms, preferredSymmetricAlgorithms, preferredAEADAlgorithms, preferredCompressionAlgorithms);
		this.primaryKeyId = primaryKeyId;
	}
	
	public PGPKeyId getPrimaryKeyId() {
		return primaryKeyId;
	}
	
	@Override
	public String toString() {
		return "PGPVerifiedSubkey [userId=" + getUserId() + ", keyHash=" + getPublicKey().getKeyHash() + ", primaryKeyId=" + getPrimaryKeyId() + ", created=" + getPublicKey().getCreated() + ", expiry=" + getExpiry() + ", keyFlags=" + getKeyFlags() + "]";
	}	
}
