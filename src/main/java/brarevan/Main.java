/*
 * Starts the thin team server in one of two modes chosen by the first argument, after loading
 * settings from the JSON file named by the second. Setup creates the data directory and then, in
 * turn, the passphrase-protected vault key, a self-signed PKCS#12 keystore made with keytool, and
 * the downloaded cloud verification key. It skips each one whose file already exists, so it can be
 * run again. Run refuses to start unless the cloud key and vault key exist, then opens the
 * database, vault and token verifier and hands them to the API, which starts the HTTPS server. It
 * then prints the address with the certificate fingerprint and blocks the main thread until
 * shutdown.
 */
package brarevan;

import com.sun.net.httpserver.HttpsServer;

import java.io.Console;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

/**
 * Entry point:
 *
 *   team-server.jar setup   — create the vault key and the HTTPS certificate when missing, and fetch
 *                             the cloud's token-verification public key, showing its fingerprint.
 *   team-server.jar run     — start serving. Nothing is created; the files from setup must exist.
 *
 * The settings come from one JSON file (thin-server.json). The admin passphrase is read from the
 * console with echo off.
 */
public final class Main
{
	/**
	 * Not meant to be instantiated; every member is static.
	 */
	private Main()
	{
	}

	public static void main (String[] args) throws Exception
	{
		// Exactly two arguments are required and the first must be setup or run; anything else
		// exits with status 2 before the settings file is read.
		if (args.length != 2 || (!"setup".equals(args[0]) && !"run".equals(args[0])))
		{
			System.err.println("Usage: team-server.jar setup|run <thin-server.json>");
			System.exit(2);
		}
		// Settings are loaded before the mode is chosen, so a bad settings file fails both modes
		// in the same way.
		ThinConfig config = ThinConfig.load(Paths.get(args[1]));
		if ("setup".equals(args[0]))
			setup(config);
		else
			run(config);
	}

	// ===== setup =====

	static void setup(ThinConfig config) throws Exception
	{
		// The data directory is created on every setup, even when all the key files already exist.
		Files.createDirectories(config.getDataDir());

		if (Files.exists(config.getVaultKeyFile()))
		{
			System.out.println("Vault key already exists: " + config.getVaultKeyFile());
		}
		else
		{
			Console console = System.console();
			// System.console() is null when input or output is redirected, so setup stops rather
			// than read the passphrase from a stream that may show it.
			if (console == null)
				throw new IllegalStateException(
					"Run setup in a terminal so the passphrase can be typed without being shown.");
			char[] passphrase = console.readPassword("New admin passphrase (12 characters or more): ");
			char[] again = console.readPassword("Type it again: ");
			// A mismatch aborts before any key file is written.
			if (!Arrays.equals(passphrase, again))
				throw new IllegalStateException("The two passphrases do not match.");
			// The key file's directory may lie outside the data directory, so it is created
			// separately.
			Files.createDirectories(config.getVaultKeyFile().toAbsolutePath().getParent());
			Vault.createKeyFile(config.getVaultKeyFile(), passphrase);
			// Both passphrase copies are overwritten with zero characters once the key file
			// exists, so the plain text does not stay in these arrays.
			Arrays.fill(passphrase, '\0');
			Arrays.fill(again, '\0');
			System.out.println("Vault key created: " + config.getVaultKeyFile());
		}

		if (Files.exists(config.getTlsKeystore()))
		{
			System.out.println("HTTPS keystore already exists: " + config.getTlsKeystore());
		}
		else
		{
			// The same password is needed later by run to read the keystore, so a blank one stops
			// setup here; the vault key created above is kept.
			if (config.getTlsPassword().isBlank())
				throw new IllegalStateException(
					"Set tlsPassword in the settings file (or DEVGURU_TLS_PASSWORD) before setup.");
			createSelfSignedKeystore(config.getTlsKeystore(), config.getTlsPassword());
			System.out.println("HTTPS certificate created (self-signed): " + config.getTlsKeystore());
			System.out.println("For a public address, replace it with your own certificate in PKCS#12 form.");
		}

		// fetchPublicKey reports its own failures instead of throwing, so setup still reaches the
		// closing message when the download fails.
		if (Files.exists(config.getPublicKeyFile()))
			System.out.println("Cloud public key already present: " + config.getPublicKeyFile());
		else
			fetchPublicKey(config);

		System.out.println("Then start the server with start.bat (Windows) or start.sh (Linux and macOS).");
	}

	// ===== run =====

	static void run (ThinConfig config) throws Exception
	{
		// Both files must already exist; run never creates them and only tells the operator what
		// is missing.
		if (!Files.exists(config.getPublicKeyFile()))
			throw new IllegalStateException("Cloud public key is missing: " + config.getPublicKeyFile());
		if (!Files.exists(config.getVaultKeyFile()))
			throw new IllegalStateException("Vault key is missing. Run setup first.");

		// The database, vault and verifier are all passed to Api; the shutdown hook below later
		// closes the same database.
		Db database = Db.open(config.getDatabaseFile());
		Vault vault = Vault.open(config.getVaultKeyFile());
		TokenVerifier verifier =
			new TokenVerifier(TokenVerifier.readPublicKey(config.getPublicKeyFile()), config.getOrganizationId());
		Api api = new Api(config, database, vault, verifier);
		HttpsServer server = api.start();

		// With an empty name and id 7 this gives "organization 7"; with name "Ops" it gives "Ops
		// (organization 7)".
		String organization = config.getOrganizationName().isEmpty()
			? "organization " + config.getOrganizationId()
			: config.getOrganizationName() + " (organization " + config.getOrganizationId() + ")";
		System.out.println("Thin team server for " + organization + " listening on https://0.0.0.0:"
			+ config.getPort());
		System.out.println("Give your team members this address, with this machine's name or IP address in it:");
		// The text after '#' is the SHA-256 of the certificate read back from the keystore; the
		// operator replaces the placeholder host with the real one.
		System.out.println("https://YOUR-SERVER:" + config.getPort() + "#" + certificateFingerprint(config));

		// On JVM shutdown the server is stopped first, waiting at most one second for open
		// exchanges, and then the database is closed; close errors are ignored because the process
		// is ending anyway.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.stop(1);
			try
			{
				database.close();
			}
			catch (Exception ignored)
			{
			}
		}));

		// Keep the main thread alive; the HTTP server runs on its own threads.
		Thread.currentThread().join();
	}

	// ===== helpers =====

	/** Download the cloud's verification key and show its fingerprint. */
	static void fetchPublicKey (ThinConfig config) throws Exception
	{
		// getCloudUrl has already stripped trailing slashes, so the path is joined without a
		// double slash.
		String url = config.getCloudUrl() + "/team-public-key.pem";
		try
		{
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).GET().build();
			HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
			// The body must both arrive with status 200 and contain a PEM public-key marker;
			// otherwise the status is thrown and the catch below reports it.
			if (response.statusCode() != 200 || !response.body().contains("BEGIN PUBLIC KEY"))
				throw new IllegalStateException("HTTP " + response.statusCode());
			Files.createDirectories(config.getPublicKeyFile().toAbsolutePath().getParent());
			// PEM text is plain ASCII, so it is written as US-ASCII.
			Files.writeString(config.getPublicKeyFile(), response.body(), StandardCharsets.US_ASCII);
			System.out.println("Cloud public key saved to " + config.getPublicKeyFile());
			System.out.println("Fingerprint (SHA-256): " + fingerprint(response.body()));
			System.out.println("Check it matches the fingerprint shown in the DevGuru desktop app.");
		}
		catch (Exception e)
		{
			// Every failure here, including a timeout or a malformed URL, becomes a message, and
			// the operator must copy the key file in by hand.
			System.out.println("Could not download the cloud public key (" + e.getMessage() + ").");
			System.out.println("Copy team-verify.pub.pem from the DevGuru cloud server to "
				+ config.getPublicKeyFile());
		}
	}

	/** SHA-256 fingerprint in lowercase hex of PEM or bare base64 content. */
	static String fingerprint (String pem) throws Exception
	{
		// Lines are split on any line break, blank and "-----" armour lines are dropped, and the
		// rest is joined, so a bare base64 string passes through unchanged.
		StringBuilder base64 = new StringBuilder();
		for (String line : pem.split("\\R"))
		{
			String trimmed = line.trim();
			if (!trimmed.isEmpty() && !trimmed.startsWith("-----"))
				base64.append(trimmed);
		}
		// Decoding uses the standard base64 alphabet; an invalid character throws
		// IllegalArgumentException.
		byte[] der = Base64.getDecoder().decode(base64.toString());
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(der);
		StringBuilder hex = new StringBuilder();
		// Formatter gives a negative byte its unsigned value, so -1 prints as "ff"; the 32 digest
		// bytes become 64 hex characters.
		for (byte value : digest)
			hex.append(String.format("%02x", value));
		return hex.toString();
	}

	/** Fingerprint of this server's own HTTPS certificate. */
	static String certificateFingerprint (ThinConfig config) throws Exception
	{
		// PKCS12 matches the store type that createSelfSignedKeystore passes to keytool.
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream input = Files.newInputStream(config.getTlsKeystore()))
		{
			store.load(input, config.getTlsPassword().toCharArray());
		}
		// The first alias holding a private key supplies the certificate, and certificate-only
		// entries are skipped. Its DER bytes are base64-encoded only so that fingerprint can
		// decode them again.
		for (String alias : Collections.list(store.aliases()))
		{
			if (store.isKeyEntry(alias))
			{
				return fingerprint(Base64.getEncoder().encodeToString(store.getCertificate(alias).getEncoded()));
			}
		}
		throw new IllegalStateException("The HTTPS keystore has no certificate: " + config.getTlsKeystore());
	}

	/** Self-signed certificate via the JDK's keytool. */
	static void createSelfSignedKeystore (Path keystore, String password) throws Exception
	{
		Files.createDirectories(keystore.toAbsolutePath().getParent());
		// keytool is taken from the running Java installation's bin directory rather than from
		// PATH.
		Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
		int exit = new ProcessBuilder(
				keytool.toString(),
				"-genkeypair",
				"-alias", "brarevan",
				"-keyalg", "RSA",
				"-keysize", "2048",
				"-validity", "3650",
				"-storetype", "PKCS12",
				"-keystore", keystore.toAbsolutePath().toString(),
				"-storepass", password,
				"-keypass", password,
				"-dname", "CN=thin-team-server",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1")
			.inheritIO().start().waitFor();
		// Only keytool's exit status tells success from failure here.
		if (exit != 0)
			throw new IllegalStateException("keytool could not create the HTTPS certificate.");
	}
}
