/*
 * Base for parsed packets: each reports its type and fills its fields from a stream when given a
 * key registry.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public abstract class PGPPacket implements Serializable {

	private static final long serialVersionUID = -5004896894371152313L;

	public abstract PGPPacketType getType();

	public abstract void read(InputStream inputStream, PGPKeyRegistry keyRegistry) throws IOException;

}
