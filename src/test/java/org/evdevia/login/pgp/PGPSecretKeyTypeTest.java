/*
 * For every secret-key cipher type that has a JCE name, builds a JCE cipher and initialises it
 * with a key of getKeyLength() bytes. A wrong name or a wrong length then throws and fails the
 * test.
 */
package org.evdevia.login.pgp;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class PGPSecretKeyTypeTest {

	@Test
	void jceNamesAndKeyLengthsMakeCiphers() throws Exception {
		for (final PGPSecretKeyType type : PGPSecretKeyType.values()) {
			// Types without a JCE name are skipped.
			if (type.getJceName() != null) {
				Cipher.getInstance(type.getJceName()).init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[type.getKeyLength()], type.getJceName()));
			}
		}
	}
}
