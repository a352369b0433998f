/*
 * Turns an OpenPGP byte stream into a list of parsed packets, either raw binary or wrapped in
 * ASCII armor. readBinary loops over packet headers, hands each body to a packet object through a
 * size-bounded stream and skips bodies whose type the factory does not know. readPEM puts a
 * base64-decoding, CRC24-computing stream over the armor parser, runs readBinary on it, then
 * compares the computed checksum with the one read from the armor. readPEMOrBinary peeks at one
 * byte to choose between the two, and each Path overload only opens the file and closes it
 * afterwards.
 */
package org.evdevia.login.pgp.stream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.evdevia.login.pgp.PGPKeyRegistry;
import org.evdevia.login.pgp.PGPPacket;
import org.evdevia.login.pgp.PGPPacketFactory;
import org.evdevia.login.pgp.PGPPacketHeader;
import org.evdevia.login.pgp.helper.CRC24InputStream;
import org.evdevia.login.pgp.helper.HexHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to read PGP files (pgp packet lists) in PEM or binary format.
 */
public abstract class PGPFileReader {
    private static final Logger log = LoggerFactory.getLogger(PGPFileReader.class);

    public static final String PGP_PUBLIC_KEY_BLOCK = "PGP PUBLIC KEY BLOCK";
    public static final String PGP_MESSAGE = "PGP MESSAGE";

    /**
     * The loop stops when PGPPacketHeader.read returns null. Each packet stream is closed before
     * the next header is read, and that close throws EOFException if a sized body was not fully
     * consumed, so packet.read must read exactly its body.
     */
    public static List<PGPPacket> readBinary(InputStream is, PGPKeyRegistry registry) throws IOException {
        List<PGPPacket> ret = new ArrayList<>();
        PGPPacketHeader header;

        while ((header = PGPPacketHeader.read(is)) != null) {
            PGPPacket packet = PGPPacketFactory.newPacket(header.getType());
            // Recording of up to 256 bytes is on whenever debug is on, but the hex dump below is
            // only written at trace level.
            try (PGPPacketInputStream pis = new PGPPacketInputStream(is, header, log.isDebugEnabled() ? 256 : -1)) {
                if (packet != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Reading packet {}", header);
                    }
                    packet.read(pis, registry);
                    if (log.isDebugEnabled()) {
                        log.debug("Successfully read packet {}", packet);
                    }
                    ret.add(packet);
                }
                else {
                    log.warn("Skipping unknown packet {}.", header);
                    // Skip the remaining bytes
                    long nn = 0;
                    // A negative size marks a body of unknown length, so it is skipped until the
                    // inner stream ends. For a 1000-byte body with recording on, the first skip
                    // fills the 256-byte record and the next skips the other 744; the loop ends
                    // when skip returns 0.
                    for (long nskipped = 0; (nn = pis.skip(header.getSize() < 0 ? Long.MAX_VALUE : header.getSize() - nskipped)) > 0; nskipped += nn)
                        ;
                }
                if (log.isTraceEnabled()) {
                    byte[] recorded = pis.getRecorded();
                    String s = HexHelper.formatHexBlock(recorded);
                    if (recorded.length < pis.getConsumed()) {
                        log.trace("partial packet dump{}\n... (total {} bytes)", s, pis.getConsumed());
                    }
                    else {
                        log.trace("full packet dump{}", s);
                    }
                }
            }
        }
        return ret;
    }

    public static List<PGPPacket> readBinary(Path file, PGPKeyRegistry registry) throws IOException {
        try (InputStream is = Files.newInputStream(file, StandardOpenOption.READ)) {
            return readBinary(is, registry);
        }
    }

    public static List<PGPPacket> readPEM(InputStream is, String pemType, PGPKeyRegistry registry) throws IOException {
        try (PGPPEMInputStream pis = new PGPPEMInputStream(is, pemType); CRC24InputStream bis = pis.openBase64Decoded()) {
            List<PGPPacket> ret = readBinary(bis, registry);
            // This runs only after readBinary has drained the decoded stream. If body data still
            // remains before the checksum line, getCRC24Sum throws IllegalStateException.
            int crc24expected = pis.getCRC24Sum();
            int crc24 = bis.getCRC24();
            if (log.isDebugEnabled()) {
                log.debug(String.format(Locale.ENGLISH, "Checking calculated CRC24 checksum [%06X].", crc24));
            }
            if (crc24expected != crc24) {
                throw new PGPPEMException(String.format(Locale.ENGLISH, "Invalid CRC24 checksum (expected %06X, calculated [%06X]).", crc24expected, crc24));
            }
            return ret;
        }
    }

    public static List<PGPPacket> readPEM(Path file, String pemType, PGPKeyRegistry registry) throws IOException {
        try (InputStream is = Files.newInputStream(file, StandardOpenOption.READ)) {
            return readPEM(is, pemType, registry);
        }
    }

    public static List<PGPPacket> readPEMOrBinary(InputStream is, String pemType, PGPKeyRegistry registry) throws IOException {
        // Determine whether PEM or binary based on character range of first character.
        is.mark(1);
        int probe = is.read();
        is.reset();
        // OpenPGP packet tags always have the top bit set, so a byte above 0x7f means binary data,
        // while armor starts with '-'. An empty stream gives -1 and takes the PEM path, where the
        // header check ends in EOFException.
        if (probe > 0x7f) {
            return readBinary(is, registry);
        }
        else {
            return readPEM(is, pemType, registry);
        }
    }

    public static List<PGPPacket> readPEMOrBinary(Path file, String pemType, PGPKeyRegistry registry) throws IOException {
        // BufferedInputStream supplies the mark/reset that readPEMOrBinary needs for its one-byte
        // peek.
        try (InputStream fis = Files.newInputStream(file, StandardOpenOption.READ); InputStream is = new BufferedInputStream(fis)) {
            return readPEMOrBinary(is, pemType, registry);
        }
    }
}
