/*
 * Reads and writes binary packet fields on raw streams: big-endian unsigned scalars of 1, 2 and 4
 * octets, timestamps and durations in whole seconds, and MPIs with a 2-octet bit-length header.
 * Every MPI reader goes through readMPINative, which checks the header against the leading byte,
 * and every MPI writer goes through writeMPINative, which strips leading zero bytes and computes
 * the bit length. Curve points and scalars sit on top of these, with the curve's getPrimeBytes
 * fixing each field width. Weierstrass points use a 0x04 prefix with big-endian x and y. EdEC and
 * XEC values use a 0x40 prefix or none, with little-endian bytes reversed into BigInteger order.
 */
package org.evdevia.login.pgp.helper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.security.spec.EdECPoint;
import java.time.Duration;
import java.time.Instant;

import org.evdevia.login.pgp.ECCurveType;

/**
 * Only static methods and no state, so calls may come in any order; on success each reader
 * consumes exactly one field's bytes.
 */
public abstract class PGPFileHelper {
	
	/**
	 * The 4 octets count whole seconds since the epoch, so bytes 00 00 00 3C give 60 s, or 60000
	 * ms; the long multiply keeps values up to 4294967295 seconds from overflowing.
	 */
	public static Instant readInstant(InputStream is) throws IOException {
		final long millis = readScalar4(is) * 1000l;
		return Instant.ofEpochMilli(millis);
	}	
	
	public static Duration readDuration(InputStream is) throws IOException {
		final long seconds = readScalar4(is); 
		return Duration.ofSeconds(seconds);
	}	
	
	/**
	 * Assembles the octets most significant first in a long, so the result is unsigned in
	 * 0..4294967295; masking with 0xff stops a byte such as 0x80 from sign-extending.
	 */
	public static long readScalar4(InputStream is) throws IOException {
		byte[] buf = is.readNBytes(4);
		if (buf == null || buf.length < 4) {
			throw new EOFException("EOF reading 4-octet scalar.");
		}
		return (((long) (buf[0] & 0xff)) << 24) | (((long) (buf[1] & 0xff)) << 16) | (((long) (buf[2] & 0xff)) << 8) | ((long) (buf[3] & 0xff));
	}
	
	/**
	 * Same big-endian assembly for two octets, giving 0..65535 in an int.
	 */
	public static int readScalar2(InputStream is) throws IOException {
		byte[] buf = is.readNBytes(2);
		if (buf == null || buf.length < 2) {
			throw new EOFException("EOF reading 2-octet scalar.");
		}
		return (buf[0] & 0xff) << 8 | (buf[1] & 0xff);
	}

	public static int readScalar1(InputStream is) throws IOException {
		int ret = is.read();
		if (ret < 0) {
			throw new EOFException("EOF reading 1-octet scalar.");
		}
		return ret;
	}
	
	/**
	 * readNBytes returns fewer bytes only at end of stream, so a shorter result means truncated
	 * input.
	 */
	public static byte[] readBytes(InputStream is, int len) throws IOException {
		byte[] ret = is.readNBytes(len);
		if (ret.length != len) {
			throw new EOFException("EOF after reading [" + ret.length + "] of [" + len + "] bytes.");
		}
		return ret;
	}
	
	/**
	 * Returns the magnitude big-endian in ceil(bitlen/8) bytes, so bit length 9 reads 2 bytes; bit
	 * length 0 returns an empty array and reads nothing more.
	 */
	public static byte[] readMPINative(InputStream is) throws IOException {
		int bitlen = readScalar2(is);
		if (bitlen == 0) {
			return new byte[0];
		}
		
		int nbytes = (bitlen + 7) / 8;
		byte[] bytes = readBytes(is, nbytes);
		
		// no bits above the declared bit length may be set in the leading byte
		int rem = bitlen % 8;
		if (rem > 0) {
			// For bitlen 9, rem is 1 and the mask covers every bit from bit 1 up, so only bit 0 of
			// the leading byte may be set.
			int mask = 255 << rem;
			if ((bytes[0] & mask) != 0x00) {
				throw new IllegalArgumentException("Invlalid high byte in MPI with bit length [" + bitlen + "], additional bits in high byte."); 
			}
		}
		
		// the most significant declared bit must be set
		int hi = 1 << ((bitlen+7) % 8);
		// (bitlen+7)%8 is the index of the top declared bit: bitlen 8 gives bit 7 (0x80), bitlen 9
		// gives bit 0 and bitlen 10 gives bit 1.
		if ((bytes[0] & hi) != hi) {
			throw new IllegalArgumentException("Invalid high byte in MPI with bit length [" + bitlen + "], high bit not set.");
		}
		
		return bytes;
	}
	
	public static BigInteger readMPI(InputStream is) throws IOException {
		byte[] bytes = readMPINative(is);
		return new BigInteger(1, bytes);
	}

	/**
	 * Expects 0x04 followed by x and y of equal width, so the length must be odd: a 65-byte MPI
	 * gives n = 32, with x from bytes 1..32 and y from bytes 33..64. A null curve skips the width
	 * check.
	 */
	public static ECPoint readECPoint(InputStream is, ECCurveType curve) throws IOException {
		byte[] bytes = readMPINative(is);
		if ((bytes.length & 1) != 1) {
			throw new IllegalArgumentException("Invalid length [" + bytes.length + "] of EC Point MPI, must be 2*n+1.");
		}
		
		if (bytes[0] != 0x04) {
			throw new IllegalArgumentException("Invalid high byte [" + (bytes[0] & 0xff) + "] in EC Point MPI, must be 4.");
		}

		int n = bytes.length / 2;
		if (curve != null && n != curve.getPrimeBytes()) {
			throw new IllegalArgumentException("Invalid component length [" + n + "] of EC Point MPI, must be " + curve.getPrimeBytes() + ".");
		}
		
		BigInteger x = new BigInteger(1, bytes, 1, n);
		BigInteger y = new BigInteger(1, bytes, n + 1, n);
		
		return new ECPoint(x, y);
	}
	
	/**
	 * Expects 0x40 followed by n bytes of y, least significant first, and reverses them into
	 * big-endian order for BigInteger.
	 */
	public static EdECPoint readEdECPoint(InputStream is, ECCurveType curve) throws IOException {
		int n = curve.getPrimeBytes();
		byte[] bytes = readMPINative(is);
		if (bytes.length != n + 1) {
			throw new IllegalArgumentException("Invalid length [" + bytes.length + "] of EdEC Point MPI, must be " + (n + 1) + ".");
		}

		if (bytes[0] != 0x40) {
			throw new IllegalArgumentException("Invalid high byte [" + (bytes[0] & 0xff) + "] in EdEC Point MPI, must be 0x40.");
		}
		
		// little-endian y coordinate, the top bit of the last byte carries the x parity
		boolean xOdd = (0x80 & bytes[n]) != 0;
		byte[] ybytes = new byte[n];
		// With n = 32, bytes[32] becomes ybytes[0] once its parity bit is masked off, and
		// bytes[31]..bytes[1] fill ybytes[1..31].
		ybytes[0] = (byte) (0x7f & bytes[n]);
		for (int i = 1; i < n; ++i) {
			ybytes[i] = bytes[n - i];
		}
		BigInteger y = new BigInteger(1, ybytes);
		return new EdECPoint(xOdd, y);
	}

	
	/**
	 * Same little-endian encoding without the prefix, so the header's bit length may make the MPI
	 * shorter than n.
	 */
	public static EdECPoint readEdECPointNoPfx(InputStream is, ECCurveType curve) throws IOException {
		int n = curve.getPrimeBytes();
		byte[] bytes = readMPINative(is);
		if (bytes.length > n) {
			throw new IllegalArgumentException("Invalid length [" + bytes.length + "] of EdEC Point MPI, must be no longer than " + n + ".");
		}
		
		// stripped leading MPI zeros are the low-order bytes of the little-endian value
		boolean xOdd = (0x80 & bytes[bytes.length - 1]) != 0;
		byte[] ybytes = new byte[n];
		ybytes[0] = (byte) (0x7f & bytes[bytes.length - 1]);
		// Only the first bytes.length slots are filled and the rest stay zero: with n = 32 and a
		// 30-byte MPI, ybytes[30] and ybytes[31] stay 0.
		for (int i = 1; i < bytes.length; ++i) {
			ybytes[i] = bytes[bytes.length - 1 - i];
		}
		BigInteger y = new BigInteger(1, ybytes);
		return new EdECPoint(xOdd, y);
	}
	
	/**
	 * Reversed like readEdECPointNoPfx, but a set top bit in the most significant byte is rejected
	 * rather than read as a parity flag.
	 */
	public static BigInteger readEdECScalar(InputStream is, ECCurveType curve) throws IOException {
		int n = curve.getPrimeBytes();
		byte[] bytes = readMPINative(is);
		if (bytes.length > n) {
			throw new IllegalArgumentException("Invalid length [" + bytes.length + "] of EdEC scalar, must be no longer than " + n + ".");
		}
		
		if ((0x80 & bytes[bytes.length - 1]) != 0) {
			throw new IllegalArgumentException("Invalid most significat byte [" + bytes[bytes.length - 1] + "] of EdEC scalar, high bit must be zero.");
		}
		
		byte[] ybytes = new byte[n];
		ybytes[0] = (byte) (0x7f & bytes[bytes.length - 1]);
		for (int i = 1; i < bytes.length; ++i) {
			ybytes[i] = bytes[bytes.length - 1 - i];
		}
		return new BigInteger(1, ybytes);
	}
	
	public static BigInteger readXECPoint(InputStream is, ECCurveType curve) throws IOException {
		int n = curve.getPrimeBytes();
		byte[] bytes = readMPINative(is);
		if (bytes.length != n + 1) {
			throw new IllegalArgumentException("Invalid length [" + bytes.length + "] of XEC Point MPI, must be " + (n + 1) + ".");
		}

		if (bytes[0] != 0x40) {
			throw new IllegalArgumentException("Invalid high byte [" + (bytes[0] & 0xff) + "] in XEC Point MPI, must be 0x40.");
		}
		
		byte[] ybytes = new byte[n];
		if ((0x80 & bytes[n]) != 0) {
			throw new IllegalArgumentException("Invalid most significat byte [" + bytes[n] + "] of XEC point MPI, high bit must be zero.");
		}
		// All n bytes, bytes[n] through bytes[1], are copied unmasked, because the top bit of
		// bytes[n] was already checked to be zero.
		for (int i = 0; i < n; ++i) {
			ybytes[i] = bytes[n - i];
		}
		return new BigInteger(1, ybytes);
	}
	
	/**
	 * OutputStream.write(int) keeps only the low 8 bits, so writeScalar1 emits the low byte and
	 * writeScalar2 the low 16 bits: 0x1234 becomes 12 34.
	 */
	public static void writeScalar1(OutputStream os, int scalar) throws IOException {
		os.write(scalar);
	}
	public static void writeScalar2(OutputStream os, int scalar) throws IOException {
		os.write(scalar >>> 8);
		os.write(scalar & 0xff);
	}
	/**
	 * Casting each shifted value to byte keeps the low 32 bits, most significant first.
	 */
	public static void writeScalar4(OutputStream os, long scalar) throws IOException {
		byte[] bytes = new byte[] {
			(byte) (scalar >>> 24),
			(byte) (scalar >>> 16),
			(byte) (scalar >>> 8),
			(byte) scalar
		}; 
		os.write(bytes);
	}
	public static void writeInstant(OutputStream os, Instant timestamp) throws IOException {
		// Integer division drops sub-second parts, so 1500 ms is written as 1; writeDuration
		// truncates the same way.
		writeScalar4(os, timestamp.toEpochMilli() / 1000l);
	}
	public static void writeDuration(OutputStream os, Duration duration) throws IOException {
		writeScalar4(os, duration.toMillis() / 1000l);
	}
	public static void writeMPINative(OutputStream os, byte[] mpi) throws IOException {
		// skip leading zero bytes, the bit length counts from the highest set bit
		int i = 0;
		while (i < mpi.length && mpi[i] == 0) {
			++i;
		}
		int nbytes = mpi.length - i;
		int nbits;
		if (nbytes == 0) {
			nbits = 0;
		} else {
			// For input 00 01 FF, one zero byte is skipped and nbytes is 2;
			// numberOfLeadingZeros(0x01) is 31, less 24 gives 7 unused bits, so nbits = 16 - 7 =
			// 9.
			nbits = nbytes * 8 - (Integer.numberOfLeadingZeros(mpi[i] & 0xff) - 24);
		}
		// Bit lengths above 32767 are rejected before anything is written.
		if (nbits > 32767) {
			throw new IllegalArgumentException("MPI with bit length [" + nbits + "] greater than 65537 given.");
		}
		writeScalar2(os, nbits);
		os.write(mpi, i, nbytes);
	}
	public static void writeMPI(OutputStream os, BigInteger mpi) throws IOException {
		if (mpi.signum() < 0) {
			throw new IllegalArgumentException("Negative MPI [" + mpi + "] given for writing.");
		}
		// toByteArray can add a 0x00 sign byte (255 becomes 00 FF), which writeMPINative strips,
		// so the header says 8 bits.
		writeMPINative(os, mpi.toByteArray());
	}
	public static byte[] padBigInteger(BigInteger mpi, int nbytes) {
		byte[] ret = new byte[nbytes];
		putBigInteger(mpi, ret);
		return ret;
	}
	public static void putBigInteger(BigInteger mpi, byte[] bytes) {
		putBigInteger(mpi, bytes, 0, bytes.length);
	}
	/**
	 * Right-aligns the magnitude big-endian in the nbytes slots starting at off; slots to its left
	 * are not written, so zero padding relies on a fresh array as in padBigInteger: 0x1234 into 4
	 * bytes gives 00 00 12 34.
	 */
	public static void putBigInteger(BigInteger mpi, byte[] bytes, int off, int nbytes) {
		if (mpi.signum() < 0) {
			throw new IllegalArgumentException("Negative MPI [" + mpi + "] given.");
		}
		byte[] b = mpi.toByteArray();
		int i = 0;
		while (i < b.length && b[i] == 0) {
			++i;
		}
		int n = b.length - i;
		if (n > nbytes) {
			throw new IllegalArgumentException("Magnitude of MPI [" + mpi + "] exceeds max length of [" + nbytes + "] bytes.");
		}
		System.arraycopy(b, i, bytes, off + nbytes - n, n);
	}
	public static void putECPoint(ECPoint p, byte[] bytes, int off, int n) {
		bytes[off] = 0x04;
		putBigInteger(p.getAffineX(), bytes, off + 1, n);
		putBigInteger(p.getAffineY(), bytes, off + n + 1, n);
	}
	/**
	 * The 0x04 prefix keeps the leading byte nonzero, so all 2n+1 bytes are written with
	 * (2n+1)*8-5 bits, 515 for n = 32.
	 */
	public static void writeECPoint(OutputStream os, ECPoint p, ECCurveType curve) throws IOException {
		int n = curve.getPrimeBytes();
		byte[] bytes = new byte[2 * n + 1];
		putECPoint(p, bytes, 0, n);
		writeMPINative(os, bytes);
	}
	public static void putBigIntegerLE(BigInteger mpi, byte[] bytes, int off, int nbytes) {
		if (mpi.signum() < 0) {
			throw new IllegalArgumentException("Negative MPI [" + mpi + "] given.");
		}
		byte[] be = mpi.toByteArray();
		if (be.length > nbytes) {
			throw new IllegalArgumentException("Magnitude of MPI [" + mpi + "] exceeds max length of [" + nbytes + "] bytes.");
		}
		for (int i = 0; i < be.length; ++i) {
			// Reversal puts the least significant byte at off: 0x1234 into 4 bytes gives 34 12,
			// and the last two slots keep their earlier contents.
			bytes[off + be.length - 1 - i] = be[i];
		}
	}
	/**
	 * The x parity goes into the top bit of the last, most significant little-endian byte, the bit
	 * the EdEC readers mask off.
	 */
	public static void putEdECPoint(EdECPoint p, byte[] bytes, int off, int nbytes) {
		putBigIntegerLE(p.getY(), bytes, off, nbytes);
		if (p.isXOdd()) {
			bytes[off + nbytes - 1] |= (byte) 0x80;
		}
	}
	
	public static void writeEdECPoint(OutputStream os, EdECPoint p, ECCurveType curve) throws IOException {
		int n = curve.getPrimeBytes();
		byte[] bytes = new byte[n + 1];
		bytes[0] = 0x40;
		putEdECPoint(p, bytes, 1, n);
		writeMPINative(os, bytes);
	}

	/**
	 * Without the prefix, zero low-order bytes at the front are stripped by writeMPINative, and
	 * readEdECPointNoPfx restores them as trailing zeros.
	 */
	public static void writeEdECPointNoPfx(OutputStream os, EdECPoint p, ECCurveType curve) throws IOException {
		int n = curve.getPrimeBytes();
		byte[] bytes = new byte[n];
		putEdECPoint(p, bytes, 0, n);
		writeMPINative(os, bytes);
	}

	/**
	 * Same layout as writeEdECPoint but with no parity bit.
	 */
	public static void writeXECPoint(OutputStream os, BigInteger u, ECCurveType curve) throws IOException {
		int n = curve.getPrimeBytes();
		byte[] bytes = new byte[n + 1];
		bytes[0] = 0x40;
		putBigIntegerLE(u, bytes, 1, n);
		writeMPINative(os, bytes);
	}
	
	public static void writeEdECScalar(OutputStream os, BigInteger bi, ECCurveType curve) throws IOException {
		int n = curve.getPrimeBytes();
		byte[] bytes = new byte[n];
		putBigIntegerLE(bi, bytes, 0, n);
		writeMPINative(os, bytes);
	}
}
