/*
 * Keeps a subpacket of any type as opaque bytes: read takes all that remains in the stream as the
 * body, write emits it unchanged, and toString prints it as hex.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.helper.HexHelper;

public class PGPCommonSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = 8968208450377083704L;

	private final PGPSubpacketType type;
	private byte[] data;

	public PGPCommonSubpacket(PGPSubpacketType type) {
		this.type = type;
	}

	@Override
	public PGPSubpacketType getType() {
		return type;
	}

	@Override
	public void read(InputStream is) throws IOException {
		data = is.readAllBytes();
	}

	@Override
	public long getBodySize() {
		// The size is the stored array's length, so while data is still null (before read or
		// setData has run) this throws NullPointerException.
		return data.length;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		os.write(data);
	}

	// Accessors...
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public String toString() {
		final String hex = HexHelper.formatHex(data);
		return "\n  PGPCommonSubpacket [" + type + ": " + hex + "]";
	}

}
