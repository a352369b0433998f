/*
 * Gives each key usage one bit of a mask and converts in both directions between an int mask and
 * an EnumSet of these constants.
 */
package org.evdevia.login.pgp.sub;

import java.util.EnumSet;
import java.util.Locale;

public enum PGPKeyFlags {
	keyCertification(1), signature(2), encryptCommunication(4), encryptStorage(8), splitSecret(16), authentication(32), sharedSecret(0x80);

	private int flag;

	private PGPKeyFlags(int flag) {
		this.flag = flag;
	}

	public int getFlag() {
		return flag;
	}

	public static EnumSet<PGPKeyFlags> decode(int flags) {
		EnumSet<PGPKeyFlags> ret = EnumSet.noneOf(PGPKeyFlags.class);
		int found = 0;
		for (PGPKeyFlags v : PGPKeyFlags.values()) {
			if ((v.getFlag() & flags) != 0) {
				ret.add(v);
				found |= v.getFlag();
			}
		}
		// XOR with the input leaves only the bits that no constant matched. For example, 0x23
		// leaves 0 and passes, while 0x41 leaves 0x40 and throws.
		found ^= flags;
		if (found != 0) {
			throw new IllegalArgumentException(String.format(Locale.ENGLISH, "PGP key flags [%04X] contain unknown flags [%04X]", flags, found));
		}
		return ret;
	}

	public static int encode(EnumSet<PGPKeyFlags> flags) {
		int ret = 0;
		for (PGPKeyFlags flag : flags) {
			ret |= flag.getFlag();
		}
		return ret;
	}
}
