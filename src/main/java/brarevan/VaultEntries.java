/*
 * Keeps secrets attached to nodes in the tbVaultEntries table, encrypting each secret through the
 * shared Vault on insert and decrypting it only in read. listLabels and describe select metadata
 * columns only, so they never touch the Cipher column or the key. Every method uses the one
 * injected Connection with bound parameters. Rows are addressed by the generated VaultEntryID that
 * create returns.
 */
package brarevan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Stores and retrieves encrypted secrets attached to nodes. */
public final class VaultEntries {
    private final Connection connection;
    private final Vault vault;

    public VaultEntries(Connection connection, Vault vault) {
        this.connection = connection;
        this.vault = vault;
    }

    public long create(long nodeId, String label, String username, String secret) throws Exception {
        // Encryption runs before the statement is prepared, so an encryption failure inserts
        // nothing.
        byte[] cipher = vault.encrypt(secret);
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO tbVaultEntries (NodeID, Label, Username, Cipher, CreatedAt, UpdatedAt) VALUES (?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setLong(1, nodeId);
            ps.setString(2, label);
            // A null username is stored as an empty string; label gets no such default.
            ps.setString(3, username == null ? "" : username);
            ps.setBytes(4, cipher);
            // CreatedAt and UpdatedAt are both set when the row is inserted.
            ps.setString(5, ThinTime.nowUtc());
            ps.setString(6, ThinTime.nowUtc());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Reads the first column of the first generated-key row as the new entry's id.
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    /** Lists entries for a node without revealing their secrets. */
    public List<JSONObject> listLabels(long nodeId) throws Exception {
        List<JSONObject> entries = new ArrayList<>();
        // Rows come back ordered by VaultEntryID.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT VaultEntryID, Label, Username, UpdatedAt FROM tbVaultEntries "
                        + "WHERE NodeID=? ORDER BY VaultEntryID")) {
            ps.setLong(1, nodeId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each row becomes a JSON object with entryId, label, username and updatedAt.
                    // A node with no entries yields an empty list.
                    entries.add(new JSONObject()
                            .put("entryId", rs.getLong("VaultEntryID"))
                            .put("label", rs.getString("Label"))
                            .put("username", rs.getString("Username"))
                            .put("updatedAt", rs.getString("UpdatedAt")));
                }
            }
        }
        return entries;
    }

    /** Decrypts and returns a single secret. */
    public JSONObject read(long entryId) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT NodeID, Label, Username, Cipher FROM tbVaultEntries WHERE VaultEntryID=?")) {
            ps.setLong(1, entryId);
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown id returns null rather than throwing, so callers must check for it.
                if (!rs.next()) return null;
                // The secret is decrypted while the object is built, so a failed tag check throws
                // and no partial object is returned.
                return new JSONObject()
                        .put("entryId", entryId)
                        .put("nodeId", rs.getLong("NodeID"))
                        .put("label", rs.getString("Label"))
                        .put("username", rs.getString("Username"))
                        .put("secret", vault.decrypt(rs.getBytes("Cipher")));
            }
        }
    }

    /** Identifies the node a vault entry belongs to. */
    public JSONObject describe(long entryId) throws Exception {
        // Lets callers find the owning node and label without decrypting anything.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT NodeID, Label FROM tbVaultEntries WHERE VaultEntryID=?")) {
            ps.setLong(1, entryId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new JSONObject()
                        .put("nodeId", rs.getLong("NodeID"))
                        .put("label", rs.getString("Label"));
            }
        }
    }

    public boolean delete(long entryId) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM tbVaultEntries WHERE VaultEntryID=?")) {
            ps.setLong(1, entryId);
            // True only when exactly one row was removed; an id that does not exist gives false.
            return ps.executeUpdate() == 1;
        }
    }
}
