package org.evdevia.login.pgp.gpg;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketAddress;
import java.net.UnixDomainSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.evdevia.login.pgp.PGPKeyHash;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.enc.PGPCryptor;
import org.evdevia.login.pgp.enc.PGPEncryptedSessionKeyData;
import org.evdevia.login.pgp.helper.HexHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Use an existing GPG agent to decrypt PGP session keys. This is defined in Assuan protocol<p>
 * 
 *
 */
public class GPGAgentClient implements Closeable {
	private static final Logger log = LoggerFactory.getLogger(GPGAgentClient.class);

	/**
	 * @see #quoteBinary(byte[])
	 */
	private static final byte[] PERCENT_REPL = new byte[] { '%', '2', '5' }, NEWL_REPL = new byte[] { '%', '0', 'A' },
			CR_REPL = new byte[] { '%', '0', 'D' };

	/**
	 * Write binary data quoted as defined by Assuan. All the data is prefixed with the length
	 * information in decimal including a trailing colon.
	 * 
	 * @param bytes
	 *            The binary data
	 */
	protected final void quoteBinary(byte[] bytes) throws IOException {
		// The length prefix counts the unquoted bytes, e.g. 3 bytes "a%b" are written as
		// "3:a%25b".
		String lenTag = bytes.length + ":";
		obuf.put(lenTag.getBytes(UTF_8));
		int lastIdx = 0;
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			byte[] repl = null;
			if (b == '%')
				repl = PERCENT_REPL;
			else if (b == '\n')
				repl = NEWL_REPL;
			else if (b == '\r')
				repl = CR_REPL;
			// Unescaped runs are copied in bulk; only percent, LF and CR become three-byte
			// escapes.
			if (repl != null) {
				if (lastIdx < i)
					obuf.put(bytes, lastIdx, i - lastIdx);
				obuf.put(repl);
				lastIdx = i + 1;
			}
		}
		if (lastIdx < bytes.length)
			obuf.put(bytes, lastIdx, bytes.length - lastIdx);
	}

	protected final void quoteString(String s) throws IOException {
		quoteBinary(s.getBytes(UTF_8));
	}

	protected final void putChars(String chars) {
		for (int i = 0; i < chars.length(); i++)
			obuf.put((byte) chars.charAt(i));
	}

	/**
	 * Writes the current command in the {@link #obuf} out to the socket channel.
	 * 
	 * @throws IOException
	 *             If the channel write somehow fails (Confused GPG agent whose socket closed?).
	 */
	protected void writeCommand() throws IOException {
		// Switches obuf from filling to draining; the debug dump reads from it, so the position is
		// reset to 0 before the real write.
		obuf.flip();
		if (log.isDebugEnabled()) {
			if (obuf.limit() > 256) {
				byte[] tmp = new byte[256];
				obuf.get(tmp);
				log.debug("partial dump{}", HexHelper.formatHexBlock(tmp));
			} else {
				byte[] tmp = new byte[obuf.limit()];
				obuf.get(tmp);
				log.debug("full dump{}", HexHelper.formatHexBlock(tmp));
			}
			obuf.position(0);
		}
		// The channel is non-blocking, so one write may send only part of the buffer.
		while (obuf.hasRemaining()) {
			int n = sockChannel.write(obuf);
			if (log.isDebugEnabled())
				log.debug("Wrote {}/{} bytes", n, obuf.limit());
		}
	}

	/**
	 * This is currently a little bit limited for simplicity. Only allows to parse Assuan commands.
	 * 
	 * @param line
	 *            The line to parse the command from.
	 * @return The command string if valid
	 */
	protected static final String getCommand(ByteBuffer line) {
		int i;
		for (i = 0; i < line.limit(); i++)
			if (line.get(i) == ' ')
				break;
		byte[] tmp = new byte[i];
		// Leaves the position after the separating space, or at the end when there is no trailer,
		// so getTrailer returns what follows the command.
		line.position(i == line.limit() ? i : i + 1);
		// Absolute bulk get, so copying the command does not move the position set above.
		line.get(0, tmp);
		return new String(tmp, UTF_8);
	}

	/**
	 * This is currently a little bit limited for simplicity. Only allows to parse Assuan commands.
	 * 
	 * @param line
	 *            The line to get the trailer from
	 * @return The trailer after the command.
	 */
	protected static final String getTrailer(ByteBuffer line) {
		byte[] tmp = new byte[line.limit() - line.position()];
		line.get(line.position(), tmp);
		return new String(tmp, UTF_8);
	}

	/*****************************
	 * Protocol helpers
	 * 
	 ***************************/

	/**
	 * Reads the answer lines and returns them as unquoted buffers. The answer may be streamed from
	 * gpg agent before we receive a final 'OK', 'ERR' or 'INQUIRE'.
	 * 
	 * @return A list of answer lines from gpg agent
	 * @throws IOException
	 *             If the channel cannot be read, no valid answer is received or timeout
	 *             occured/
	 */
	protected final List<ByteBuffer> readAnswer() throws IOException {
		List<ByteBuffer> ret = new ArrayList<>();

		ibuf.clear();
		int i, lineStart = 0;
		// Scans the whole answer in one pass over ibuf, reading more only when i reaches the
		// filled part; an answer longer than 2048 bytes ends in BufferOverflowException.
		for (i = 0; i < ibuf.capacity(); i++) {
			if (i >= ibuf.position()) {
				if (log.isDebugEnabled())
					log.debug("Reading from position [{}], last line start is [{}]...", ibuf.position(), lineStart);
				// A select that returns no ready key within the timeout is reported as EOF, so a
				// silent agent cannot block forever.
				if (selector.select(timeoutMillis) == 0)
					throw new EOFException("gpg-agent did not send data within [" + timeoutMillis + "ms].");
				if (log.isDebugEnabled())
					log.debug("After select.");
				// Selected keys must be cleared, or the next select would count the same key as
				// ready and not wait.
				selector.selectedKeys().clear();

				int n = sockChannel.read(ibuf);
				if (log.isDebugEnabled())
					log.debug("After read: n={}", n);
			}

			// Treats a newline as the end of one Assuan line; the bytes before it are copied and
			// unquoted into a separate buffer.
			if (ibuf.get(i) == '\n') {
				ByteBuffer line = ByteBuffer.allocate(i - lineStart);

				if (log.isDebugEnabled())
					log.debug("Found LF: lineStart={}, i={}", lineStart, i);

				// Copy and unquote the line
				for (int j = lineStart; j < i; j++) {
					byte b = ibuf.get(j);
					if (b == '%') {
						// A percent sign is followed by exactly two hex digits, e.g. "%0A" gives
						// 0x0A; the line buffer is smaller than the raw span because each escape
						// shrinks three bytes to one.
						int ch1 = ibuf.get(++j), ch2 = ibuf.get(++j);
						int code = (HexFormat.fromHexDigit(ch1) << 4) | HexFormat.fromHexDigit(ch2);
						if (log.isDebugEnabled())
							log.debug("Unquote at [{}]", j);
						line.put((byte) code);
					} else
						line.put(b);
				}
				// Get the command from line and reset the position to the beginning
				line.limit(line.position());
				String cmd = getCommand(line);
				line.position(0);
				ret.add(line);

				if (log.isDebugEnabled())
					log.debug("Found line: len={}, cmd={}", line.limit(), cmd);

				// An answer ends with its first OK, ERR or INQUIRE line, and the client sends
				// nothing until then, so any further bytes are a protocol error.
				if ("OK".equals(cmd) || "ERR".equals(cmd) || "INQUIRE".equals(cmd)) {
					// No further data may follow the final line of an answer.
					if (i + 1 != ibuf.position())
						throw new IllegalStateException("Extra characters in GPG agent socket after [" + cmd
								+ "] command line.");

					// Return the collected answer.
					return ret;
				}
				lineStart = i + 1;
			}
		}
		throw new BufferOverflowException();
	}

	protected final void parseStart(ByteBuffer line) {
		// Reads relative to the current position, which getCommand has placed after the "D ".
		byte b = line.get();
		if (b != '(')
			throw new NumberFormatException("Assuan data structure does not start with opening bracket.");
	}

	/**
	 * Returns null at a closing bracket, which marks the end of the list; otherwise reads a
	 * decimal length, a colon and that many raw bytes.
	 */
	protected final byte[] parseBinary(ByteBuffer line) {
		int len = 0;
		byte b = line.get();
		if (b == ')')
			return null;
		if (b >= '0' && b <= '9') {
			do {
				// No bound on the number of digits, so a long length overflows int.
				len = (len * 10) + (b - '0');
				b = line.get();
			} while (b >= '0' && b <= '9');
			if (b != ':')
				throw new NumberFormatException("No colon after Assuan length specification.");
			byte[] ret = new byte[len];
			line.get(ret);
			return ret;
		}
		throw new NumberFormatException("Non-digit in Assuan length specification.");
	}

	protected final String parseString(ByteBuffer line) {
		byte[] bytes = parseBinary(line);
		if (bytes == null)
			return null;
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private int timeoutMillis;
	private final SocketAddress sockAddr;
	private ByteBuffer obuf, ibuf;
	private SocketChannel sockChannel;
	private Selector selector;

	public GPGAgentClient(UnixDomainSocketAddress sockAddr) {
		this.sockAddr = sockAddr;
		this.timeoutMillis = 10000;
	}

	public GPGAgentClient(String sockPath) throws IOException {
		this(UnixDomainSocketAddress.of(sockPath));
	}

	public GPGAgentClient(Path sockPath) throws IOException {
		this(UnixDomainSocketAddress.of(sockPath));
	}

	public boolean isConnected() {
		return sockChannel != null;
	}

	public void connect() throws IOException {
		if (isConnected()) {
			if (log.isDebugEnabled())
				log.debug("GPGAgentClient already connected.");
			return;
		}

		boolean success = false;
		try {
			// Create and configure the socket channel for non-blocking mode.
			sockChannel = SocketChannel.open(sockAddr);
			log.info("Successfully connected to [{}]", sockAddr);
			// Non-blocking mode is required to register with the selector, which provides the read
			// timeout.
			sockChannel.configureBlocking(false);
			selector = Selector.open();
			sockChannel.register(selector, SelectionKey.OP_READ);

			// A command, including the ciphertext, must fit in 1024 bytes, or put throws
			// BufferOverflowException.
			obuf = ByteBuffer.allocate(1024);
			ibuf = ByteBuffer.allocate(2048);

			// Read initial response
			List<ByteBuffer> lines = readAnswer();
			for (ByteBuffer line : lines) {
				final String cmd = getCommand(line);
				if ("S".equals(cmd))
					log.info("Received [S {}] upon startup.", getTrailer(line));
				else if ("ERR".equals(cmd))
					throw new IllegalStateException("Received [ERR " + getTrailer(line) + "] upon startup.");
				else if (!"OK".equals(cmd))
					throw new IllegalStateException("Received invalid answer [" + cmd + "] upon startup.");
			}

			success = true;
		} finally {
			// Any failure during connect releases the channel and selector, so isConnected stays
			// false.
			if (!success)
				close();
		}
	}

	public byte[] decryptAESKey(PGPPublicKey pubKey, PGPEncryptedSessionKeyData encrypted) throws Exception {
		if (sockChannel == null)
			throw new IllegalStateException("GPGAgentClient not connected.");

		// Calculate key grip and extract information from encrypted data
		final PGPKeyHash keyGrip = GPGKeyGrip.calculateKeyGrip(pubKey);
		final byte[] wrapped = encrypted.getWrapped(pubKey);
		final byte[] ecdhPoint;
		// Only RSA and ECDH are supported; RSA needs no EC point.
		if (encrypted.getFormat() == PGPPublicKeyType.RSA)
			ecdhPoint = null;
		else if (encrypted.getFormat() == PGPPublicKeyType.ECDH)
			ecdhPoint = encrypted.encodeECPoint(pubKey);
		else
			throw new IllegalArgumentException("Unsupported encryption format [" + encrypted.getFormat() + "].");

		// Send SETKEY command
		obuf.clear();
		putChars("SETKEY ");
		putChars(keyGrip.getHex());
		putChars("\n");
		log.info("Writing [SETKEY {}].", keyGrip.getHex());
		writeCommand();

		// Read SETKEY answer
		List<ByteBuffer> lines = readAnswer();
		for (ByteBuffer line : lines) {
			final String cmd = getCommand(line);
			if ("S".equals(cmd))
				log.info("Received [S {}] upon SETKEY.", getTrailer(line));
			else if ("ERR".equals(cmd))
				throw new IllegalStateException("Received [ERR " + getTrailer(line) + "] upon SETKEY.");
			else if (!"OK".equals(cmd))
				throw new IllegalStateException("Received invalid answer [" + cmd + "] upon SETKEY.");
		}

		// Send PKDECRYPT command.
		obuf.clear();
		putChars("PKDECRYPT\n");
		log.info("Writing [PKDECRYPT].");
		writeCommand();

		// Read PKDECRYPT intermediate SErver Inquire answer.
		lines = readAnswer();
		for (ByteBuffer line : lines) {
			final String cmd = getCommand(line);
			if ("S".equals(cmd)) {
				log.info("Received [S {}] upon PKDECRYPT.", getTrailer(line));
			} else if ("ERR".equals(cmd))
				throw new IllegalStateException("Received [ERR " + getTrailer(line) + "] upon PKDECRYPT.");
			else if ("INQUIRE".equals(cmd)) {
				final String what = getTrailer(line);
				if (!"CIPHERTEXT".equals(what))
					throw new IllegalStateException("Received invalid INQUIRE answer [" + what + "] upon PKDECRYPT.");
			} else
				throw new IllegalStateException("Received invalid answer [" + cmd + "] upon PKDECRYPT.");
		}

		// Upon INQUIRE the agent expects the ciphertext as a data line terminated by END.
		obuf.clear();
		putChars("D (");
		quoteString("enc-val");
		putChars("(");
		if (ecdhPoint == null) {
			// RSA
			quoteString("flags");
			quoteString("pkcs1");
			putChars(")(");

			quoteString("rsa");
			putChars("(");
			quoteString("a");
			quoteBinary(wrapped);
		} else {
			// ECDH
			quoteString("ecdh");
			putChars("(");
			quoteString("s");
			// The length is stored in a single prefix byte, so the wrapped key must stay small.
			if (wrapped.length > 72)
				throw new IllegalStateException("Only up to 72 bytes of wrapped AES data supported.");
			// Prefixes the wrapped key with its length byte, e.g. 40 bytes become 41 bytes
			// starting with 40.
			byte[] tmp = new byte[wrapped.length + 1];
			tmp[0] = (byte) wrapped.length;
			System.arraycopy(wrapped, 0, tmp, 1, wrapped.length);
			quoteBinary(tmp);
			putChars(")(");
			quoteString("e");
			quoteBinary(ecdhPoint);
		}
		// Closes the three open lists and ends the data with END, which answers the INQUIRE.
		putChars(")))\nEND\n");

		log.info("Sending [{}] bytes of encrypted data upon INQUIRE.", wrapped.length);
		writeCommand();

		// Read PKDECRYPT final answer.
		lines = readAnswer();
		byte[] ret = null;
		for (ByteBuffer line : lines) {
			final String cmd = getCommand(line);
			if ("S".equals(cmd)) {
				log.info("Received [S {}] upon PKDECRYPT answer.", getTrailer(line));
			} else if ("ERR".equals(cmd))
				throw new IllegalStateException("Received [ERR " + getTrailer(line) + "] upon PKDECRYPT answer.");
			else if ("D".equals(cmd)) {
				// Exactly one D line is accepted; a second one is rejected.
				if (ret != null)
					throw new IllegalStateException("Received duplicate data upon PKDECRYPT answer.");

				// Parse the data: a "value" tag followed by the binary result.
				parseStart(line);
				String tag = parseString(line);
				if (!"value".equals(tag))
					throw new IllegalStateException(
							"Received invalid data tag [" + tag + "] upon PKDECRYPT answer.");
				byte[] data = parseBinary(line);
				if (parseString(line) != null)
					throw new IllegalStateException("Received garbage after data upon PKDECRYPT answer.");

				if (ecdhPoint == null)
					ret = PGPCryptor.unpadAES256Key(data);
				else if (data.length >= 33 && (data[0] == 0x40 || data[0] == 0x04)) {
					// The 0x40 form holds the secret itself; of the uncompressed point 0x04 || X || Y
					// of a NIST curve the secret is X.
					final int end = data[0] == 0x04 ? 1 + pubKey.getCurve().getPrimeBytes() : data.length;
					byte[] sharedSecret = Arrays.copyOfRange(data, 1, end);
					ret = PGPCryptor.decryptAES256KeyECDH(encrypted, pubKey, sharedSecret);
				} else
					throw new IllegalStateException("PKDECRYPT did not return a valid shared ECDH secret");
			} else if ("OK".equals(cmd))
				;
			else
				throw new IllegalStateException("Received invalid answer [" + cmd + "] upon PKDECRYPT answer.");
		}

		if (ret == null)
			throw new IllegalStateException("Received no data upon PKDECRYPT answer.");

		log.info("Successfully decrypted [{}] bytes of data.", ret.length);
		return ret;
	}

	public int getTimeoutMillis() {
		return timeoutMillis;
	}

	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public SocketAddress getSockAddr() {
		return sockAddr;
	}

	@Override
	public void close() {
		if (sockChannel != null) {
			try {
				sockChannel.close();
			} catch (IOException e) {
				log.warn("Error closing GPG client socket channel", e);
			}
			sockChannel = null;
			if (selector != null) {
				try {
					selector.close();
				} catch (IOException e) {
					log.warn("Error closing GPG client selector", e);
				}
			}
			selector = null;
			// Dropping the buffers means every command method needs a new connect first.
			obuf = ibuf = null;
		}
	}
}
