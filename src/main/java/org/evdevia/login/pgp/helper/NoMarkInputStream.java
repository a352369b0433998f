package org.evdevia.login.pgp.helper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Filter stream without mark and reset, for streams that keep their own position state.
 */
public class NoMarkInputStream extends FilterInputStream {

	public NoMarkInputStream(InputStream in) {
		super(in);
	}

	@Override
	public boolean markSupported() {
		// Reporting no mark support keeps callers from re-reading bytes, which would feed stateful
		// subclasses such as CRC24InputStream the same bytes twice.
		return false;
	}

	@Override
	public synchronized void mark(int readlimit) {
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("Mark and reset not supported by [" + getClass().getSimpleName() + "].");
	}
}
