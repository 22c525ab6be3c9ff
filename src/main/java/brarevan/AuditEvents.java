/*
 * Writes and reads rows of tbAuditEvents, which this class only inserts into and reads, each
 * stamped with UTC time. record is the single writer; the readers count one user's commands today,
 * list the newest rows, and build a sorted, deduplicated list of places where a user read secrets,
 * turning node ids into paths through TreeNodes.
 */
package brarevan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/** Local log of user activity. */
public final class AuditEvents {
    private final Connection c;

    public AuditEvents(Connection c) {
        this.c = c;
    }

    /** Record one user activity; a node id of zero or less is stored as null. */
    public void record(long orgUserId, long nodeId, String action, String detail) throws Exception {
        try (PreparedStatement statement = c.prepareStatement("INSERT INTO tbAuditEvents"
                + " (OrgUserID, NodeID, Action, Detail, CreatedAt) VALUES (?,?,?,?,?)")) {
            statement.setLong(1, orgUserId);
            // No node is stored as SQL NULL rather than 0; reading such a row back with getLong
            // gives 0 again.
            if (nodeId > 0) statement.setLong(2, nodeId);
            else statement.setNull(2, java.sql.Types.INTEGER);
            statement.setString(3, action);
            // A null detail becomes an empty string, so this method never writes a null Detail.
            statement.setString(4, detail == null ? "" : detail);
            statement.setString(5, ThinTime.nowUtc());
            statement.executeUpdate();
        }
    }

    /** Count the current UTC day's commands for this user. */
    public int commandsToday(long orgUserId) throws Exception {
        try (PreparedStatement statement = c.prepareStatement("SELECT COUNT(*) FROM tbAuditEvents"
                + " WHERE OrgUserID=? AND Action='command' AND CreatedAt LIKE ?")) {
            statement.setLong(1, orgUserId);
            // Prefix match on the CreatedAt text: today's UTC date followed by % matches every
            // timestamp of that day, so the count restarts at UTC midnight rather than local
            // midnight.
            statement.setString(2, ThinTime.todayUtc() + "%");
            try (ResultSet rows = statement.executeQuery()) {
                // COUNT(*) always returns exactly one row, so the result of next() needs no check.
                rows.next();
                return rows.getInt(1);
            }
        }
    }

    public List<JSONObject> latest(int limit) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        try (PreparedStatement statement = c.prepareStatement("SELECT * FROM tbAuditEvents"
                + " ORDER BY AuditEventID DESC LIMIT ?")) {
            // A limit of zero or less becomes 1, so at least the newest row is requested.
            statement.setInt(1, Math.max(1, limit));
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    out.add(new JSONObject().put("auditEventId", rows.getLong("AuditEventID"))
                            .put("orgUserId", rows.getLong("OrgUserID"))
                            .put("nodeId", rows.getLong("NodeID"))
                            .put("action", rows.getString("Action"))
                            .put("detail", rows.getString("Detail"))
                            .put("createdAt", rows.getString("CreatedAt")));
                }
            }
        }
        return out;
    }

    /** Which servers have secret-read events for the given user, sorted. */
    public List<String> secretsReadBy(long orgUserId, TreeNodes nodes) throws Exception {
        // TreeSet drops duplicates and keeps the text sorted, so two rows that yield the same
        // string appear once.
        Set<String> out = new TreeSet<>();
        try (PreparedStatement statement = c.prepareStatement("SELECT DISTINCT NodeID, Detail FROM"
                + " tbAuditEvents WHERE OrgUserID=? AND Action='secret_read'")) {
            statement.setLong(1, orgUserId);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    String place = nodes.pathOf(rows.getLong("NodeID"));
                    // A null NodeID reads as 0 here, and any node whose path is empty is shown as
                    // Deleted server.
                    if (place.isEmpty()) place = "Deleted server";
                    String detail = rows.getString("Detail");
                    // A detail of exactly "secret" adds the place alone; any other detail follows
                    // a colon, so place "A" with detail "db" gives "A: db".
                    out.add("secret".equals(detail) ? place : place + ": " + detail);
                }
            }
        }
        return new ArrayList<>(out);
    }
}
