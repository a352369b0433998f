/*
 * Holds an ordered list of symmetric algorithms, one per body octet. read maps every remaining
 * byte to a PGPSecretKeyType by tag, and write has each entry emit itself in list order.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.evdevia.login.pgp.PGPSecretKeyType;

public class PGPPreferredSymmetricAlgorithmsSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = -9159795887656867331L;

	private List<PGPSecretKeyType> algorithms;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.preferredSymmetricAlgorithms;
	}

	@Override
	public void read(InputStream is) throws IOException {
		byte[] all = is.readAllBytes();
		algorithms = new ArrayList<>(all.length);
		for (byte b : all) {
			// The byte is masked to 0 through 255 before the lookup, so a stored 0x90 is looked up
			// as tag 144, not as a negative value.
			algorithms.add(PGPSecretKeyType.getByTag(b & 0xFF));
		}
	}

	@Override
	public long getBodySize() {
		// The count of entries is reported as the body size, which requires PGPSecretKeyType.write
		// to produce one octet per entry.
		return algorithms.size();
	}

	// Accessors...
	public List<PGPSecretKeyType> getAlgorithms() {
		return algorithms;
	}

	public void setAlgorithms(List<PGPSecretKeyType> algorithms) {
		this.algorithms = algorithms;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		for (PGPSecretKeyType algo : algorithms) {
			algo.write(os);
		}
	}

	@Override
	public String toString() {
		return "\n  PGPPreferredSymmetricAlgorithmsSubpacket " + algorithms;
	}

}
