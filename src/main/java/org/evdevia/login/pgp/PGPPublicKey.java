/*
 * Parses and re-serializes a version 4 public key packet, holding the key material as a JCE
 * PublicKey. read consumes the version, creation time and algorithm tag, then the
 * algorithm-specific fields, and builds the key through a KeyFactory. Those fields are RSA modulus
 * and exponent, or a curve id plus point for ECDSA, Ed25519 and ECDH, with KDF parameters trailing
 * for ECDH. read then calls writeHash, which re-encodes the fields via write and frames them with
 * a 0x99 byte and a two-byte length, and stores the SHA-1 of that as the key hash. write branches
 * on keyType and curve, so both must be set, and the JCE key must be of the matching interface
 * type.
 */
package org.evdevia.login.pgp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.NamedParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.time.Instant;

import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPPacketException;

public class PGPPublicKey extends PGPPacket {
	private static final long serialVersionUID = -6844262081152505688L;

	/**
	 * Only 4 is accepted by read; it is written back as a single byte.
	 */
	private int version;
	private Instant created;
	private PGPPublicKeyType keyType;
	private ECCurveType curve;
	private KDFParameters kdfParams;
	private PublicKey jcePublicKey;
	/**
	 * Set only at the end of read, from the re-encoded fields; changing other fields through
	 * setters leaves it as it was.
	 */
	private PGPKeyHash keyHash;

	@Override
	public PGPPacketType getType() {
		return PGPPacketType.publicKey;
	}

	@Override
	public void read(final InputStream is, final PGPKeyRegistry registry) throws IOException {
		final int v = PGPFileHelper.readScalar1(is);
		if (v != 4) {
			throw new PGPPacketException("Unsupported public key version [" + v + "] (only 4 supported).");
		}
		this.version = v;
		this.created = PGPFileHelper.readInstant(is);
		// An unknown tag fails inside getByTag with IllegalArgumentException; known but unhandled
		// types such as Elgamal and DSA reach the final else below instead.
		final PGPPublicKeyType kt = PGPPublicKeyType.getByTag(PGPFileHelper.readScalar1(is));
		try {
			// The three RSA tags share one layout: modulus, then public exponent, each as an MPI.
			if (kt == PGPPublicKeyType.RSA || kt == PGPPublicKeyType.RSAencrypt || kt == PGPPublicKeyType.RSAsign) {
				BigInteger modulus = PGPFileHelper.readMPI(is);
				BigInteger exponent = PGPFileHelper.readMPI(is);

				RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
				KeyFactory kf = KeyFactory.getInstance("RSA");
				jcePublicKey = kf.generatePublic(spec);
			} else if (kt == PGPPublicKeyType.ECDSA) {
				curve = ECCurveType.read(is);
				ECPoint point = PGPFileHelper.readECPoint(is, curve);

				AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
				// The curve's string form is handed to the provider as a named curve, so it has to
				// be a name the EC provider accepts; the resulting domain parameters pair with the
				// point to form the key.
				parameters.init(new ECGenParameterSpec(curve.toString()));
				ECParameterSpec ecParameters = parameters.getParameterSpec(ECParameterSpec.class);

				ECPublicKeySpec spec = new ECPublicKeySpec(point, ecParameters);
				KeyFactory kf = KeyFactory.getInstance("EC");
				jcePublicKey = kf.generatePublic(spec);
			} else if (kt == PGPPublicKeyType.EdDSA) {
				curve = ECCurveType.read(is);
				// Only Ed25519 is mapped to a JCE key here; any other curve id fails before its
				// point is read.
				if (curve != ECCurveType.Ed25519) {
					throw new PGPPacketException("Unsupported EdEC curve type [" + curve
							+ "] (only Ed25519 supported).");
				}
				EdECPoint point = PGPFileHelper.readEdECPoint(is, curve);

				final EdECPublicKeySpec spec = new EdECPublicKeySpec(NamedParameterSpec.ED25519, point);
				KeyFactory kf = KeyFactory.getInstance("Ed25519");
				jcePublicKey = kf.generatePublic(spec);
			} else if (kt == PGPPublicKeyType.ECDH) {
				this.curve = ECCurveType.read(is);
				if (curve == ECCurveType.Ed25519) {
					throw new PGPPacketException("Unsupported ECDH curve type [" + curve
							+ "] (Ed25519 is signature only).");
				}
				// Curve25519 keys carry only the u-coordinate and become X25519 keys; other ECDH
				// curves are read as full EC points, as for ECDSA.
				if (curve == ECCurveType.Curve25519) {
					BigInteger u = PGPFileHelper.readXECPoint(is, curve);

					final XECPublicKeySpec spec = new XECPublicKeySpec(NamedParameterSpec.X25519, u);
					KeyFactory kf = KeyFactory.getInstance("X25519");
					jcePublicKey = kf.generatePublic(spec);
				} else {
					ECPoint point = PGPFileHelper.readECPoint(is, curve);

					final AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
					parameters.init(new ECGenParameterSpec(curve.toString()));
					final ECParameterSpec ecParameters = parameters.getParameterSpec(ECParameterSpec.class);

					final ECPublicKeySpec spec = new ECPublicKeySpec(point, ecParameters);
					final KeyFactory kf = KeyFactory.getInstance("EC");
					jcePublicKey = kf.generatePublic(spec);
				}
				// KDF parameters follow the point for ECDH only; write emits them in the same
				// position.
				this.kdfParams = KDFParameters.read(is);
			} else {
				throw new PGPPacketException("Unsupported public key type [" + kt + "].");
			}
			// keyType must be set before writeHash, because write branches on it to re-encode the
			// key fields.
			this.keyType = kt;
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			writeHash(bos);
			final byte[] body = bos.toByteArray();
			// SHA-1 over the 0x99-framed encoding, the OpenPGP version 4 fingerprint construction.
			MessageDigest dgst = MessageDigest.getInstance("SHA-1");
			dgst.update(body);
			this.keyHash = new PGPKeyHash(v, dgst.digest());
		} catch (InvalidKeySpecException | NoSuchAlgorithmException | InvalidParameterSpecException e) {
			throw new PGPPacketException("Error interpreting public key of [" + kt + "].", e);
		}
	}

	public void writeHash(OutputStream os) throws IOException {
		// Same content as write, but also have the header...
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		write(bos);
		final byte[] body = bos.toByteArray();

		// The length goes in two bytes, high byte first: a 269-byte body gives 0x99 0x01 0x0D.
		final byte[] header = { (byte) 0x99, (byte) (body.length >>> 8), (byte) body.length };
		os.write(header);
		os.write(body);
	}

	/**
	 * Encodes the body in the same field order that read consumes. The JCE key is cast per
	 * keyType, so a key of another kind set through setJcePublicKey fails with ClassCastException.
	 */
	public void write(final OutputStream os) throws IOException {
		PGPFileHelper.writeScalar1(os, version);
		PGPFileHelper.writeInstant(os, created);
		keyType.write(os);
		if (keyType == PGPPublicKeyType.RSA || keyType == PGPPublicKeyType.RSAencrypt
				|| keyType == PGPPublicKeyType.RSAsign) {
			RSAPublicKey pk = (RSAPublicKey) jcePublicKey;
			PGPFileHelper.writeMPI(os, pk.getModulus());
			PGPFileHelper.writeMPI(os, pk.getPublicExponent());
		} else if (keyType == PGPPublicKeyType.ECDSA) {
			curve.write(os);
			ECPublicKey pk = (ECPublicKey) jcePublicKey;
			PGPFileHelper.writeECPoint(os, pk.getW(), curve);
		} else if (keyType == PGPPublicKeyType.EdDSA) {
			curve.write(os);
			EdECPublicKey pk = (EdECPublicKey) jcePublicKey;
			PGPFileHelper.writeEdECPoint(os, pk.getPoint(), curve);
		} else if (keyType == PGPPublicKeyType.ECDH) {
			curve.write(os);
			// Mirrors read: Curve25519 is written as an X25519 u-coordinate, other ECDH curves as
			// an EC point.
			if (curve == ECCurveType.Curve25519) {
				XECPublicKey pk = (XECPublicKey) jcePublicKey;
				PGPFileHelper.writeXECPoint(os, pk.getU(), curve);
			} else {
				ECPublicKey pk = (ECPublicKey) jcePublicKey;
				PGPFileHelper.writeECPoint(os, pk.getW(), curve);
			}
			kdfParams.write(os);
		} else {
			throw new PGPPacketException("Unsupported public key type [" + keyType + "].");
		}
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Instant getCreated() {
		return created;
	}

	public void setCreated(Instant created) {
		this.created = created;
	}

	public PGPPublicKeyType getKeyType() {
		return keyType;
	}

	public void setKeyType(PGPPublicKeyType type) {
		this.keyType = type;
	}

	public ECCurveType getCurve() {
		return curve;
	}

	public void setCurve(ECCurveType curve) {
		this.curve = curve;
	}

	public KDFParameters getKdfParams() {
		return kdfParams;
	}

	public void setKdfParams(KDFParameters kdfParams) {
		this.kdfParams = kdfParams;
	}

	public PublicKey getJcePublicKey() {
		return jcePublicKey;
	}

	public void setJcePublicKey(PublicKey jcePublicKey) {
		this.jcePublicKey = jcePublicKey;
	}

	public PGPKeyHash getKeyHash() {
		return keyHash;
	}

	public void setKeyHash(PGPKeyHash keyHash) {
		this.keyHash = keyHash;
	}

	@Override
	public String toString() {
		return "PGPPublicKey [version=" + version + ", hash=" + keyHash + ", created=" + created + ", type=" + keyType
				+ "]";
	}
}
