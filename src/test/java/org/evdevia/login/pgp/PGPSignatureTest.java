package org.evdevia.login.pgp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.List;

import org.junit.jupiter.api.Test;

class PGPSignatureTest {

	private static boolean verify(final PGPPublicKey primary, final PGPSignature sig, final byte[] signed) throws Exception {
		final Signature jce = Signature.getInstance(sig.getJceAlgorithm());
		jce.initVerify(primary.getJcePublicKey());
		jce.update(sig.isHashInJceAlgorithm() ? signed : MessageDigest.getInstance(sig.getHashAlgorithm().toString()).digest(signed));
		return jce.verify(sig.getSignatureData().getJceSignature(primary));
	}

	@Test
	void selfSignaturesOfGpgKeysVerify() throws Exception {
		for (final String uid : TestGPG.ALL) {
			final List<PGPPacket> packets = TestGPG.get().readKeys(uid);
			final PGPPublicKey primary = (PGPPublicKey) packets.get(0);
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
			final byte[] changed = certified.toByteArray();
			changed[changed.length / 2] ^= 1;
			assertFalse(verify(primary, certification, changed), uid);
		}
	}
}
