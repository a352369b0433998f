/*
 * Parses the ASCII armor around an OpenPGP block and yields the body's non-whitespace characters.
 * It keeps a 16 KiB buffer with a read position gpos and an end position epos. It moves through
 * three states: -1 before the BEGIN line is checked, 0 inside the body, and 1 after the checksum,
 * the END line and trailing whitespace are verified. A line starting with '=' ends the body, and
 * its four characters are decoded into the CRC24 sum that getCRC24Sum returns. openBase64Decoded
 * wraps this stream so callers read decoded bytes and get a running CRC24.
 */
package org.evdevia.login.pgp.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import org.evdevia.login.pgp.helper.CRC24InputStream;
import org.evdevia.login.pgp.helper.NoMarkInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PGPPEMInputStream extends NoMarkInputStream {
    private static final Logger log = LoggerFactory.getLogger(PGPPEMInputStream.class);

    private final byte[] header;
    private final byte[] trailer;
    private final byte[] buf;
    private int state;
    /**
     * This is the last character consumed. An '=' counts as the checksum marker only when this is
     * whitespace, so base64 padding that directly follows data characters passes through as data.
     */
    private int lastChar;
    private int gpos;
    private int epos;
    /**
     * Stays -1 until the checksum line is read. A decoded value is a non-negative 24-bit number,
     * so it can never equal -1.
     */
    private int crc24sum;

    public PGPPEMInputStream(InputStream in, String format) {
        super(in);
        this.header = ("-----BEGIN " + format + "-----").getBytes(StandardCharsets.US_ASCII);
        this.trailer = ("-----END " + format + "-----").getBytes(StandardCharsets.US_ASCII);
        this.buf = new byte[16 * 1024];
        this.state = -1;
        this.lastChar = -1;
        this.epos = this.gpos = 0;
        this.crc24sum = -1;
    }

    public CRC24InputStream openBase64Decoded() {
        return new CRC24InputStream(Base64.getDecoder().wrap(this));
    }

    /**
     * Moves the unread bytes gpos..epos to the front. For example, gpos 9000 and epos 10000 leave
     * the 1000 unread bytes at 0..999.
     */
    protected void compress() {
        if (epos > gpos) {
            System.arraycopy(buf, gpos, buf, 0, epos - gpos);
        }
        epos -= gpos;
        gpos = 0;
    }

    protected int getBufAvail() {
        return epos - gpos;
    }

    protected boolean haveBytes() {
        return epos > gpos;
    }

    protected int fetchMore() throws IOException {
        // Compress buffer if more than half of it has already been consumed.
        if (gpos > buf.length / 2) {
            compress();
        }
        int n = in.read(buf, epos, buf.length - epos);
        if (n > 0) {
            epos += n;
        }
        return n;
    }

    /**
     * Refills until at least needed unread bytes are buffered and throws EOFException if the input
     * ends first. It returns how many bytes are buffered.
     */
    protected int fetchAtLeast(int needed) throws IOException {
        while (gpos + needed > epos) {
            int n = fetchMore();
            if (n <= 0) {
                throw new EOFException("EOF fetching at least [" + needed + "] bytes from PGP PEM stream.");
            }
        }
        return epos - gpos;
    }

    protected static boolean isWhite(int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    protected int nextChar() {
        return gpos < epos ? buf[gpos] & 0xFF : -1;
    }

    protected void checkHeader() throws IOException {
        if (state < 0) {
            fetchAtLeast(header.length);
            // The BEGIN line must start at the very first byte, so leading whitespace or any other
            // text fails this comparison.
            if (Arrays.compare(header, 0, header.length, buf, gpos, gpos + header.length) != 0) {
                throw new PGPPEMException("Wrong PEM header.");
            }
            gpos += header.length;
            state = 0;
        }
    }

    protected int ignoreWhite() throws IOException {
        int c = nextChar();
        while (isWhite(c)) {
            gpos++;
            lastChar = c;
            c = nextChar();
        }
        return c;
    }

    /**
     * Unlike ignoreWhite, this refills the buffer when it runs dry. It returns the first
     * non-whitespace byte without consuming it, or -1 at end of input.
     */
    protected int bumpRaw() throws IOException {
        int c = nextChar();
        if (c == -1) {
            if (fetchMore() <= 0) {
                return c;
            }
            c = nextChar();
        }
        while (isWhite(c)) {
            gpos++;
            lastChar = c;
            c = nextChar();
            if (c == -1) {
                if (fetchMore() <= 0) {
                    return c;
                }
                c = nextChar();
            }
        }
        return c;
    }

    protected int bumpDataBody() throws IOException {
        if (state != 0) {
            return -1;
        }

        int c = bumpRaw();
        if (c == '=' && isWhite(lastChar)) {
            // Here starts the CRC24,
            // consume char.
            gpos++;
            fetchAtLeast(4);
            ByteBuffer bb = Base64.getDecoder().decode(ByteBuffer.wrap(buf, gpos, 4));
            // The four base64 characters decode to three bytes, which are joined big-endian; for
            // example 0x12, 0x34 and 0x56 give 0x123456.
            crc24sum = ((bb.get(0) & 0xff) << 16) | ((bb.get(1) & 0xff) << 8) | (bb.get(2) & 0xff);
            if (log.isDebugEnabled()) {
                log.debug(String.format(Locale.ENGLISH, "Read CRC24 checksum [%06X] from PEM stream.", crc24sum));
            }
            gpos += 4;

            // Skip trailing white space.
            c = bumpRaw();
            if (c < 0) {
                throw new EOFException("Unexpected EOF after PEM checksum.");
            }
            /// Now check for trailer.
            fetchAtLeast(trailer.length);
            if (Arrays.compare(trailer, 0, trailer.length, buf, gpos, gpos + trailer.length) != 0) {
                throw new PGPPEMException("Wrong PEM trailer.");
            }
            gpos += trailer.length;
            // Finally ensure nothing afterwards except white space.
            while (epos < buf.length && fetchMore() > 0) {
            }
            // The loop above reads until end of input or a full buffer. Everything after the END
            // line, together with data still buffered, must therefore fit in the 16 KiB buffer; a
            // full buffer counts as too much content.
            if (epos >= buf.length) {
                throw new IOException("Too much content after PEM trailer.");
            }
            // Skip trailing white space.
            if (ignoreWhite() != -1) {
                throw new IOException("Trailing non-whitespace garbage after PEM trailer.");
            }
            // Returning -1 here and on every later call makes the end of the body look like end of
            // stream to the base64 decoder.
            state = 1;
            return -1;
        }
        return c;
    }

    @Override
    public int read() throws IOException {
        checkHeader();

        // bumpDataBody only moves gpos to the next body character; that character is consumed
        // here.
        int ret = bumpDataBody();
        if (log.isTraceEnabled()) {
            log.trace("PGPPEMInputStream.read(): bumpDataBoy()={},gpos,epos={},{},{}", ret, gpos, epos);
        }
        if (ret != -1) {
            lastChar = ret;
            gpos++;
        }
        return ret;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkHeader();

        int ret = bumpDataBody();
        if (log.isTraceEnabled()) {
            log.trace("PGPPEMInputStream.read(b,off,len): bumpDataBoy(),gpos,epos={},{},{}", ret, gpos, epos);
        }
        // Copies a run of non-whitespace bytes that is already buffered, stopping at whitespace,
        // at len or at epos. A call can therefore return fewer bytes than asked, but at least one
        // when len is positive.
        if (ret != -1) {
            int pos = gpos;
            while (pos < epos && pos - gpos < len) {
                int c = buf[pos] & 0xff;
                if (isWhite(c)) {
                    break;
                }
                else {
                    pos++;
                    lastChar = c;
                }
            }
            ret = pos - gpos;
            System.arraycopy(buf, gpos, b, off, ret);
            gpos = pos;
            return ret;
        }
        else {
            return ret;
        }
    }

    /**
     * If the body was not read to its end, one more bumpDataBody call either finishes the trailer
     * and sets state 1, or finds remaining data and warns. In the second case the sum is still -1
     * and the exception below follows.
     */
    public int getCRC24Sum() throws IOException {
        if (state != 1) {
            int c = bumpDataBody();
            if (c >= 0) {
                log.warn("PEM stream not read to end, CRC24 checksum not available.");
            }
        }
        if (crc24sum < 0) {
            throw new IllegalStateException("CRC24 sum not read from stream, because stream not read to end.");
        }
        return crc24sum;
    }
}
