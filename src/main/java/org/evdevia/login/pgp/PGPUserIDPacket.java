/*
 * Holds a packet body that is one UTF-8 text string. read takes every remaining byte of the stream
 * as that text, and write emits the bytes back unchanged. writeHash emits the same bytes behind a
 * fixed header so they can be fed into a hash.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPUserIDPacket extends PGPPacket {
	private static final long serialVersionUID = -2614424456476672980L;

	private String userID;
	
	@Override
	public PGPPacketType getType() {
		return PGPPacketType.userID;
	}

	@Override
	public void read(final InputStream is, PGPKeyRegistry registry) throws IOException {
		// Reads to the end of the stream, so the caller must pass a stream limited to this
		// packet's body. Malformed UTF-8 becomes replacement characters.
		userID = new String(is.readAllBytes(), StandardCharsets.UTF_8);
	}

	public void write(OutputStream os) throws IOException {
		os.write(userID.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Emits the marker byte 0xb4, then a four-byte length, then the UTF-8 bytes. For example, a
	 * two-byte ID yields 1 + 4 + 2 = 7 bytes.
	 */
	public void writeHash(OutputStream os) throws IOException {
		final byte[] data = userID.getBytes(StandardCharsets.UTF_8);
		PGPFileHelper.writeScalar1(os, 0xb4);
		PGPFileHelper.writeScalar4(os, data.length);
		os.write(data);
	}


	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	@Override
	public String toString() {
		return "userID [" + userID + "]";
	}
}
