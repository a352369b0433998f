/*
 * Holds an ordered list of AEAD algorithms, one per body octet. read turns each remaining byte
 * into an algorithm by its tag, and write asks each algorithm in list order to emit itself.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.evdevia.login.pgp.PGPAEADAlgorithm;

public class PGPPreferredAEADAlgorithmsSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = 2795380371457113123L;

	private List<PGPAEADAlgorithm> algorithms;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.preferredAEADAlgorithms;
	}

	@Override
	public void read(InputStream is) throws IOException {
		byte[] all = is.readAllBytes();
		algorithms = new ArrayList<>(all.length);
		for (byte b : all) {
			// Masking with 0xFF turns the signed byte into a tag from 0 to 255, so a byte of -1
			// looks up tag 255.
			algorithms.add(PGPAEADAlgorithm.getByTag(b & 0xFF));
		}
	}

	@Override
	public long getBodySize() {
		// The size is the element count, which holds only if each algorithm's write emits exactly
		// one octet.
		return algorithms.size();
	}

	public List<PGPAEADAlgorithm> getAlgorithms() {
		return algorithms;
	}

	public void setAlgorithms(List<PGPAEADAlgorithm> algorithms) {
		this.algorithms = algorithms;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		for (PGPAEADAlgorithm algo : algorithms) {
			algo.write(os);
		}
	}

	@Override
	public String toString() {
		return "\n  PGPPreferredAEADAlgorithmsSubpacket " + algorithms;
	}

}
