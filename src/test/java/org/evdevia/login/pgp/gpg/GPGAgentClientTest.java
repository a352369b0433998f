/*
 * Runs GPGAgentClient against the shared test agent. It compares decrypted session keys with the
 * ones gpg itself reports, and computed keygrips with gpg's listing. It also checks that
 * decryption throws both before connect and for a key the agent does not hold, and that connect
 * fails on a socket path with no agent behind it.
 */
package org.evdevia.login.pgp.gpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evdevia.login.pgp.PGPPacket;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyEncryptedSessionKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.TestGPG;
import org.evdevia.login.pgp.enc.PGPCryptor;
import org.evdevia.login.pgp.enc.PGPEncryptedSessionKeyData;
import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.stream.PGPFileReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GPGAgentClientTest {
	/**
	 * Captures the 64 hex digits (32 bytes) that gpg prints after the "9:" prefix.
	 */
	private static final Pattern SESSION_KEY = Pattern.compile("session key: '9:([0-9A-F]{64})'");

	@Test
	void decryptsSessionKeyOfGpgMessage() throws Exception {
		final TestGPG gpg = TestGPG.get();
		try (GPGAgentClient client = new GPGAgentClient(gpg.agentSocket())) {
			client.connect();
			for (final String uid : TestGPG.ALL) {
				final byte[] message = gpg.encrypt(uid, "hello " + uid);
				// gpg decrypts the same message and prints the session key on stderr; that is the
				// expected value.
				final Matcher m = SESSION_KEY.matcher(gpg.gpg(message, "-d", "--show-session-key").err());
				assertTrue(m.find(), uid);

				// The vault lets the reader parse the session key packet that is encrypted to the
				// subkey.
				final List<PGPPacket> packets = PGPFileReader.readPEM(new ByteArrayInputStream(message), PGPFileReader.PGP_MESSAGE, gpg.vault(uid));
				final PGPPublicKeyEncryptedSessionKey pkesk = (PGPPublicKeyEncryptedSessionKey) packets.get(0);
				final PGPPublicKey subkey = (PGPPublicKey) gpg.readKeys(uid).get(3);
				// The client's bytes are hex-formatted to compare with gpg's uppercase hex.
				assertEquals(m.group(1), HexHelper.formatHex(client.decryptAESKey(subkey, pkesk.getSessionData())), uid);
			}
		}
	}

	@Test
	void keyGripsEqualGpgKeyGrips() throws Exception {
		final TestGPG gpg = TestGPG.get();
		for (final String uid : TestGPG.ALL) {
			final List<PGPPacket> packets = gpg.readKeys(uid);
			// gpg lists the grp lines primary key first, matching packets 0 and 3.
			assertEquals(gpg.list(uid, "grp"), List.of(
					GPGKeyGrip.calculateKeyGrip((PGPPublicKey) packets.get(0)).getHex(),
					GPGKeyGrip.calculateKeyGrip((PGPPublicKey) packets.get(3)).getHex()), uid);
		}
	}

	@Test
	void refusesToDecryptUnconnectedOrWithKeyTheAgentLacks() throws Exception {
		final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		// A newly generated RSA key that gpg has never seen, set up as a version 4 public key by
		// hand before encrypting to it.
		final PGPPublicKey foreign = new PGPPublicKey();
		foreign.setVersion(4);
		foreign.setCreated(Instant.now());
		foreign.setKeyType(PGPPublicKeyType.RSA);
		foreign.setJcePublicKey(kpg.generateKeyPair().getPublic());
		final PGPEncryptedSessionKeyData encrypted = PGPCryptor.encryptAES256Key(foreign, new byte[32]);

		try (GPGAgentClient client = new GPGAgentClient(TestGPG.get().agentSocket())) {
			// Before connect, decrypting throws IllegalStateException.
			assertThrows(IllegalStateException.class, () -> client.decryptAESKey(foreign, encrypted));
			client.connect();
			// Once connected, the agent's error reply shows up in the exception message as "[ERR
			// ".
			final IllegalStateException e = assertThrows(IllegalStateException.class, () -> client.decryptAESKey(foreign, encrypted));
			assertTrue(e.getMessage().contains("[ERR "), e.getMessage());
		}
	}

	@Test
	void connectWithoutAgentFails(@TempDir final Path dir) throws Exception {
		// The socket path does not exist in the empty temp directory, so connect throws
		// IOException, the client stays unconnected and close still runs.
		try (GPGAgentClient client = new GPGAgentClient(dir.resolve("S.gpg-agent"))) {
			assertThrows(IOException.class, client::connect);
			assertFalse(client.isConnected());
		}
	}
}
