/*
 * Implements AES key wrap (RFC 3394) and its padded KWP form (SP 800-38F) on 64-bit blocks held as
 * longs, using AES/ECB/NoPadding as the block cipher. wrapKeyInternal and unwrapKeyInternal run
 * the shared six-round loop with a given initial value. On unwrap, the public methods pass a
 * KWOutputGenerator that checks the recovered tag and shapes the result.
 */
package org.evdevia.login.pgp.helper;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public abstract class AESKeyWrap {
	protected static final long RFC3394_WELL_KNOWN_IV = 0xa6a6a6a6a6a6a6a6L;
	protected static final long SP_800_38F_KWP_IV_MASK = 0xa659_59a6_0000_0000L;


	/**
	 * Needs at least two 64-bit blocks. Each step encrypts A‖R[i] and XORs the counter t = n*j+i+1
	 * into the high half. For example, a 16-byte key has n=2, runs 12 encryptions with t from 1 to
	 * 12, and returns 24 bytes: A, then R.
	 */
	protected static byte[] wrapKeyInternal(byte[] key, SecretKey sk, long iv) throws GeneralSecurityException {
		if (key.length < 16 || key.length % 8 != 0)
			throw new IllegalArgumentException("Invalid to-be-wrapped-key length.");

		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, sk);

		int n = key.length / 8;

		long A = iv;
		ByteBuffer P = ByteBuffer.wrap(key);
		long[] R = new long[n];
		for (int i = 0; i < n; ++i)
			R[i] = P.getLong();

		ByteBuffer tmp = ByteBuffer.wrap(new byte[16]);
		for (int j = 0; j < 6; j++) {
			for (int i = 0; i < n; ++i) {
				// The two putLong calls leave the position at 16, so without rewind the next
				// putLong would overflow the buffer.
				tmp.rewind();
				tmp.putLong(A);
				tmp.putLong(R[i]);

				ByteBuffer B = ByteBuffer.wrap(cipher.doFinal(tmp.array()));
				A = B.getLong() ^ (n * j + i + 1);
				R[i] = B.getLong();
			}
		}
		ByteBuffer out = ByteBuffer.wrap(new byte[8 * (n + 1)]);
		out.putLong(A);
		for (int i = 0; i < n; ++i)
			out.putLong(R[i]);

		return out.array();
	}

	public static byte[] wrapKey(byte[] key, SecretKey sk) throws GeneralSecurityException {
		return wrapKeyInternal(key, sk, RFC3394_WELL_KNOWN_IV);
	}

	/**
	 * Zero-pads the key up to a multiple of 8 and stores its exact length in the low 32 bits of
	 * the initial value. For example, a 9-byte key gives n=2, 16 padded bytes and iv = mask | 9.
	 * Keys of 8 bytes or fewer are refused because wrapKeyInternal needs two blocks.
	 */
	public static byte[] wrapKeyKWP(byte[] key, SecretKey sk) throws GeneralSecurityException {
		if (key.length <= 8)
			throw new IllegalArgumentException("Only keys larger than 64 bit are supported for KWP.");

		int n = (key.length + 7) / 8;
		long iv = SP_800_38F_KWP_IV_MASK | key.length; 
		return wrapKeyInternal(Arrays.copyOf(key, n * 8), sk, iv);
	}

	/**
	 * Reverses the wrap: j runs from 5 down to 0 and i from n-1 down to 0, and the same t is XORed
	 * into A before each decryption. The input must hold A plus at least two blocks. gen then
	 * decides whether the recovered tag is valid and what to return.
	 */
	protected static byte[] unwrapKeyInternal(byte[] wrapped, SecretKey sk, KWOutputGenerator gen) throws GeneralSecurityException {
		if (wrapped.length < 24 || wrapped.length % 8 != 0)
			throw new IllegalArgumentException("Invalid to-be-unwrapped-key length.");

		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, sk);

		int n = wrapped.length / 8 - 1;
		ByteBuffer C = ByteBuffer.wrap(wrapped);
		long A = C.getLong();
		long[] R = new long[n];
		for (int i = 0; i < n; ++i)
			R[i] = C.getLong();

		ByteBuffer tmp = ByteBuffer.wrap(new byte[16]);
		for (int j = 5; j >= 0; --j) {
			for (int i = n; --i >= 0;) {
				tmp.rewind();
				tmp.putLong(A ^ (n * j + i + 1));
				tmp.putLong(R[i]);

				ByteBuffer B = ByteBuffer.wrap(cipher.doFinal(tmp.array()));
				A = B.getLong();
				R[i] = B.getLong();
			}
		}
		return gen.generateOutput(A, R);		
	}

	/**
	 * Accepts only if the recovered tag equals the fixed initial value, otherwise throws
	 * AEADBadTagException; the result is every block, 8*n bytes.
	 */
	public static byte[] unwrapKey(byte[] wrapped, SecretKey sk) throws GeneralSecurityException {
		return unwrapKeyInternal(wrapped, sk, (A, R) -> {
			if (A != RFC3394_WELL_KNOWN_IV)
				throw new AEADBadTagException("Bad AES key wrap tag.");
			ByteBuffer out = ByteBuffer.wrap(new byte[8 * R.length]);
			for (int i = 0; i < R.length; ++i)
				out.putLong(R[i]);
			return out.array();
		});
	}
	
	/**
	 * Receives the final tag and the decrypted blocks, and throws if the tag or padding is bad.
	 */
	protected interface KWOutputGenerator {
		byte[] generateOutput(long tag, long []blocks) throws GeneralSecurityException;
	}

	public static byte[] unwrapKeyKWP(byte[] wrapped, SecretKey sk) throws GeneralSecurityException {
		if (wrapped.length <= 16)
			throw new IllegalArgumentException("Only keys larger than 64 bit are supported for KWP.");

		return unwrapKeyInternal(wrapped, sk, (A, R) -> {
			if ((A & ~0xffff_ffffL) != SP_800_38F_KWP_IV_MASK)
				throw new AEADBadTagException("Bad AES KWP key wrap tag.");
			// the low 32 bits of the tag carry the plain key length
			int plen = (int) A;
			// padlen must lie in 0..7. For example, 24 wrapped bytes leave 2 blocks, or 16 bytes,
			// so only stored lengths 9 to 16 pass; a length of 9 gives padlen 7.
			int padlen = (8 * R.length) - plen;
			if (padlen < 0 || padlen > 7)
				throw new BadPaddingException("Bad AES KWP pad length.");

			ByteBuffer out = ByteBuffer.wrap(new byte[8 * R.length]);
			for (int i = 0; i < R.length; ++i)
				out.putLong(R[i]);

			// ORs the padding bytes together, so any nonzero pad byte makes check nonzero.
			byte check = 0;
			for (int i = 0; i < padlen; i++)
				check |= out.get(plen + i);
			if (check != 0)
				throw new BadPaddingException("Bad AES KWP pad value.");

			return Arrays.copyOf(out.array(), plen);
		});
	}
}
