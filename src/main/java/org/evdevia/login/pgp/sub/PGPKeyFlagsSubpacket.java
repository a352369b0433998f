/*
 * Holds a key's usage flags as an EnumSet, read from and written as a single octet through
 * PGPKeyFlags.decode and encode.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPKeyFlagsSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = -6444383877172362589L;

	private EnumSet<PGPKeyFlags> flags;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.keyFlags;
	}

	@Override
	public void read(InputStream is) throws IOException {
		int octet = PGPFileHelper.readScalar1(is);
		// decode throws IllegalArgumentException when the octet has a bit with no PGPKeyFlags
		// constant, so read fails instead of silently dropping that bit.
		flags = PGPKeyFlags.decode(octet);
	}

	@Override
	public long getBodySize() {
		return 1;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeScalar1(os, PGPKeyFlags.encode(flags));
	}

	// Accessors...
	public EnumSet<PGPKeyFlags> getFlags() {
		return flags;
	}

	public void setFlags(EnumSet<PGPKeyFlags> flags) {
		this.flags = flags;
	}

	public void addFlag(PGPKeyFlags flag) {
		// The set is created on first use, so addFlag works on a fresh subpacket whose flags were
		// never read or set.
		if (flags == null) {
			this.flags = EnumSet.noneOf(PGPKeyFlags.class);
		}
		this.flags.add(flag);
	}

	@Override
	public String toString() {
		return "\n  PGPKeyFlagsSubpacket " + flags;
	}

}
