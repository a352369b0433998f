/*
 * Limits reading from a shared stream to one packet body whose length comes from the header, and
 * can record the body's first bytes for a hex dump. A negative header size means unknown length,
 * and reads then run until the inner stream ends. Reads and skips advance consumed, which bounds
 * further reads. close checks that a sized body was read completely and does not close the inner
 * stream, so the caller can read the next packet from it.
 */
package org.evdevia.login.pgp.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.evdevia.login.pgp.DataFrame;
import org.evdevia.login.pgp.helper.NoMarkInputStream;

public class PGPPacketInputStream extends NoMarkInputStream {
    private final DataFrame header;
    private long consumed;
    /**
     * Holds the first bytes read and is sized at construction; it is null when recording is off.
     */
    private byte[] recorded;

    public PGPPacketInputStream(InputStream in, DataFrame header, int maxRecorded) {
        super(in);
        this.header = header;
        this.consumed = 0;
        int recordedSize;
        if (maxRecorded < 0) {
            recordedSize = -1;
        }
        else {
            // For example, maxRecorded 256 gives a 40-byte record for a 40-byte body and a
            // 256-byte record for a 1000-byte or unknown-size body. A negative maxRecorded turns
            // recording off.
            if (header.getSize() >= 0 && header.getSize() < maxRecorded) {
                recordedSize = (int) header.getSize();
            }
            else {
                recordedSize = maxRecorded;
            }
        }
        this.recorded = recordedSize >= 0 ? new byte[recordedSize] : null;
    }

    public PGPPacketInputStream(InputStream in, DataFrame header) {
        super(in);
        this.header = header;
        this.consumed = 0;
        this.recorded = null;
    }

    /**
     * Both unknown-length bodies and remaining counts beyond int range report Integer.MAX_VALUE,
     * which read(byte[],int,int) then uses as a cap.
     */
    protected int getRemaining() {
        if (header.getSize() < 0) {
            return Integer.MAX_VALUE;
        }
        else {
            long ret = header.getSize() - consumed;
            if (ret > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            else {
                return (int) ret;
            }
        }
    }

    @Override
    public int read() throws IOException {
        if (header.getSize() >= 0 && consumed >= header.getSize()) {
            // Finished
            return -1;
        }
        else {
            int ret = super.read();
            if (ret >= 0) {
                if (recorded != null && consumed < recorded.length) {
                    recorded[(int) consumed] = (byte) ret;
                }
                consumed++;
                return ret;
            }
            if (header.getSize() < 0) {
                return -1;
            }
            // Only a sized body can end too early; for an unknown size, the inner EOF is the end
            // of the body.
            throw new EOFException("Premature EOF in " + header + " after [" + consumed + "] bytes consumed.");
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int rem = getRemaining();
        if (rem == 0) {
            return -1;
        }
        else {
            int ret = super.read(b, off, Math.min(len, rem));
            // A short inner stream ending before the packet size is reached is reported as a
            // premature EOF; without a size, its end is the end of the body.
            if (len > 0 && ret <= 0 && header.getSize() >= 0) {
                throw new EOFException("Premature EOF in " + header + " after [" + consumed + "] bytes consumed.");
            }
            if (ret > 0) {
                if (recorded != null && consumed < recorded.length) {
                    int iconsumed = (int) consumed;
                    // Only the part that still fits is recorded. For example, with 250 bytes
                    // consumed, a 256-byte record and 20 bytes read, 6 bytes are copied.
                    int n = Math.min(recorded.length - iconsumed, ret);
					System.arraycopy(b, off, recorded, iconsumed, n);
                }
                consumed += ret;
            }
            return ret;
        }
    }

    @Override
    public int available() throws IOException {
        return Math.min(super.available(), getRemaining());
    }

    @Override
    public void close() throws IOException {
        if (header.getSize() >= 0 && consumed < header.getSize()) {
            throw new EOFException("Partial read of " + header + " with only [" + consumed + "] bytes consumed.");
        }
    }

    @Override
    public long skip(long n) throws IOException {
        // While the record is not full, skipping reads into it instead, so the dump also covers
        // skipped bytes. Such a call moves only up to the end of the record, so callers that skip
        // a whole body must loop.
        if (recorded != null && consumed < recorded.length) {
            int iconsumed = (int) consumed;
            int nread = (int) Math.min(recorded.length - iconsumed, n);
            int ret = super.read(recorded, iconsumed, nread);
            if (ret <= 0) {
                return 0L;
            }
            consumed += ret;
            return ret;
        }
        else {
            long nskipped;
            if (header.getSize() < 0) {
                nskipped = in.skip(n);
            }
            else {
                // Caps the skip at the bytes left in the body, so the next packet's header is
                // never skipped.
                long bounds = header.getSize() - consumed;
                nskipped = in.skip(Math.min(n, bounds));
            }
            consumed += nskipped;
            return nskipped;
        }
    }

    public byte[] getRecorded() {
        if (recorded == null) {
            return null;
        }
        // Returns a trimmed copy when fewer bytes were consumed than the record holds; otherwise
        // it returns the array itself, not a copy.
        if (consumed < recorded.length) {
            return Arrays.copyOf(recorded, (int) consumed);
        }
        else {
            return recorded;
        }
    }

    public long getConsumed() {
        return consumed;
    }
}
