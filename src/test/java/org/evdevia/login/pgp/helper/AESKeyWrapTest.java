/*
 * Known-answer tests for AES key wrap and its padded variant. Each test wraps a fixed key under a
 * fixed KEK, compares the result with the expected bytes and unwraps it back. It then flips one
 * bit of the wrapped data and expects GeneralSecurityException from the integrity check.
 */
package org.evdevia.login.pgp.helper;

import static org.evdevia.login.pgp.helper.HexHelper.parseHex;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class AESKeyWrapTest {

	/**
	 * The hex length picks the AES key size: 16 bytes here for AES-128, 24 for AES-192.
	 */
	private static SecretKey kek(final String hex) {
		return new SecretKeySpec(parseHex(hex), "AES");
	}

	@Test
	void rfc3394Vector() throws Exception {
		final SecretKey kek = kek("00CF3BA3E3CC6CC2887CA4115725F521");
		final byte[] key = parseHex("00112233445566778899AABBCCDDEEFF");
		final byte[] wrapped = parseHex("1FA68B0A8112B447AEF34BD8FB5A7B829D3E862371D2CFE5");
		assertArrayEquals(wrapped, AESKeyWrap.wrapKey(key, kek));
		assertArrayEquals(key, AESKeyWrap.unwrapKey(wrapped, kek));
		wrapped[10] ^= 1;
		assertThrows(GeneralSecurityException.class, () -> AESKeyWrap.unwrapKey(wrapped, kek));
	}

	@Test
	void rfc5649Vector() throws Exception {
		final SecretKey kek = kek("58465F88BE1E519A0A623737A833B7D67E7D3006422BD86C");
		final byte[] key = parseHex("C37B7E6492584340BED12207808941155068F738");
		// The 20-byte key is not a multiple of 8, so the padded variant is needed; it pads to 24
		// bytes and adds 8, giving 32 wrapped bytes.
		final byte[] wrapped = parseHex("138BDEAA9B8FA7FC61F97742E72248EE5AE6AE5360D1AE6A5F54F373FA543B6A");
		assertArrayEquals(wrapped, AESKeyWrap.wrapKeyKWP(key, kek));
		assertArrayEquals(key, AESKeyWrap.unwrapKeyKWP(wrapped, kek));
		wrapped[20] ^= 1;
		assertThrows(GeneralSecurityException.class, () -> AESKeyWrap.unwrapKeyKWP(wrapped, kek));
	}
}
