/*
 * Lookup contract for verified keys by key ID and for a user ID's identities, optionally
 * restricted to one key-flag usage.
 */
package org.evdevia.login.pgp;

import java.util.List;

import org.evdevia.login.pgp.sub.PGPKeyFlags;

public interface PGPKeyRegistry {
	
	public PGPVerifiedKey getKey(PGPKeyId keyId);
	public PGPVerifiedKey getKeyForUsage(PGPKeyId keyId, PGPKeyFlags usage);
	public PGPIdentity getLatest(String userId);
	public PGPIdentity getLatestForUsage(String userId, PGPKeyFlags usage);
	public List<PGPIdentity> getAll(String userId);

}
