/*
 * A verified primary key for one user ID that also holds subkeys, indexed by the key-flag usage
 * they serve. addSubkey records the subkey under each of its flags and returns a PGPVerifiedSubkey
 * built from that subkey plus the identity's key ID, user ID, expiry and algorithm preferences.
 * getKey asks the superclass first and falls back to the subkey map, so one identity can answer
 * for several usages.
 */
package org.evdevia.login.pgp;

import java.time.Instant;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import org.evdevia.login.pgp.sub.PGPKeyFlags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PGPIdentity extends PGPVerifiedKey {

	private static final Logger log = LoggerFactory.getLogger(PGPIdentity.class);
	
	/**
	 * One subkey per flag; the same subkey object may sit under several flags, and a later subkey
	 * replaces an earlier one for a flag.
	 */
	private final EnumMap<PGPKeyFlags, PGPPublicSubkey> subKeys = new EnumMap<>(PGPKeyFlags.class);
	
	public PGPIdentity(String userId, PGPPublicKey publicKey, Instant expiry, EnumSet<PGPKeyFlags> keyFlags, List<PGPHashAlgorithm> preferredHashAlgorithms, List<PGPSecretKeyType> preferredSymmetricAlgorithms, List<PGPAEADAlgorithm> preferredAEADAlgorithms, List<PGPCompression> preferredCompressionAlgorithms) {
		super(userId, publicKey, expiry, keyFlags, preferredHashAlgorithms, preferredSymmetricAlgorithms, preferredAEADAlgorithms, preferredCompressionAlgorithms);
	}
	
	public PGPVerifiedSubkey addSubkey(PGPPublicSubkey subkey, EnumSet<PGPKeyFlags> flags) {
		for (PGPKeyFlags flag : flags) {
			// put returns the previous mapping, so the warning fires only on replacement; an empty
			// flag set stores nothing but still returns a subkey.
			PGPPublicKey old = subKeys.put(flag, subkey);
			if (old != null) {
				log.warn("Subkey [{}] overwrites key [{}] for flag [{}]", subkey.getKeyHash().getKeyId(), old.getKeyHash().getKeyId(), flag);
			}
		}
		// Expiry and preferences are taken from the identity, not the subkey; only the flags
		// passed in here are the subkey's own.
		return new PGPVerifiedSubkey(getPublicKey().getKeyHash().getKeyId(), getUserId(), subkey, getExpiry(), flags, getPreferredHashAlgorithms(), getPreferredSymmetricAlgorithms(), getPreferredAEADAlgorithms(), getPreferredCompressionAlgorithms());
	}
	
	public PGPPublicSubkey getSubKey(PGPKeyFlags flag) {
		return subKeys.get(flag);
	}
	
	@Override
	public PGPPublicKey getKey(PGPKeyFlags flag) {
		// The superclass result wins; the subkey map is consulted only when it is null, and null
		// comes back if neither has the flag.
		PGPPublicKey ret = super.getKey(flag);
		if (ret != null) return ret;
		return subKeys.get(flag);
	}
	
	@Override
	public String toString() {
		return "PGPIdentity [userId=" + getUserId() + ", keyHash=" + getPublicKey().getKeyHash() + ", created=" + getPublicKey().getCreated() +", expiry=" + getExpiry() + ", keyFlags=" + getKeyFlags() + "]";
	}

}
