package org.evdevia.login.pgp.stream;

import java.io.IOException;

/**
 * Something that went really wrong at the packet level in a PGP file.
 */
public class PGPPacketException extends IOException {
    public PGPPacketException() {
        super();
    }

    public PGPPacketException(Exception cause) {
        super(cause);
    }

    public PGPPacketException(String msg) {
        super(msg);
    }

    public PGPPacketException(String msg, Exception cause) {
        super(msg, cause);
    }
}
