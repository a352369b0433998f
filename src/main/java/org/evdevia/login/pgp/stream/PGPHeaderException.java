/*
 * An IOException subtype with the usual four constructors, so it passes through the readers'
 * existing throws IOException clauses.
 */
package org.evdevia.login.pgp.stream;

import java.io.IOException;

public class PGPHeaderException extends IOException {
    public PGPHeaderException() {
        super();
    }

    public PGPHeaderException(Exception cause) {
        super(cause);
    }

    public PGPHeaderException(String msg) {
        super(msg);
    }

    public PGPHeaderException(String msg, Exception cause) {
        super(msg, cause);
    }
}
