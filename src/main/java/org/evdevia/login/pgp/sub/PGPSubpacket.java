/*
 * Serves as the base type for subpackets: each subclass names its type and reads, sizes and writes
 * its own body. This class keeps the critical flag that every subclass shares.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public abstract class PGPSubpacket implements Serializable {
	private static final long serialVersionUID = 2198247458509777504L;

	private boolean critical;

	public abstract PGPSubpacketType getType();

	public abstract void read(InputStream is) throws IOException;

	public abstract long getBodySize();

	public abstract void write(OutputStream os) throws IOException;

	/**
	 * The critical flag, written as the high bit of the type octet.
	 */
	public boolean isCritical() {
		return critical;
	}

	public void setCritical(boolean critical) {
		this.critical = critical;
	}

}
