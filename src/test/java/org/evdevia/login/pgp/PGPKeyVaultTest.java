/*
 * Tests PGPKeyVault lookups by key ID and by usage flag, and the ordering of several identities
 * that share one user ID. Keys come from the shared TestGPG home. Its exports list the primary
 * key, user ID, certification, subkey and binding signature in that order, and the indices 0 and 3
 * below depend on that order.
 */
package org.evdevia.login.pgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.EnumSet;
import java.util.List;

import org.evdevia.login.pgp.sub.PGPKeyFlags;
import org.junit.jupiter.api.Test;

class PGPKeyVaultTest {

	/**
	 * Leaves all four preference lists null; the vault lookups tested here use only the user ID,
	 * key, expiry and flags.
	 */
	private static PGPIdentity identity(final String uid, final PGPPublicKey key, final Instant expiry, final EnumSet<PGPKeyFlags> flags) {
		return new PGPIdentity(uid, key, expiry, flags, null, null, null, null);
	}

	@Test
	void findsKeysByIdAndUsage() throws Exception {
		final List<PGPPacket> packets = TestGPG.get().readKeys(TestGPG.RSA);
		final PGPPublicKey primary = (PGPPublicKey) packets.get(0);
		final PGPPublicSubkey subkey = (PGPPublicSubkey) packets.get(3);
		final PGPKeyId subkeyId = subkey.getKeyHash().getKeyId();
		final PGPIdentity identity = identity(TestGPG.RSA, primary, Instant.MAX, EnumSet.of(PGPKeyFlags.signature));
		final PGPKeyVault vault = new PGPKeyVault();
		vault.addIdentity(identity);
		vault.addSubkey(identity.addSubkey(subkey, EnumSet.of(PGPKeyFlags.encryptCommunication)));

		assertSame(identity, vault.getKey(primary.getKeyHash().getKeyId()));
		assertSame(subkey, vault.getKey(subkeyId).getPublicKey());
		assertSame(subkey, vault.getKeyForUsage(subkeyId, PGPKeyFlags.encryptCommunication).getPublicKey());
		// The primary key carries only the signature flag, so an encryption lookup by its ID gives
		// null instead of falling back to the subkey.
		assertNull(vault.getKeyForUsage(primary.getKeyHash().getKeyId(), PGPKeyFlags.encryptCommunication));
		// getKey picks the key whose flags include the usage: signature resolves to the primary
		// and encryption to the subkey added above.
		assertSame(primary, identity.getKey(PGPKeyFlags.signature));
		assertSame(subkey, identity.getKey(PGPKeyFlags.encryptCommunication));
	}

	@Test
	void latestIdentityHasTheLaterExpiry() throws Exception {
		final TestGPG gpg = TestGPG.get();
		final Instant now = Instant.now();
		final EnumSet<PGPKeyFlags> both = EnumSet.of(PGPKeyFlags.signature, PGPKeyFlags.encryptCommunication);
		// Three identities for one user ID, each under a different key, are added out of order (2,
		// then 3, then 1 days ahead), so the expected order can only follow expiry.
		final PGPIdentity middle = identity("alice", (PGPPublicKey) gpg.readKeys(TestGPG.RSA).get(0), now.plus(2, ChronoUnit.DAYS), both);
		final PGPIdentity latest = identity("alice", (PGPPublicKey) gpg.readKeys(TestGPG.ED25519).get(0), now.plus(3, ChronoUnit.DAYS), EnumSet.of(PGPKeyFlags.signature));
		final PGPIdentity earliest = identity("alice", (PGPPublicKey) gpg.readKeys(TestGPG.NIST).get(0), now.plus(1, ChronoUnit.DAYS), both);
		final PGPKeyVault vault = new PGPKeyVault();
		vault.addIdentity(middle);
		vault.addIdentity(latest);
		vault.addIdentity(earliest);

		// getAll puts the latest expiry first: +3, +2, +1 days.
		assertEquals(List.of(latest, middle, earliest), vault.getAll("alice"));
		assertSame(latest, vault.getLatest("alice"));
		assertSame(latest, vault.getLatestForUsage("alice", PGPKeyFlags.signature));
		// The +3 day identity lacks the encryption flag, so the lookup skips it and returns the +2
		// day one, not the +1 day one that also has the flag.
		assertSame(middle, vault.getLatestForUsage("alice", PGPKeyFlags.encryptCommunication));
	}
}
