/*
 * Runs gpg as a child process against one temporary home shared by every test. The constructor
 * makes the keys and launches the agent. A shutdown hook stops the agent and deletes the
 * directory. Each run points GNUPGHOME at the directory, sends stderr to a file in it, and turns a
 * non-zero exit into IOException. The export, listing, encryption and vault helpers all go through
 * gpg() and run().
 */
package org.evdevia.login.pgp;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Stream;

import org.evdevia.login.pgp.stream.PGPFileReader;
import org.evdevia.login.pgp.sub.PGPKeyFlags;

/**
 * Test helper: a throw-away GNUPGHOME with three keys that gpg made without passphrase, each with
 * an encryption subkey, and the gpg-agent running on it. Made once for all test classes and
 * removed when the JVM ends.
 */
public final class TestGPG {
	public static final String RSA = "rsa@example.org";
	public static final String ED25519 = "ed25519@example.org";
	public static final String NIST = "nist@example.org";
	/**
	 * The order in which the tests loop over every key.
	 */
	public static final String[] ALL = { RSA, ED25519, NIST };

	/**
	 * What a gpg run wrote to standard output and standard error.
	 */
	public record Output(byte[] out, String err) {
	}

	private static TestGPG instance;

	private final Path home;

	/**
	 * Synchronized so that tests on several threads get one instance; only the first call pays for
	 * key generation.
	 */
	public static synchronized TestGPG get() throws Exception {
		if (instance == null) {
			instance = new TestGPG();
		}
		return instance;
	}

	private TestGPG() throws Exception {
		home = Files.createTempDirectory("gpg");
		// The hook is registered before any key is made, so the directory is deleted even if key
		// generation throws.
		Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
		makeKey("RSA Test <" + RSA + ">", "rsa2048", "rsa2048");
		// A null subkey algorithm skips --quick-add-key; the tests still expect this key's
		// encryption subkey at packet index 3.
		makeKey("Ed25519 Test <" + ED25519 + ">", "future-default", null);
		makeKey("NIST Test <" + NIST + ">", "nistp256", "nistp256");
		// Starting the agent here means agentSocket() and the agent tests find it already running.
		run(null, "gpgconf", "--launch", "gpg-agent");
	}

	private void makeKey(final String uid, final String algo, final String subkeyAlgo) throws Exception {
		gpg(null, "--passphrase", "", "--quick-gen-key", uid, algo, "default", "never");
		if (subkeyAlgo != null) {
			// The subkey is attached to the primary key, whose fingerprint is the first fpr line
			// of the listing.
			gpg(null, "--passphrase", "", "--quick-add-key", list(uid, "fpr").get(0), subkeyAlgo, "encr", "never");
		}
	}

	private void stop() {
		try {
			run(null, "gpgconf", "--kill", "gpg-agent");
			try (Stream<Path> files = Files.walk(home)) {
				// Reverse path order visits children before their parents, so each directory is
				// empty by the time it is deleted.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Output run(final byte[] input, final String... command) throws IOException, InterruptedException {
		// The error file sits inside the home, so stop() deletes it too. Sending stderr to a file
		// means a full stderr pipe cannot block gpg while stdout is being read.
		final Path err = Files.createTempFile(home, "err", ".txt");
		final ProcessBuilder pb = new ProcessBuilder(command).redirectError(err.toFile());
		pb.environment().put("GNUPGHOME", home.toString());
		final Process p = pb.start();
		// Closing stdin even when there is no input gives gpg end of file, so a command that reads
		// stdin does not wait forever.
		try (OutputStream os = p.getOutputStream()) {
			if (input != null) {
				os.write(input);
			}
		}
		// stdout is drained before waitFor, so large output cannot stall the process on a full
		// pipe.
		final byte[] out = p.getInputStream().readAllBytes();
		final String errText = Files.readString(err);
		if (p.waitFor() != 0) {
			throw new IOException("[" + String.join(" ", command) + "] failed: " + errText);
		}
		return new Output(out, errText);
	}

	public Output gpg(final byte[] input, final String... args) throws IOException, InterruptedException {
		// --batch keeps gpg from prompting.
		final List<String> command = new ArrayList<>(List.of("gpg", "--batch"));
		command.addAll(List.of(args));
		return run(input, command.toArray(new String[0]));
	}

	/**
	 * Field 10 of each gpg colon listing line of the given type, such as fpr or grp, primary key
	 * first.
	 */
	public List<String> list(final String uid, final String type) throws Exception {
		final String listing = new String(gpg(null, "--with-colons", "--fingerprint", "--with-subkey-fingerprints", "--with-keygrip", "--list-keys", uid).out(), UTF_8);
		final List<String> ret = new ArrayList<>();
		for (final String line : listing.split("\n")) {
			final String[] fields = line.split(":");
			// Colon lines are split on ":" and index 9 is kept; for example, "fpr:::::::::ABCD:"
			// gives "ABCD".
			if (fields[0].equals(type)) {
				ret.add(fields[9]);
			}
		}
		return ret;
	}

	public byte[] export(final String uid, final boolean armor) throws Exception {
		return armor ? gpg(null, "--armor", "--export", uid).out() : gpg(null, "--export", uid).out();
	}

	public List<PGPPacket> readKeys(final String uid) throws Exception {
		// A null vault is enough for key blocks.
		return PGPFileReader.readPEM(new ByteArrayInputStream(export(uid, true)), PGPFileReader.PGP_PUBLIC_KEY_BLOCK, null);
	}

	/**
	 * A vault holding the key's identity and its encryption subkey, as PGPFileReader needs it to
	 * parse session keys encrypted to that subkey.
	 */
	public PGPKeyVault vault(final String uid) throws Exception {
		final List<PGPPacket> packets = readKeys(uid);
		// The expiry is Instant.MAX and the preferences are null; only the flags set here and on
		// the subkey matter for finding the encryption key.
		final PGPIdentity identity = new PGPIdentity(uid, (PGPPublicKey) packets.get(0), Instant.MAX, EnumSet.of(PGPKeyFlags.signature), null, null, null, null);
		final PGPKeyVault vault = new PGPKeyVault();
		vault.addIdentity(identity);
		vault.addSubkey(identity.addSubkey((PGPPublicSubkey) packets.get(3), EnumSet.of(PGPKeyFlags.encryptCommunication)));
		return vault;
	}

	public byte[] encrypt(final String uid, final String text) throws Exception {
		// --trust-model always lets gpg encrypt to the freshly made key, which nobody has
		// certified.
		return gpg(text.getBytes(UTF_8), "--armor", "-e", "-r", uid, "--cipher-algo", "AES256", "--trust-model", "always").out();
	}

	public Path agentSocket() throws Exception {
		// gpgconf ends the path with a newline, which trim removes.
		return Path.of(new String(run(null, "gpgconf", "--list-dirs", "agent-socket").out(), UTF_8).trim());
	}
}
