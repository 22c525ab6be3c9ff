/*
 * Turns a passphrase into a 256-bit AES key with PBKDF2-HMAC-SHA256, writes that key once to a
 * versioned ASCII key file, and later loads it to encrypt and decrypt strings with AES-GCM.
 * createKeyFile must run before open. open reads only the version header and the key line, so the
 * passphrase is needed only at creation. Each encrypt call draws a fresh random nonce from the
 * shared SecureRandom and puts it in front of the ciphertext, and decrypt splits that same layout
 * apart again.
 */
package brarevan;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts secret-vault contents with AES-256-GCM. The vault key lives in a
 * separate key file derived from a passphrase with PBKDF2-HMAC-SHA256.
 */
public final class Vault {
    private static final String VERSION = "BRAREVAN-VAULT-KEY v1";
    /**
     * Written to the key file next to the salt, but open never reads the iterations or salt lines
     * back; it uses the stored key line directly.
     */
    private static final int ITERATIONS = 210000;
    /**
     * The nonce fills the first 12 bytes of every encrypt output, and decrypt reads back exactly
     * this many bytes.
     */
    private static final int NONCE_BYTES = 12;
    /**
     * GCM appends a 16-byte tag, so the output is 12 + UTF-8 length + 16 bytes; for "hi" that is
     * 12 + 2 + 16 = 30 bytes.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] key;

    /**
     * Cloned so that later changes to the caller's array cannot alter the key this instance holds.
     */
    private Vault(byte[] key) { this.key = key.clone(); }

    /** Creates a new key file derived from {@code passphrase}. */
    public static void createKeyFile(Path keyFile, char[] passphrase) throws Exception {
        // Refuses to overwrite, because a new random salt would yield a different key and earlier
        // ciphertext could no longer be decrypted.
        if (Files.exists(keyFile)) {
            throw new IllegalStateException("The vault key file already exists: " + keyFile);
        }
        // The minimum is counted in chars, not bytes.
        if (passphrase == null || passphrase.length < 12) {
            throw new IllegalArgumentException("Use a passphrase of at least 12 characters.");
        }
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        byte[] derived = derive(passphrase, salt, ITERATIONS);
        String content = VERSION + "\n"
                + "salt=" + Base64.getEncoder().encodeToString(salt) + "\n"
                + "iterations=" + ITERATIONS + "\n"
                + "key=" + Base64.getEncoder().encodeToString(derived) + "\n";
        // toAbsolutePath keeps getParent from returning null when keyFile is a bare file name.
        Files.createDirectories(keyFile.toAbsolutePath().getParent());
        Files.writeString(keyFile, content, StandardCharsets.US_ASCII);
        // On file systems without POSIX attributes, the file keeps its default permissions.
        try {
            Files.setPosixFilePermissions(keyFile,
                    PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException ignore) {
            // Non-POSIX file system.
        }
    }

    /** Opens an existing key file. The passphrase is not needed at runtime. */
    public static Vault open(Path keyFile) throws Exception {
        // \R splits on any line break, so a key file saved with CRLF endings still parses.
        String[] lines = Files.readString(keyFile, StandardCharsets.US_ASCII).split("\\R");
        // Four lines are expected: header, salt, iterations and key, in that order.
        if (lines.length < 4 || !VERSION.equals(lines[0].trim())) {
            throw new IllegalStateException("Vault key file is not in the expected format: " + keyFile);
        }
        String keyLine = null;
        // If several lines start with "key=", the last one wins.
        for (String line : lines) if (line.startsWith("key=")) keyLine = line.substring(4).trim();
        if (keyLine == null) {
            throw new IllegalStateException("Vault key file has no key line: " + keyFile);
        }
        byte[] key = Base64.getDecoder().decode(keyLine);
        // 32 bytes selects AES-256; 256 derived bits from derive give exactly this length.
        if (key.length != 32) throw new IllegalStateException("Vault key must be 32 bytes.");
        return new Vault(key);
    }

    /** Returns nonce-prefixed ciphertext. */
    public byte[] encrypt(String plaintext) throws Exception {
        byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BITS, nonce));
        // doFinal returns the ciphertext with the authentication tag appended.
        byte[] ct = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[NONCE_BYTES + ct.length];
        System.arraycopy(nonce, 0, out, 0, NONCE_BYTES);
        System.arraycopy(ct, 0, out, NONCE_BYTES, ct.length);
        return out;
    }

    /**
     * Expects the layout that encrypt produces. Input shorter than 12 bytes throws from arraycopy.
     * A wrong key or altered bytes make doFinal throw on the tag check instead of returning text.
     */
    public String decrypt(byte[] data) throws Exception {
        byte[] nonce = new byte[NONCE_BYTES];
        System.arraycopy(data, 0, nonce, 0, NONCE_BYTES);
        byte[] ct = new byte[data.length - NONCE_BYTES];
        System.arraycopy(data, NONCE_BYTES, ct, 0, ct.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BITS, nonce));
        return new String(cipher.doFinal(ct), StandardCharsets.UTF_8);
    }

    static byte[] derive(char[] passphrase, byte[] salt, int iterations) throws Exception {
        // 256 is the output length in bits, which gives the 32-byte key that open requires.
        PBEKeySpec spec = new PBEKeySpec(passphrase, salt, iterations, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).getEncoded();
    }
}
