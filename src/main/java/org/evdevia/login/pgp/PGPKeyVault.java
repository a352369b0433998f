/*
 * Keeps verified keys in memory, indexed by key ID, and groups identities per user ID in lists
 * ordered by descending expiry, so the first entry is the latest. addIdentity updates both maps,
 * while addSubkey only updates the key ID map. The usage lookups filter those results by the
 * stored key's flags.
 */
package org.evdevia.login.pgp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.login.pgp.sub.PGPKeyFlags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PGPKeyVault implements PGPKeyRegistry {

	private static final Logger log = LoggerFactory.getLogger(PGPKeyVault.class);
	
	private final Map<PGPKeyId, PGPVerifiedKey> keysById = new HashMap<>();
	private final Map<String, List<PGPIdentity>> identitiesByUserId = new HashMap<>();

	public void addIdentity(PGPIdentity identity) {
		List<PGPIdentity> ids = identitiesByUserId.get(identity.getUserId());
		if (ids == null) {
			ids = new ArrayList<>();
			identitiesByUserId.put(identity.getUserId(), ids);
		}
		// keep the list ordered by descending expiry
		int i;
		// The loop stops at the first stored identity that expires earlier; with expiries 30 and
		// 25 stored, adding 27 stops at i = 1, and an equal expiry goes after the existing one.
		for (i=0; i<ids.size(); ++i) {
			// Every identity needs a non-null expiry, or this comparison throws.
			if (identity.getExpiry().isAfter(ids.get(i).getExpiry())) {
				break;
			}
			log.info("Inserting after [{}] with same userId.", identity);
		}
		log.info("Adding identity [{}].", identity);
		ids.add(i, identity);
		// A later key with the same key ID replaces the earlier one in this map.
		keysById.put(identity.getPublicKey().getKeyHash().getKeyId(), identity);
	}

	public void addSubkey(PGPVerifiedSubkey subkey) {
		log.info("Adding subkey [{}].", subkey);
		keysById.put(subkey.getPublicKey().getKeyHash().getKeyId(), subkey);
	}

	@Override
	public PGPVerifiedKey getKey(PGPKeyId id) {
		return keysById.get(id);
	}

	@Override
	public PGPVerifiedKey getKeyForUsage(PGPKeyId id, PGPKeyFlags usage) {
		PGPVerifiedKey ret = keysById.get(id);
		if (ret == null) return null;
		// The check uses the flags of the key found by ID, so a matching ID with the wrong usage
		// yields null, just like an unknown ID.
		if (!ret.getKeyFlags().contains(usage)) {
			log.warn("Key [{}] is not intented for usage [{}].", ret, usage);
			return null;
		}
		return ret;
	}

	@Override
	public PGPIdentity getLatest(String userId) {
		List<PGPIdentity> ids = identitiesByUserId.get(userId);
		// Returns null both for an unknown user ID and for an empty list.
		if (ids == null || ids.size() == 0) return null;
		return ids.get(0);
	}

	@Override
	public PGPIdentity getLatestForUsage(String userId, PGPKeyFlags usage) {
		List<PGPIdentity> ids = identitiesByUserId.get(userId);
		if (ids == null) return null;
		// Because the list is ordered by descending expiry, the first match is the latest identity
		// that allows this usage.
		for(PGPIdentity id: ids) {
			if (id.getKeyFlags().contains(usage)) {
				return id;
			}
			log.warn("Key [{}] is not intented for usage [{}].", id, usage);
		}
		return null;
	}

	@Override
	public List<PGPIdentity> getAll(String userId) {
		// Returns the stored list in expiry order, or null for an unknown user ID.
		return identitiesByUserId.get(userId);
	}

}
