/*
 * Derives l bytes by digesting counter‖sharedSecret‖fixedInfo for counter 1, 2, and so on, with
 * the counter as a 32-bit big-endian int, and concatenates the digests.
 */
package org.evdevia.login.pgp.helper;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public abstract class KDF {

	public static byte[] kdm(MessageDigest m, byte[] sharedSecret, int l, byte[] fixedInfo) {
		int ml = m.getDigestLength();
		// The guard keeps ml*reps within int range.
		if (l > Integer.MAX_VALUE / ml)
			throw new IllegalArgumentException("Output length too large.");

		// Rounds up. For example, a 32-byte digest with l=48 runs 2 rounds, fills 64 bytes and
		// returns the first 48. l=0 returns an empty array, and a negative l fails with
		// NegativeArraySizeException.
		int reps = (l + ml - 1) / ml;
		ByteBuffer input = ByteBuffer.wrap(new byte[4 + sharedSecret.length + fixedInfo.length]);
		ByteBuffer output = ByteBuffer.wrap(new byte[ml * reps]);
		for (int counter = 1; counter <= reps; counter++) {
			// clear resets the position so each round rewrites the whole input array; only the
			// counter differs between rounds.
			input.clear();
			input.putInt(counter);
			input.put(sharedSecret);
			input.put(fixedInfo);

			output.put(m.digest(input.array()));
		}
		if (output.capacity() == l)
			return output.array();

		output.flip();
		byte[] ret = new byte[l];
		output.get(ret);
		return ret;
	}
}
