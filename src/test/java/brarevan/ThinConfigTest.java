/*
 * Tests that ThinConfig rejects a missing or non-positive organization id and resolves relative
 * paths against the settings file's folder.
 */
package brarevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThinConfigTest {
    @TempDir
    Path dir;

    ThinConfig load(String json) throws Exception {
        Path file = dir.resolve("thin-server.json");
        Files.writeString(file, json);
        return ThinConfig.load(file);
    }

    @Test
    void organizationIdMustBeSetAndPositive() {
        assertThrows(Exception.class, () -> load("{}"));
        assertThrows(IllegalStateException.class, () -> load("{\"organizationId\":0}"));
    }

    @Test
    void relativePathsResolveAgainstTheSettingsFolder() throws Exception {
        Path absolute = dir.resolveSibling("elsewhere").toAbsolutePath();
        // Backslashes are doubled so a Windows path stays valid JSON; the public key file defaults
        // to keys/ beside the settings, an absolute path is kept as given, and trailing slashes
        // are trimmed from cloudUrl.
        ThinConfig config = load("{\"organizationId\":3,\"dataDir\":\"store\",\"vaultKeyFile\":\""
                + absolute.toString().replace("\\", "\\\\") + "\",\"cloudUrl\":\"http://127.0.0.1:1//\"}");
        assertEquals(dir.toAbsolutePath().resolve("store/team.db"), config.getDatabaseFile());
        assertEquals(dir.toAbsolutePath().resolve("keys/team-verify.pub.pem"), config.getPublicKeyFile());
        assertEquals(absolute, config.getVaultKeyFile());
        assertEquals("http://127.0.0.1:1", config.getCloudUrl());
    }
}
