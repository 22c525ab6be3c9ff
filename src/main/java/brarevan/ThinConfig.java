/*
 * Holds the server settings, read once by load and afterwards only through getters over final
 * fields. Relative paths in the file are resolved against the settings file's own directory. A
 * non-blank environment variable takes precedence over the file's TLS password. The database file
 * location is derived from the data directory.
 */
package brarevan;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * What the thin server needs to start: the organization it serves, where the cloud is, and where
 * its files live. It comes from one JSON file; the HTTPS certificate password may instead come
 * from the DEVGURU_TLS_PASSWORD environment variable.
 */
public final class ThinConfig
{
	private final int organizationId;
	private final String organizationName;
	private final int port;
	private final String cloudUrl;
	private final String serverKey;
	private final Path dataDir;
	private final Path publicKeyFile;
	private final Path vaultKeyFile;
	private final Path tlsKeystore;
	private final String tlsPassword;

	private ThinConfig(
		int organizationId,
		String organizationName,
		int port,
		String cloudUrl,
		String serverKey,
		Path dataDir,
		Path publicKeyFile,
		Path vaultKeyFile,
		Path tlsKeystore,
		String tlsPassword)
	{
		this.organizationId = organizationId;
		this.organizationName = organizationName;
		this.port = port;
		this.cloudUrl = cloudUrl;
		this.serverKey = serverKey;
		this.dataDir = dataDir;
		this.publicKeyFile = publicKeyFile;
		this.vaultKeyFile = vaultKeyFile;
		this.tlsKeystore = tlsKeystore;
		this.tlsPassword = tlsPassword;
	}

	/** Every relative path is read relative to the settings file itself. */
	public static ThinConfig load (Path file) throws Exception
	{
		JSONObject json = new JSONObject(Files.readString(file));
		// Relative values resolve against this directory while absolute ones stay as given:
		// dataDir "data" beside /srv/thin-server.json becomes /srv/data.
		Path base = file.toAbsolutePath().getParent();
		// getInt throws when the key is missing or is not a number, and any value below 1 is
		// rejected as well.
		int organizationId = json.getInt("organizationId");
		if (organizationId < 1)
			throw new IllegalStateException("organizationId must be set in " + file);
		// A non-blank environment value wins; otherwise the file's tlsPassword is used, or an
		// empty string, which setup refuses.
		String tlsPassword = System.getenv("DEVGURU_TLS_PASSWORD");
		if (tlsPassword == null || tlsPassword.isBlank())
			tlsPassword = json.optString("tlsPassword", "");
		return new ThinConfig(
			organizationId,
			json.optString("organizationName", "").trim(),
			json.optInt("port", 8443),
			json.optString("cloudUrl", "https://teamcloud.example"),
			json.optString("serverKey", ""),
			base.resolve(json.optString("dataDir", "data")),
			base.resolve(json.optString("publicKeyFile", "keys/team-verify.pub.pem")),
			base.resolve(json.optString("vaultKeyFile", "keys/vault.key")),
			base.resolve(json.optString("tlsKeystore", "keys/server.p12")),
			tlsPassword);
	}

	public int getOrganizationId ()
	{
		return organizationId;
	}

	public String getOrganizationName ()
	{
		return organizationName;
	}

	public int getPort ()
	{
		return port;
	}

	public String getCloudUrl ()
	{
		// Trailing slashes are removed on each call, so a value ending in "//" loses both and
		// callers can append "/path" without doubling them.
		return cloudUrl.replaceAll("/+$", "");
	}

	public String getServerKey ()
	{
		return serverKey;
	}

	public Path getDataDir ()
	{
		return dataDir;
	}

	public Path getDatabaseFile ()
	{
		// The database always sits in the data directory under this fixed name; the settings file
		// cannot change it.
		return dataDir.resolve("team.db");
	}

	public Path getPublicKeyFile ()
	{
		return publicKeyFile;
	}

	public Path getVaultKeyFile ()
	{
		return vaultKeyFile;
	}

	public Path getTlsKeystore ()
	{
		return tlsKeystore;
	}

	public String getTlsPassword ()
	{
		return tlsPassword;
	}
}
