/*
 * A subkey packet that parses, writes and hashes exactly like a primary public key, differing only
 * in the packet type it reports and in its string form.
 */
package org.evdevia.login.pgp;

public class PGPPublicSubkey extends PGPPublicKey {
	private static final long serialVersionUID = -2127785479398563137L;

	@Override
	public PGPPacketType getType() {
		return PGPPacketType.publicSubkey;
	}

	@Override
	public String toString() {
		return "PGPPublicSubkey [version=" + getVersion() + ", hash=" + getKeyHash() + ", created=" + getCreated()
				+ ", keyType=" + getKeyType() + "]";
	}
}
