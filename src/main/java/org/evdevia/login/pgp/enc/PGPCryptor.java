/*
 * Static helpers that turn a 32-byte AES-256 session key into its encrypted form for a recipient
 * public key, and back. padAES256Key and unpadAES256Key frame the key with its algorithm tag, a
 * 16-bit checksum and repeated padding bytes. makeECDHKEK derives a key-encryption key from an
 * ECDH shared secret and the recipient's KDF parameters. encryptAES256Key picks RSA, X25519 or
 * another EC curve from the key's type and curve, and decryptAES256KeyECDH reverses the EC path
 * using a shared secret the caller computed.
 */
package org.evdevia.login.pgp.enc;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.evdevia.login.pgp.ECCurveType;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.PGPSecretKeyType;
import org.evdevia.login.pgp.helper.AESKeyWrap;
import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.KDF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PGPCryptor {
	private static final Logger log = LoggerFactory.getLogger(PGPCryptor.class);

	/**
	 * Parsed once from hex, then copied as a fixed 20-byte field into every KDF parameter block
	 * that makeECDHKEK builds.
	 */
	public static final byte[] ECDH_ANON_SENDER_TAG = HexHelper.parseHex("416E6F6E796D6F75732053656E64657220202020");

	/**
	 * Sums the unsigned bytes in [from, to) as ints. For 32 key bytes the sum is at most 32 × 255
	 * = 8160, so it fits in the two checksum bytes.
	 */
	public static final int calculateChecksum(byte[] secretKey, int from, int to) {
		int control = 0;
		for (int i = from; i < to; ++i) {
			control += secretKey[i] & 0xff;
		}
		return control;
	}

	/**
	 * Layout: byte 0 is the AES256 tag, bytes 1 to 32 are the key, and bytes 33 and 34 are the
	 * checksum with the high byte first. Then come nbytes − 35 bytes, each holding that count. For
	 * example, nbytes 40 ends in five bytes of value 5, and nbytes 35 adds none.
	 */
	public static final byte[] padAES256Key(final byte[] key, final int nbytes) {
		if (key.length != 32) {
			throw new IllegalArgumentException("You must pass 32 bytes of key material for AES-256.");
		} else if (nbytes < 35 || nbytes > 64) {
			throw new IllegalArgumentException("Can only pad AES-256 to 35 up to 64 bytes.");
		} else {
			final int checksum = calculateChecksum(key, 0, key.length);
			final byte[] msg = new byte[nbytes];
			msg[0] = (byte) PGPSecretKeyType.AES256.getTag();
			System.arraycopy(key, 0, msg, 1, key.length);
			// With all key bytes 0xff, the sum is 8160 = 0x1FE0, stored as 0x1F then 0xE0.
			msg[33] = (byte) (checksum >>> 8);
			msg[34] = (byte)  checksum;
			if (nbytes > 35) {
				Arrays.fill(msg, 35, nbytes, (byte) (nbytes - 35));
			}
			return msg;
		}
	}

	/**
	 * Reverses padAES256Key. It checks the length, the tag, the checksum over bytes 1 to 32 and
	 * every padding byte, then returns the 32 key bytes. Any mismatch throws
	 * IllegalArgumentException.
	 */
	public static final byte[] unpadAES256Key(byte[] padded) {
		final int nbytes = padded.length;
		if (nbytes < 35 || nbytes > 64) {
			throw new IllegalArgumentException("Can only unpad AES-256 data in the rang of 35 up to 64 bytes.");
		} else {
			if (padded[0] != PGPSecretKeyType.AES256.getTag()) {
				throw new IllegalArgumentException("Can only unpad AES-256 data with correct key type.");
			}
			final int checksum = calculateChecksum(padded, 1, 33);
			if (log.isDebugEnabled()) {
				log.debug(String.format(Locale.ENGLISH, "Checking AES key checksum [%04X].", checksum));
			}
			if (padded[33] == (byte) (checksum >>> 8) && padded[34] == (byte) checksum) {
				final int nextra = nbytes - 35;
				for (int i = 35; i < nbytes; ++i) {
					// Each trailing byte must equal the number of trailing bytes. With 35 bytes in
					// total the loop checks nothing.
					if (padded[i] != nextra) {
						throw new IllegalArgumentException("Invalid padding byte unpadding AES-256 data.");
					}
				}
				return Arrays.copyOfRange(padded, 1, 33);
			} else {
				throw new IllegalArgumentException("Checksum error unpadding AES-256 data.");
			}
		}
	}
	
	/**
	 * Builds the KDF parameter block and passes it, with the shared secret, to KDF.kdm. It asks
	 * for as many bytes as the wrap algorithm's key length and labels the result with the wrap
	 * algorithm's JCE name. The digest is looked up by the hash enum's string form, so that string
	 * must be a valid JCA name, or NoSuchAlgorithmException is thrown.
	 */
	public static SecretKey makeECDHKEK(final PGPPublicKey publicKey, final byte[] sharedSecret) throws NoSuchAlgorithmException {
		final ByteBuffer oid = publicKey.getCurve().getOid();
		final int oidLen = oid.limit();
		// One length byte, the OID, five single-byte fields, the 20-byte fixed field and 20 key
		// hash bytes; an 8-byte OID gives 55 bytes.
		final int nbytes = 1 + oidLen + 1 + 1 + 1 + 1 + 1 + 20 + 20;
		final byte[] params = new byte[nbytes];
		int i = 0;
		
		params[i++] = (byte) oidLen;
		// This is a relative get: the length comes from the limit, but the bytes are read from the
		// current position, so the buffer must be at position zero.
		oid.get(params, i, oidLen);
		i += oidLen;

		final PGPSecretKeyType wrapAlgorithm = publicKey.getKdfParams().getWrapAlgorithm();
		
		params[i++] = (byte) publicKey.getKeyType().getTag();
		params[i++] = 3;
		params[i++] = 1;
		params[i++] = (byte) publicKey.getKdfParams().getHash().getTag();
		params[i++] = (byte) wrapAlgorithm.getTag();
		System.arraycopy(ECDH_ANON_SENDER_TAG, 0, params, i, 20);
		i += 20;
		// Uses exactly 20 bytes of the key hash, starting at its current position. If fewer than
		// 20 remain, BufferUnderflowException is thrown.
		ByteBuffer kh = publicKey.getKeyHash().getHash();
		kh.get(params, i, 20);
		i += 20;
		assert(i == nbytes);
		
		if (log.isDebugEnabled()) {
			log.debug("KDF params = {}", HexHelper.formatHex(params));
			log.debug("KDF hash = {}", publicKey.getKdfParams().getHash());
			log.debug("AES wrap algo = {}", wrapAlgorithm);
		}
		
		final MessageDigest md = MessageDigest.getInstance(publicKey.getKdfParams().getHash().toString());
		return new SecretKeySpec(
			KDF.kdm(md, sharedSecret, wrapAlgorithm.getKeyLength(), params),
			wrapAlgorithm.getJceName()
		);
	}
	
	/**
	 * Unwraps with the KEK derived from the caller's shared secret. getWrapped first rejects a key
	 * whose type or curve does not match the stored data.
	 */
	public static byte[] decryptAES256KeyECDH(
			final PGPEncryptedSessionKeyData sessionKeyData, 
			final PGPPublicKey pubKey, 
			final byte[] sharedSecret) throws GeneralSecurityException {
		final SecretKey kek = makeECDHKEK(pubKey, sharedSecret);
		final byte[] wrapped = sessionKeyData.getWrapped(pubKey);
		final byte[] padded = AESKeyWrap.unwrapKey(wrapped, kek);
		if (log.isDebugEnabled()) {
			log.debug("unwrapped ECDH AES key of [{}] bytes", padded.length);
		}
		return PGPCryptor.unpadAES256Key(padded);
	}

	/**
	 * Each EC branch makes a fresh ephemeral key pair, so two calls with the same inputs give
	 * different output. The ephemeral public value is stored so the recipient can repeat the key
	 * agreement.
	 */
	public static final PGPEncryptedSessionKeyData encryptAES256Key(final PGPPublicKey pubKey, final byte[] key) throws Exception {
		final PGPEncryptedSessionKeyData keyData;
		if (pubKey.getKeyType() == PGPPublicKeyType.RSA || pubKey.getKeyType() == PGPPublicKeyType.RSAencrypt) {
			// 35 bytes means no padding bytes are added before RSA PKCS#1 encryption. The
			// ciphertext is kept as a non-negative integer.
			final byte[] padded = padAES256Key(key, 35);
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey.getJcePublicKey());
			final byte[] encrypted = cipher.doFinal(padded);
			keyData = new PGPRSAEncryptedSessionKeyData(new BigInteger(1, encrypted));
		} else if (pubKey.getKeyType() == PGPPublicKeyType.ECDH) {
			if (pubKey.getCurve() == ECCurveType.Curve25519) {
				final KeyPairGenerator kpg = KeyPairGenerator.getInstance("X25519");
				final KeyPair kp = kpg.generateKeyPair();
				
				final KeyAgreement ka = KeyAgreement.getInstance("X25519");
				ka.init(kp.getPrivate());
				ka.doPhase(pubKey.getJcePublicKey(), true);
				final byte[] sharedSecret = ka.generateSecret();
				final SecretKey kek = makeECDHKEK(pubKey, sharedSecret);
				
				// 40 bytes adds five padding bytes of value 5.
				final byte[] padded = padAES256Key(key, 40);
				final byte[] wrapped = AESKeyWrap.wrapKey(padded, kek);

				final XECPublicKey ecp = (XECPublicKey) kp.getPublic();
				keyData = new PGPEdDHEncryptedSessionKeyData(ecp.getU(), wrapped);
			} else if (pubKey.getCurve() != null && pubKey.getCurve() != ECCurveType.Ed25519) {
				final KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
				final ECGenParameterSpec spec = new ECGenParameterSpec(pubKey.getCurve().toString());
				kpg.initialize(spec);
				final KeyPair kp = kpg.generateKeyPair();

				final KeyAgreement ka = KeyAgreement.getInstance("ECDH");
				ka.init(kp.getPrivate());
				ka.doPhase(pubKey.getJcePublicKey(), true);
				final byte[] sharedSecret = ka.generateSecret();
				final SecretKey kek = makeECDHKEK(pubKey, sharedSecret);
				
				// 48 bytes adds thirteen padding bytes of value 13.
				final byte[] padded = padAES256Key(key, 48);
				final byte[] wrapped = AESKeyWrap.wrapKey(padded, kek);
				final ECPublicKey ecp = (ECPublicKey) kp.getPublic();
				keyData = new PGPECDHEncryptedSessionKeyData(ecp.getW(), wrapped);
			} else {
				throw new IllegalArgumentException("Unsupported ECDH curve [" + pubKey.getCurve() + "] for key wrapping.");
			}
		} else {
			throw new IllegalArgumentException("Unsupported key type [" + pubKey.getKeyType() + "] for key wrapping.");
		}
		return keyData;
	}
	
}
