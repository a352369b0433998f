/*
 * For every test key, encrypts a random 32-byte key to the encryption subkey with PGPCryptor and
 * asks the running agent to decrypt it. Also checks that unpadding throws when one bit of a padded
 * block changes.
 */
package org.evdevia.login.pgp.enc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.SecureRandom;

import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.TestGPG;
import org.evdevia.login.pgp.gpg.GPGAgentClient;
import org.junit.jupiter.api.Test;

class PGPCryptorTest {

	@Test
	void encryptedKeyComesBackFromAgent() throws Exception {
		final TestGPG gpg = TestGPG.get();
		try (GPGAgentClient client = new GPGAgentClient(gpg.agentSocket())) {
			client.connect();
			for (final String uid : TestGPG.ALL) {
				// Packet 3 is the encryption subkey whose secret part the agent holds.
				final PGPPublicKey subkey = (PGPPublicKey) gpg.readKeys(uid).get(3);
				final byte[] key = new byte[32];
				new SecureRandom().nextBytes(key);
				final PGPEncryptedSessionKeyData encrypted = PGPCryptor.encryptAES256Key(subkey, key);
				assertArrayEquals(key, client.decryptAESKey(subkey, encrypted), uid);
			}
		}
	}

	@Test
	void unpadRejectsWrongChecksum() {
		// Pads 32 key bytes into a 40-byte block, then flips one bit at index 34, which
		// unpadAES256Key must reject.
		final byte[] padded = PGPCryptor.padAES256Key(new byte[32], 40);
		padded[34] ^= 1;
		assertThrows(IllegalArgumentException.class, () -> PGPCryptor.unpadAES256Key(padded));
	}
}
