/*
 * Tests PGPFileReader on gpg output. Armored key blocks are checked against gpg's fingerprints.
 * Binary exports are checked against the armored parse and against the raw bodies written back.
 * The tests also cover armor checksum and PEM type errors, partial body lengths, bodies of unknown
 * length, and an encrypted data packet the reader skips. The local write helper dispatches on
 * packet class because each packet type has its own write method.
 */
package org.evdevia.login.pgp.stream;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.evdevia.login.pgp.PGPKeyId;
import org.evdevia.login.pgp.PGPPacket;
import org.evdevia.login.pgp.PGPPacketHeader;
import org.evdevia.login.pgp.PGPPacketType;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyEncryptedSessionKey;
import org.evdevia.login.pgp.PGPPublicSubkey;
import org.evdevia.login.pgp.PGPSignature;
import org.evdevia.login.pgp.PGPUserIDPacket;
import org.evdevia.login.pgp.TestGPG;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PGPFileReaderTest {

	/**
	 * Subkeys take the PGPPublicKey branch; anything that is not a key or user ID is treated as a
	 * signature.
	 */
	private static byte[] write(final PGPPacket packet) throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (packet instanceof PGPPublicKey key) {
			key.write(bos);
		} else if (packet instanceof PGPUserIDPacket userId) {
			userId.write(bos);
		} else {
			((PGPSignature) packet).write(bos);
		}
		return bos.toByteArray();
	}

	private static List<PGPPacket> readPEM(final byte[] data, final String pemType) throws IOException {
		// A null vault is enough for key blocks.
		return PGPFileReader.readPEM(new ByteArrayInputStream(data), pemType, null);
	}

	@Test
	void readsArmoredKeyBlockWithGpgFingerprints() throws Exception {
		final TestGPG gpg = TestGPG.get();
		for (final String uid : TestGPG.ALL) {
			final List<PGPPacket> packets = gpg.readKeys(uid);
			assertEquals(List.of(PGPPublicKey.class, PGPUserIDPacket.class, PGPSignature.class, PGPPublicSubkey.class, PGPSignature.class),
					packets.stream().map(Object::getClass).toList(), uid);
			final List<String> fingerprints = gpg.list(uid, "fpr");
			for (final PGPPublicKey key : List.of((PGPPublicKey) packets.get(0), (PGPPublicKey) packets.get(3))) {
				final String fpr = key.getKeyHash().getHex();
				// The listing gives the primary fingerprint first, then the subkey's.
				assertEquals(fingerprints.get(key instanceof PGPPublicSubkey ? 1 : 0), fpr);
				// The key ID is the last 16 hex digits (from index 24) of the 40-digit
				// fingerprint.
				assertEquals(PGPKeyId.of(fpr.substring(24)), key.getKeyHash().getKeyId());
			}
		}
	}

	@Test
	void readsBinaryExportAndWritesBackEachBody(@TempDir final Path dir) throws Exception {
		final TestGPG gpg = TestGPG.get();
		for (final String uid : TestGPG.ALL) {
			final byte[] binary = gpg.export(uid, false);
			// The file holds raw binary, so readPEMOrBinary is tested on its non-armor path.
			final Path file = Files.write(dir.resolve("keys.gpg"), binary);
			final List<PGPPacket> packets = PGPFileReader.readPEMOrBinary(file, PGPFileReader.PGP_PUBLIC_KEY_BLOCK, null);
			final List<PGPPacket> armored = gpg.readKeys(uid);

			final List<byte[]> bodies = new ArrayList<>();
			final InputStream is = new ByteArrayInputStream(binary);
			PGPPacketHeader header;
			// Splits the raw export by header alone: each header's size gives the number of body
			// bytes that follow, and the loop ends when read returns null.
			while ((header = PGPPacketHeader.read(is)) != null) {
				bodies.add(is.readNBytes((int) header.getSize()));
			}
			assertEquals(bodies.size(), packets.size(), uid);
			for (int i = 0; i < bodies.size(); ++i) {
				assertEquals(armored.get(i).getClass(), packets.get(i).getClass());
				// Writing a packet back must give the exact original body bytes, whether it came
				// from the binary or the armored parse.
				assertArrayEquals(bodies.get(i), write(packets.get(i)), uid + " packet " + i);
				assertArrayEquals(bodies.get(i), write(armored.get(i)), uid + " packet " + i);
			}
		}
	}

	@Test
	void rejectsChangedChecksumAndWrongPEMType() throws Exception {
		final String armored = new String(TestGPG.get().export(TestGPG.ED25519, true), US_ASCII);
		// Points at the first character after "\n=", which starts the armor checksum line.
		final int crc = armored.indexOf("\n=") + 2;
		// Replaces that character with a different one ('A' becomes 'B', anything else becomes
		// 'A'), so the decoded checksum no longer matches.
		final char changed = armored.charAt(crc) == 'A' ? 'B' : 'A';
		final byte[] badCRC = (armored.substring(0, crc) + changed + armored.substring(crc + 1)).getBytes(US_ASCII);
		assertThrows(PGPPEMException.class, () -> readPEM(badCRC, PGPFileReader.PGP_PUBLIC_KEY_BLOCK));
		// Intact armor read under the wrong expected PEM type must fail too.
		assertThrows(PGPPEMException.class, () -> readPEM(armored.getBytes(US_ASCII), PGPFileReader.PGP_MESSAGE));
	}

	@Test
	void rejectsPartialBodyLength() {
		// New-format literal data packet (tag 11) with the partial body length octet 0xE1.
		final byte[] partial = { (byte) 0xCB, (byte) 0xE1, 1, 2 };
		assertThrows(PGPHeaderException.class, () -> PGPFileReader.readBinary(new ByteArrayInputStream(partial), null));
	}

	@Test
	void packetBodyOfUnknownLengthEndsWithDataAndSkipsOnlyWhatIsAsked() throws Exception {
		// Old-format user ID packet (tag 13) with length type 3: the body runs to the end of the data.
		final byte[] unknown = { (byte) 0xB7, 'a', 'l', 'i', 'c', 'e' };
		final List<PGPPacket> packets = PGPFileReader.readBinary(new ByteArrayInputStream(unknown), null);
		assertEquals("alice", ((PGPUserIDPacket) packets.get(0)).getUserID());

		// While the first bytes are recorded, a skip moves on no further than asked.
		final PGPPacketInputStream pis = new PGPPacketInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5 }), new PGPPacketHeader(PGPPacketType.userID, 5), 256);
		assertEquals(2, pis.skip(2));
		assertEquals(3, pis.read());
	}

	@Test
	void skipsUnknownEncryptedDataPacket() throws Exception {
		final TestGPG gpg = TestGPG.get();
		final byte[] message = gpg.encrypt(TestGPG.RSA, "hello");
		// The subkey's key ID: the last 16 hex digits of the second fpr line.
		final String keyId = gpg.list(TestGPG.RSA, "fpr").get(1).substring(24);

		// The checksum covers the skipped packet's bytes too.
		final List<PGPPacket> armored = readPEM(message, PGPFileReader.PGP_MESSAGE);
		// The encrypted data packet is not kept, so only the session key packet remains.
		assertEquals(1, armored.size());
		assertEquals(keyId, ((PGPPublicKeyEncryptedSessionKey) armored.get(0)).getKeyId().getHex());

		// Two messages in a row: the packet after the skipped one is read from its own header.
		final byte[] binary = gpg.gpg(message, "--dearmor").out();
		final ByteArrayOutputStream twice = new ByteArrayOutputStream();
		twice.writeBytes(binary);
		twice.writeBytes(binary);
		final List<PGPPacket> packets = PGPFileReader.readBinary(new ByteArrayInputStream(twice.toByteArray()), null);
		// Finding exactly two session key packets shows that the skip used up the first message's
		// encrypted data and nothing more.
		assertEquals(2, packets.size());
		for (final PGPPacket packet : packets) {
			assertEquals(keyId, ((PGPPublicKeyEncryptedSessionKey) packet).getKeyId().getHex());
		}
	}
}
