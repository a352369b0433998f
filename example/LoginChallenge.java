import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.function.Function;

import org.evdevia.login.pgp.PGPIdentity;
import org.evdevia.login.pgp.PGPKeyVault;
import org.evdevia.login.pgp.PGPPacket;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicSubkey;
import org.evdevia.login.pgp.PGPSignature;
import org.evdevia.login.pgp.PGPUserIDPacket;
import org.evdevia.login.pgp.enc.PGPCryptor;
import org.evdevia.login.pgp.enc.PGPEncryptedSessionKeyData;
import org.evdevia.login.pgp.gpg.GPGAgentClient;
import org.evdevia.login.pgp.stream.PGPFileReader;
import org.evdevia.login.pgp.sub.PGPKeyExpirationSubpacket;
import org.evdevia.login.pgp.sub.PGPKeyFlags;
import org.evdevia.login.pgp.sub.PGPKeyFlagsSubpacket;
import org.evdevia.login.pgp.sub.PGPPreferredAEADAlgorithmsSubpacket;
import org.evdevia.login.pgp.sub.PGPPreferredCompressionAlgorithmsSubpacket;
import org.evdevia.login.pgp.sub.PGPPreferredHashAlgorithmsSubpacket;
import org.evdevia.login.pgp.sub.PGPPreferredSymmetricAlgorithmsSubpacket;
import org.evdevia.login.pgp.sub.PGPSubpacket;
import org.evdevia.login.pgp.sub.PGPSubpacketType;

/**
 * The login challenge that this library serves: reads a user's armored public key, verifies its
 * self-signatures, registers the user in a PGPKeyVault, encrypts a fresh AES-256 key to the user's
 * encryption key and has the gpg-agent that holds the secret key decrypt it.
 * 
 * Arguments: the armored public key file and the gpg-agent socket.
 */
public class LoginChallenge {

	/**
	 * Checks one self-signature made by the primary key over the given hashed bytes. A mismatch
	 * returns false instead of throwing.
	 */
	private static boolean verify(final PGPPublicKey primary, final PGPSignature sig, final byte[] signed) throws Exception {
		final Signature jce = Signature.getInstance(sig.getJceAlgorithm());
		jce.initVerify(primary.getJcePublicKey());
		// EdDSA signs the digest that the signature's hash algorithm makes of the data.
		jce.update(sig.isHashInJceAlgorithm() ? signed : MessageDigest.getInstance(sig.getHashAlgorithm().toString()).digest(signed));
		return jce.verify(sig.getSignatureData().getJceSignature(primary));
	}

	/**
	 * Returns the value of the signature's hashed subpacket of the given type, or null without it.
	 */
	@SuppressWarnings("unchecked")
	private static <S extends PGPSubpacket, T> T hashed(final PGPSignature sig, final PGPSubpacketType type, final Function<S, T> value) {
		// Only the hashed area is read, so values in the unhashed area never count. The cast is
		// unchecked: a function written for another subpacket class fails with ClassCastException
		// at apply.
		final S sub = (S) sig.getHashedByType(type);
		return sub == null ? null : value.apply(sub);
	}

	public static void main(final String[] args) throws Exception {
		final PGPKeyVault vault = new PGPKeyVault();
		PGPPublicKey primary = null;
		PGPUserIDPacket userId = null;
		PGPPublicSubkey subkey = null;
		PGPIdentity identity = null;
		// A gpg key block runs primary key, user ID, certification, subkey, binding. Each
		// signature is checked against the key and the user ID or subkey read last before it.
		for (final PGPPacket packet : PGPFileReader.readPEM(Path.of(args[0]), PGPFileReader.PGP_PUBLIC_KEY_BLOCK, null)) {
			if (packet instanceof PGPPublicSubkey key) {
				subkey = key;
			} else if (packet instanceof PGPPublicKey key) {
				primary = key;
			} else if (packet instanceof PGPUserIDPacket id) {
				userId = id;
			} else if (packet instanceof PGPSignature sig) {
				// A certification signs the primary key and user ID, a subkey binding the primary key
				// and subkey.
				final ByteArrayOutputStream signed = new ByteArrayOutputStream();
				primary.writeHash(signed);
				// Until a subkey has been read, every signature is taken as a certification of the
				// user ID.
				if (subkey == null) {
					userId.writeHash(signed);
				} else {
					subkey.writeHash(signed);
				}
				sig.writeHash(signed);
				final boolean valid = verify(primary, sig, signed.toByteArray());
				System.out.println(sig.getSignatureType() + " of [" + (subkey == null ? userId.getUserID() : subkey.getKeyHash()) + "]: " + (valid ? "valid" : "INVALID"));
				// A failed signature is reported, and none of its subpackets are used.
				if (!valid) {
					continue;
				}
				final EnumSet<PGPKeyFlags> flags = hashed(sig, PGPSubpacketType.keyFlags, PGPKeyFlagsSubpacket::getFlags);
				if (subkey == null) {
					// Expiration is an offset from the primary key's creation: created at noon
					// with 86400 seconds, it expires at noon the next day. Without the subpacket
					// the key never expires.
					final Duration validity = hashed(sig, PGPSubpacketType.keyExpirationTime, PGPKeyExpirationSubpacket::getDuration);
					identity = new PGPIdentity(userId.getUserID(), primary, validity == null ? Instant.MAX : primary.getCreated().plus(validity), flags,
							hashed(sig, PGPSubpacketType.preferredHashAlgorithms, PGPPreferredHashAlgorithmsSubpacket::getAlgorithms),
							hashed(sig, PGPSubpacketType.preferredSymmetricAlgorithms, PGPPreferredSymmetricAlgorithmsSubpacket::getAlgorithms),
							hashed(sig, PGPSubpacketType.preferredAEADAlgorithms, PGPPreferredAEADAlgorithmsSubpacket::getAlgorithms),
							hashed(sig, PGPSubpacketType.preferredCompressionAlgorithms, PGPPreferredCompressionAlgorithmsSubpacket::getAlgorithms));
					vault.addIdentity(identity);
				} else {
					// The subkey's flags come from its binding signature, not from the
					// certification.
					vault.addSubkey(identity.addSubkey(subkey, flags));
				}
			}
		}

		// The newest identity of the user ID supplies the key flagged for encrypting
		// communication, which can be the subkey.
		final PGPPublicKey key = vault.getLatest(identity.getUserId()).getKey(PGPKeyFlags.encryptCommunication);
		// 32 random bytes, the length of an AES-256 key.
		final byte[] challenge = new byte[32];
		new SecureRandom().nextBytes(challenge);
		final PGPEncryptedSessionKeyData encrypted = PGPCryptor.encryptAES256Key(key, challenge);
		try (GPGAgentClient agent = new GPGAgentClient(args[1])) {
			agent.connect();
			final byte[] answer = agent.decryptAESKey(key, encrypted);
			// Only a byte-for-byte equal answer counts, and a null answer compares unequal.
			System.out.println("Login challenge to [" + key.getKeyHash() + "]: " + (Arrays.equals(challenge, answer) ? "answered" : "FAILED"));
		}
	}
}
