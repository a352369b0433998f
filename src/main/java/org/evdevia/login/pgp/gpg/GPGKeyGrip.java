/*
 * Computes a keygrip: a SHA-1 digest taken either over the raw RSA modulus bytes or, for
 * elliptic-curve keys, over a sequence of labelled curve components in the order p, a, b, g, n,
 * then the public point q. Each labelled component is written as "(1:" + label + length + ":" +
 * bytes + ")" through hashPrefix, the value bytes and hashPostfix. All components go into one
 * shared MessageDigest, so the order of the hash calls fixes the result. calculateKeyGrip picks
 * the path from the key type and curve.
 */
package org.evdevia.login.pgp.gpg;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EdECPoint;
import java.security.spec.EllipticCurve;

import org.evdevia.login.pgp.ECCurveType;
import org.evdevia.login.pgp.PGPKeyHash;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public abstract class GPGKeyGrip {
	/**
	 * Fixed components for the two 25519 curves; P and N are shared by both. hashEd25519Key and
	 * hashCv25519Key take only the point from the key and feed these stored values as the other
	 * components.
	 */
	private final static byte[] ED_CV_25519_P = HexHelper
			.parseHex("7FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFED");
	private final static byte[] ED_CV_25519_N = HexHelper
			.parseHex("1000000000000000000000000000000014DEF9DEA2F79CD65812631A5CF5D3ED");
	private final static byte[] ED25519_A = { 1 };
	private final static byte[] ED25519_B = HexHelper
			.parseHex("2DFC9311D490018C7338BF8688861767FF8FF5B2BEBE27548A14B235ECA6874A");
	private final static byte[] ED25519_G = HexHelper.parseHex(
			"04216936D3CD6E53FEC0A4E231FDD6DC5C692CC7609525A7B2C9562D608F25D51A6666666666666666666666666666666666666666666666666666666666666658");
	private final static byte[] CV25519_A = HexHelper.parseHex("01DB41");
	private final static byte[] CV25519_B = { 1 };
	private final static byte[] CV25519_G = HexHelper
			.parseHex("04000000000000000000000000000000000000000000000000000000000000000920"
					+ "AE19A1B8A086B4E01EDD2C7748D14C923D4D7E6D7C61B229E9C5A27ECED3D9");

	/**
	 * Writes "(1:" + label + decimal length + ":" in ASCII; for example, label 'p' and length 32
	 * give "(1:p32:". The length must equal the number of bytes hashed before hashPostfix closes
	 * the component.
	 */
	private static void hashPrefix(MessageDigest grip, char id, int len) {
		final String prefix = "(1:" + id + len + ":";
		grip.update(prefix.getBytes(StandardCharsets.US_ASCII));
	}

	private static void hashPostfix(MessageDigest grip) {
		grip.update((byte) ')');
	}

	/**
	 * Strips leading zero bytes and hashes the rest as one labelled component. For example, {0x00,
	 * 0x00, 0x8F} with zeroPad false hashes "(1:a1:" 0x8F ")". With zeroPad true, one 0x00 is put
	 * back because the first kept byte has its top bit set, and the length becomes 2. An empty or
	 * all-zero array hashes an empty value, "(1:a0:)".
	 */
	private static void hash(MessageDigest grip, byte[] data, char id, boolean zeroPad) {
		int i;
		for (i = 0; i < data.length; ++i) {
			if (data[i] != 0)
				break;
		}
		int length = data.length - i;
		boolean addZero = false;
		// i < data.length guards the index when every byte was zero.
		if (i < data.length && zeroPad)
			if ((data[i] & 128) != 0)
				addZero = true;

		hashPrefix(grip, id, addZero ? length + 1 : length);
		if (addZero)
			grip.update((byte) 0);
		if (i < data.length)
			grip.update(data, i, length);
		hashPostfix(grip);
	}

	/**
	 * BigInteger.toByteArray is two's-complement and may begin with a zero sign byte; hash drops
	 * it along with any other leading zeros.
	 */
	private static void hashECScalar(MessageDigest grip, BigInteger bi, char id) {
		hash(grip, bi.toByteArray(), id, false);
	}

	/**
	 * The point is encoded by PGPFileHelper.putECPoint into a 2n+1 byte buffer, where n comes from
	 * the curve's getPrimeBytes. Because this path goes through hash, any leading zero bytes of
	 * the encoding are removed.
	 */
	private static void hashECPoint(MessageDigest grip, ECPoint p, int n, char id) {
		byte[] encoded = new byte[2 * n + 1];
		PGPFileHelper.putECPoint(p, encoded, 0, n);
		hash(grip, encoded, id, false);
	}

	/**
	 * Hashes exactly n bytes with no zero stripping, so the value length stays n even when the
	 * encoding starts with zero bytes.
	 */
	private static void hashEdECPoint(MessageDigest grip, EdECPoint p, int n, char id) {
		byte[] encoded = new byte[n];
		PGPFileHelper.putEdECPoint(p, encoded, 0, n);

		hashPrefix(grip, id, n);
		grip.update(encoded);
		hashPostfix(grip);

	}

	/**
	 * Same fixed-width handling as hashEdECPoint, with u written into n bytes by
	 * PGPFileHelper.putBigIntegerLE.
	 */
	private static void hashXECPoint(MessageDigest grip, BigInteger u, int n, char id) {
		byte[] encoded = new byte[n];
		PGPFileHelper.putBigIntegerLE(u, encoded, 0, n);

		hashPrefix(grip, id, n);
		grip.update(encoded);
		hashPostfix(grip);
	}

	/**
	 * Takes p, a, b, generator and order from the key's ECParameterSpec and the point from getW;
	 * reordering the calls changes the digest. Only ECFieldFp fields are accepted, and any other
	 * field throws IllegalArgumentException before anything is hashed.
	 */
	private static void hashECKey(MessageDigest grip, ECPublicKey ec, ECCurveType curve) throws Exception {
		ECParameterSpec params = ec.getParams();
		EllipticCurve cv = params.getCurve();
		ECField field = cv.getField();
		final int n = curve.getPrimeBytes();

		if (field instanceof ECFieldFp fp) {
			hashECScalar(grip, fp.getP(), 'p');
		} else
			throw new IllegalArgumentException("No Suppot EC curves with non-Fp fields.");
		hashECScalar(grip, cv.getA(), 'a');
		hashECScalar(grip, cv.getB(), 'b');
		hashECPoint(grip, params.getGenerator(), n, 'g');
		hashECScalar(grip, params.getOrder(), 'n');
		hashECPoint(grip, ec.getW(), n, 'q');
	}

	/**
	 * Only the point comes from the key; the Ed25519 prime byte count sets the width of q.
	 */
	private static void hashEd25519Key(MessageDigest grip, EdECPublicKey ec) throws Exception {
		final int n = ECCurveType.Ed25519.getPrimeBytes();

		hash(grip, ED_CV_25519_P, 'p', false);
		hash(grip, ED25519_A, 'a', false);
		hash(grip, ED25519_B, 'b', false);
		hash(grip, ED25519_G, 'g', false);
		hash(grip, ED_CV_25519_N, 'n', false);
		hashEdECPoint(grip, ec.getPoint(), n, 'q');
	}

	/**
	 * Same sequence as hashEd25519Key, but with the Curve25519 a, b and g constants and the key's
	 * u value as q.
	 */
	private static void hashCv25519Key(MessageDigest grip, XECPublicKey ec) throws Exception {
		final int n = ECCurveType.Curve25519.getPrimeBytes();
		hash(grip, ED_CV_25519_P, 'p', false);
		hash(grip, CV25519_A, 'a', false);
		hash(grip, CV25519_B, 'b', false);
		hash(grip, CV25519_G, 'g', false);
		hash(grip, ED_CV_25519_N, 'n', false);
		hashXECPoint(grip, ec.getU(), n, 'q');
	}

	/**
	 * Each call uses a fresh SHA-1 instance. If the JCE key does not implement the interface
	 * expected for its type and curve, the cast throws ClassCastException. Types other than the
	 * three RSA types, ECDSA, EdDSA and ECDH throw UnsupportedOperationException.
	 */
	public static PGPKeyHash calculateKeyGrip(PGPPublicKey pubKey) throws Exception {
		if (pubKey.getKeyType() == PGPPublicKeyType.RSA || pubKey.getKeyType() == PGPPublicKeyType.RSAsign
				|| pubKey.getKeyType() == PGPPublicKeyType.RSAencrypt) {
			RSAPublicKey rsaPk = (RSAPublicKey) pubKey.getJcePublicKey();
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			// The modulus is digested directly, without labels. toByteArray adds a zero byte when
			// the modulus's top bit is set, and that byte becomes part of the digest.
			return new PGPKeyHash(4, sha1.digest(rsaPk.getModulus().toByteArray()));
		} else if (pubKey.getKeyType() == PGPPublicKeyType.ECDSA) {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			hashECKey(sha1, (ECPublicKey) pubKey.getJcePublicKey(), pubKey.getCurve());
			return new PGPKeyHash(4, sha1.digest());
		} else if (pubKey.getKeyType() == PGPPublicKeyType.EdDSA) {
			// EdDSA accepts only Ed25519.
			if (pubKey.getCurve() != ECCurveType.Ed25519)
				throw new UnsupportedOperationException(
						"Unsupported EdEC curve [" + pubKey.getCurve() + "] for GPG keygrip calulation.");
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			hashEd25519Key(sha1, (EdECPublicKey) pubKey.getJcePublicKey());
			return new PGPKeyHash(4, sha1.digest());
		} else if (pubKey.getKeyType() == PGPPublicKeyType.ECDH) {
			// Ed25519 is refused for ECDH. Curve25519 takes the XEC path, and any other curve is
			// hashed through hashECKey.
			if (pubKey.getCurve() == ECCurveType.Ed25519)
				throw new UnsupportedOperationException(
						"Unsupported ECDH curve [" + pubKey.getCurve() + "] for GPG keygrip calulation.");
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			if (pubKey.getCurve() == ECCurveType.Curve25519) {
				hashCv25519Key(sha1, (XECPublicKey) pubKey.getJcePublicKey());
			} else
				hashECKey(sha1, (ECPublicKey) pubKey.getJcePublicKey(), pubKey.getCurve());
			return new PGPKeyHash(4, sha1.digest());

		} else
			throw new UnsupportedOperationException(
					"Unsupported public key type [" + pubKey.getKeyType() + "] for GPG keygrip calulation.");
	}

}
