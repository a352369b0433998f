package org.evdevia.login.pgp;

/**
 * A length-framed piece of PGP data, such as a packet or subpacket body. A negative size means the
 * length is not known and reads are not bounded.
 */
public interface DataFrame {
	/**
	 * Callers must check for a negative size before using it as a read bound.
	 */
	long getSize();

	String getDescription();
}
