/*
 * Holds an ordered list of compression algorithms, one per body octet. read maps each remaining
 * byte to a PGPCompression by tag, and write lets each entry emit itself in list order.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.evdevia.login.pgp.PGPCompression;

public class PGPPreferredCompressionAlgorithmsSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = 2795380371457113123L;

	private List<PGPCompression> algorithms;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.preferredCompressionAlgorithms;
	}

	@Override
	public void read(InputStream is) throws IOException {
		byte[] all = is.readAllBytes();
		algorithms = new ArrayList<>(all.length);
		for (byte b : all) {
			// The 0xFF mask makes the signed byte an unsigned tag, so byte -128 is looked up as
			// 128 and not as a negative number.
			algorithms.add(PGPCompression.getByTag(b & 0xFF));
		}
	}

	@Override
	public long getBodySize() {
		// The element count stands for the byte count, which requires PGPCompression.write to emit
		// one octet per entry.
		return algorithms.size();
	}

	public List<PGPCompression> getAlgorithms() {
		return algorithms;
	}

	public void setAlgorithms(List<PGPCompression> algorithms) {
		this.algorithms = algorithms;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		for (PGPCompression algo : algorithms) {
			algo.write(os);
		}
	}

	@Override
	public String toString() {
		return "\n  PGPPreferredCompressionAlgorithmsSubpacket " + algorithms;
	}

}
