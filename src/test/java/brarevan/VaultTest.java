/*
 * Tests that a Vault key file protects secrets and is created only once, with a passphrase of at
 * least twelve characters.
 */
package brarevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VaultTest {
    @TempDir
    Path dir;

    @Test
    void secretReadsBackOnlyWithItsOwnKey() throws Exception {
        Vault.createKeyFile(dir.resolve("a.key"), "first passphrase".toCharArray());
        // A second key file made from the same passphrase still cannot decrypt, so a key is not
        // derived from the passphrase alone.
        Vault.createKeyFile(dir.resolve("b.key"), "first passphrase".toCharArray());
        Vault vault = Vault.open(dir.resolve("a.key"));
        byte[] cipher = vault.encrypt("s3cret é");
        assertEquals("s3cret é", vault.decrypt(cipher));
        assertThrows(Exception.class, () -> Vault.open(dir.resolve("b.key")).decrypt(cipher));
    }

    @Test
    void keyFileNeedsTwelveCharactersAndIsNeverOverwritten() throws Exception {
        // Eleven characters are rejected and twelve accepted; creating over an existing file
        // throws.
        assertThrows(IllegalArgumentException.class,
                () -> Vault.createKeyFile(dir.resolve("short.key"), "eleven char".toCharArray()));
        Vault.createKeyFile(dir.resolve("v.key"), "twelve chars".toCharArray());
        assertThrows(IllegalStateException.class,
                () -> Vault.createKeyFile(dir.resolve("v.key"), "twelve chars".toCharArray()));
    }
}
