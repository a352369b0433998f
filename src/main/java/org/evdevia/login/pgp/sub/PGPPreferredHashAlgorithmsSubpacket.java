/*
 * Holds an ordered list of hash algorithms, one per body octet. read looks up a PGPHashAlgorithm
 * for each remaining byte, and write has each entry emit itself in the same order.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.evdevia.login.pgp.PGPHashAlgorithm;

public class PGPPreferredHashAlgorithmsSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = 2795380371457113123L;

	private List<PGPHashAlgorithm> algorithms;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.preferredHashAlgorithms;
	}

	@Override
	public void read(InputStream is) throws IOException {
		byte[] all = is.readAllBytes();
		algorithms = new ArrayList<>(all.length);
		for (byte b : all) {
			// Without the 0xFF mask, bytes from 0x80 up would be negative ints; with it, 0xFE is
			// looked up as tag 254.
			algorithms.add(PGPHashAlgorithm.getByTag(b & 0xFF));
		}
	}

	@Override
	public long getBodySize() {
		// The element count is the size only while each PGPHashAlgorithm.write emits exactly one
		// octet.
		return algorithms.size();
	}

	public List<PGPHashAlgorithm> getAlgorithms() {
		return algorithms;
	}

	public void setAlgorithms(List<PGPHashAlgorithm> algorithms) {
		this.algorithms = algorithms;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		for (PGPHashAlgorithm algo : algorithms) {
			algo.write(os);
		}
	}

	@Override
	public String toString() {
		return "\n  PGPPreferredHashAlgorithmsSubpacket " + algorithms;
	}

}
