/*
 * Stores a signature's creation time as an Instant, which PGPFileHelper converts to and from the
 * wire. timestamp is null until read or setTimestamp runs.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;

import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPSignatureCreationSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = 5414123602542499569L;

	private Instant timestamp;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.signatureCreationTime;
	}

	@Override
	public void read(InputStream is) throws IOException {
		timestamp = PGPFileHelper.readInstant(is);
	}

	@Override
	public long getBodySize() {
		// The size is fixed at 4 octets whatever Instant is held, so writeInstant has to produce
		// exactly four bytes for the size to match the body.
		return 4;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeInstant(os, timestamp);
	}

	// Accessors...
	public Instant getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Instant timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "\n  PGPSignatureCreationSubpacket " + timestamp;
	}

}
