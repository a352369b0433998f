/*
 * An IOException subtype thrown for a wrong BEGIN or END armor line and by PGPFileReader for a
 * CRC24 mismatch.
 */
package org.evdevia.login.pgp.stream;

import java.io.IOException;

public class PGPPEMException extends IOException {
    public PGPPEMException() {
        super();
    }

    public PGPPEMException(Exception cause) {
        super(cause);
    }

    public PGPPEMException(String msg) {
        super(msg);
    }

    public PGPPEMException(String msg, Exception cause) {
        super(msg, cause);
    }
}
