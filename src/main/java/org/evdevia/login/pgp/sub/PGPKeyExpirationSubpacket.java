/*
 * Stores a key expiration time as a Duration, which PGPFileHelper converts to and from its wire
 * form. duration is null until read or setDuration runs.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPKeyExpirationSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = 7135126815593572235L;

	private Duration duration;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.keyExpirationTime;
	}

	@Override
	public void read(InputStream is) throws IOException {
		duration = PGPFileHelper.readDuration(is);
	}

	@Override
	public long getBodySize() {
		// The size is fixed at 4 octets whatever Duration is stored, so writeDuration has to emit
		// exactly four bytes for the two to agree.
		return 4;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeDuration(os, duration);
	}

	// Accessors...
	public Duration getDuration() {
		return duration;
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}

	@Override
	public String toString() {
		return "\n  PGPKeyExpirationSubpacket " + duration;
	}

}
