/*
 * Tests self-signature verification on gpg-made keys, and the trailer that a version 5 signature
 * appends to its hashed data. The signed bytes are built in the same order as in LoginChallenge:
 * the primary key's hash form, then the user ID or subkey, then the signature's own hashed part.
 */
package org.evdevia.login.pgp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PGPSignatureTest {

	private static boolean verify(final PGPPublicKey primary, final PGPSignature sig, final byte[] signed) throws Exception {
		final Signature jce = Signature.getInstance(sig.getJceAlgorithm());
		jce.initVerify(primary.getJcePublicKey());
		// When the JCE algorithm does not hash its input, the data is first digested with the
		// signature's hash algorithm, and the signature is checked against that digest.
		jce.update(sig.isHashInJceAlgorithm() ? signed : MessageDigest.getInstance(sig.getHashAlgorithm().toString()).digest(signed));
		return jce.verify(sig.getSignatureData().getJceSignature(primary));
	}

	@Test
	void selfSignaturesOfGpgKeysVerify() throws Exception {
		// A fourth key, whose self-signatures hold a notation marked critical.
		final String critical = "critical@example.org";
		// Uses an empty passphrase, a certification notation whose leading "!" marks it critical,
		// and no expiry, so verification has to cover hashed data that holds a critical subpacket.
		TestGPG.get().gpg(null, "--passphrase", "", "--cert-notation", "!login@example.org=1", "--quick-gen-key", "Critical Test <" + critical + ">", "future-default", "default", "never");
		for (final String uid : List.of(TestGPG.RSA, TestGPG.ED25519, TestGPG.NIST, critical)) {
			final List<PGPPacket> packets = TestGPG.get().readKeys(uid);
			final PGPPublicKey primary = (PGPPublicKey) packets.get(0);
			// Packet 2 is the user ID certification and packet 4 the subkey binding.
			final PGPSignature certification = (PGPSignature) packets.get(2);
			final PGPSignature binding = (PGPSignature) packets.get(4);

			final ByteArrayOutputStream certified = new ByteArrayOutputStream();
			primary.writeHash(certified);
			((PGPUserIDPacket) packets.get(1)).writeHash(certified);
			certification.writeHash(certified);
			final ByteArrayOutputStream bound = new ByteArrayOutputStream();
			primary.writeHash(bound);
			((PGPPublicSubkey) packets.get(3)).writeHash(bound);
			binding.writeHash(bound);

			assertTrue(verify(primary, certification, certified.toByteArray()), uid);
			assertTrue(verify(primary, binding, bound.toByteArray()), uid);
			// Flipping one bit in the middle of the certified bytes must make the same signature
			// fail, which shows that the check depends on its input.
			final byte[] changed = certified.toByteArray();
			changed[changed.length / 2] ^= 1;
			assertFalse(verify(primary, certification, changed), uid);
		}
	}

	@Test
	void version5SignatureHashesItsOwnTrailer() throws Exception {
		final PGPSignature sig = (PGPSignature) TestGPG.get().readKeys(TestGPG.RSA).get(2);
		// Forcing version 5 on a parsed signature changes what writeHash emits at its end.
		sig.setVersion(5);
		final ByteArrayOutputStream hashed = new ByteArrayOutputStream();
		sig.writeHash(hashed);
		final byte[] bytes = hashed.toByteArray();
		// The trailer is ten octets: the version, 0xFF, then an eight-octet big-endian count of
		// the hashed bytes before it, so count is both that length and the trailer's start. For
		// example, 300 prior bytes give 1 and 44 as the last two octets.
		final int count = bytes.length - 10;
		assertEquals(5, bytes[0]);
		assertArrayEquals(new byte[] { 5, (byte) 0xFF, 0, 0, 0, 0, 0, 0, (byte) (count >> 8), (byte) count }, Arrays.copyOfRange(bytes, count, bytes.length));
	}
}
