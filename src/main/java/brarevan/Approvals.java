/*
 * Stores approval rules and requests in SQLite and moves each request from pending to approved or
 * refused, then to used, or to expired. Rules sit on tree nodes and cover everything beneath them,
 * which rulesFor resolves by walking parent links. list, find, request, decide and use first run
 * expire, so a request past its ExpiresAt is never returned as pending nor accepted by decide or
 * use. decide and use are each a single conditional UPDATE whose WHERE clause holds the
 * precondition, and they report whether exactly one row changed.
 */
package brarevan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Approval gates. A rule has a sentence ("production needs approval") stored
 * on a tree node; a command it covers gets a request that another user
 * decides. Two invariants make an approval mean something: the decider must
 * differ from the requester, enforced by SQL, and every approved request is
 * single-use — the SQL in `use` consumes it atomically at run time.
 */
public final class Approvals {

    /** Minutes a request waits before it lapses. */
    public static final int MINUTES = 10;
    /**
     * Fixed-width UTC text; expire compares ExpiresAt as text, which orders correctly only when
     * the value it is compared with uses the same layout.
     */
    private static final DateTimeFormatter DATETIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Connection c;
    /**
     * Used only to attach a path to returned rows and to walk parent links.
     */
    private final TreeNodes tree;

    public Approvals(Connection c) {
        this.c = c;
        this.tree = new TreeNodes(c);
    }

    /** @param coverage JSON object describing what the rule covers. */
    public long addRule(long nodeId, String sentence, JSONObject coverage, long orgUserId) throws Exception {
        // The coverage object is stored as its JSON text and parsed back into an object by
        // rules().
        try (PreparedStatement insert = c.prepareStatement(
                "INSERT INTO tbApprovalRules"
                        + " (NodeID, Sentence, Coverage, OrgUserID, CreatedAt) VALUES (?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            insert.setLong(1, nodeId);
            insert.setString(2, sentence);
            insert.setString(3, coverage.toString());
            insert.setLong(4, orgUserId);
            insert.setString(5, ThinTime.nowUtc());
            insert.executeUpdate();
            try (ResultSet keys = insert.getGeneratedKeys()) {
                // One row was inserted, so the first generated key is the new rule id.
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    /**
     * Returns true only when exactly one rule row was deleted; the request update below runs
     * either way.
     */
    public boolean deleteRule(long ruleId) throws Exception {
        boolean removed;
        try (PreparedStatement remove = c.prepareStatement(
                "DELETE FROM tbApprovalRules WHERE ApprovalRuleID=?")) {
            remove.setLong(1, ruleId);
            removed = remove.executeUpdate() == 1;
        }
        // Open pending and approved requests of the rule lapse, so an approval granted under a
        // removed rule can no longer be consumed by use; used, refused and expired rows stay as
        // they are.
        try (PreparedStatement lapse = c.prepareStatement(
                "UPDATE tbApprovalRequests SET Status='expired' "
                        + "WHERE ApprovalRuleID=? AND Status IN ('pending','approved')")) {
            lapse.setLong(1, ruleId);
            lapse.executeUpdate();
        }
        return removed;
    }

    public List<JSONObject> rules() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM tbApprovalRules"
                     + " ORDER BY ApprovalRuleID")) {
            while (rs.next()) {
                out.add(new JSONObject()
                        .put("ruleId", rs.getLong("ApprovalRuleID"))
                        .put("nodeId", rs.getLong("NodeID"))
                        .put("sentence", rs.getString("Sentence"))
                        .put("coverage", new JSONObject(rs.getString("Coverage")))
                        .put("orgUserId", rs.getLong("OrgUserID")));
            }
        }
        // Paths are filled in after the statement and its result set are closed.
        for (JSONObject rule : out) rule.put("path", tree.pathOf(rule.getLong("nodeId")));
        return out;
    }

    /**
     * Rules inherit down the tree: a rule on Production covers "Prod Web 1".
     * Walk from the server's own node upward and collect every rule met.
     */
    public List<JSONObject> rulesFor(long nodeId) throws Exception {
        // Every rule is loaded once and then filtered in memory at each level of the walk.
        List<JSONObject> all = rules();
        List<JSONObject> governing = new ArrayList<>();
        long walk = nodeId;
        // The walk stops at a node id of zero or less, and the guard caps it at 64 levels so a
        // cycle in the parent links cannot loop forever. Rules come out nearest node first: for
        // Prod Web 1 under Production, rules on Prod Web 1 precede those on Production.
        for (int guard = 0; walk > 0 && guard < Access.MAX_DEPTH; guard++) {
            for (JSONObject rule : all) {
                if (rule.getLong("nodeId") == walk) governing.add(rule);
            }
            walk = tree.parentOf(walk);
        }
        return governing;
    }

    /** Create a pending request; it waits MINUTES for a decision. */
    public long request(long ruleId, long nodeId, long requesterId,
                        String command, String reason) throws Exception {
        expire(); // lapse stale requests before a new one arrives
        // The row starts as pending with ExpiresAt MINUTES ahead; a request created at 12:00:00
        // UTC lapses at 12:10:00.
        try (PreparedStatement insert = c.prepareStatement(
                "INSERT INTO tbApprovalRequests"
                        + " (ApprovalRuleID, NodeID, OrgUserID, Command, Reason,"
                        + " Status, CreatedAt, ExpiresAt) VALUES (?,?,?,?,?,'pending',?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            insert.setLong(1, ruleId);
            insert.setLong(2, nodeId);
            insert.setLong(3, requesterId);
            insert.setString(4, command);
            insert.setString(5, reason);
            insert.setString(6, ThinTime.nowUtc());
            insert.setString(7, later());
            insert.executeUpdate();
            try (ResultSet keys = insert.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    /** One request by id — used by the relay to match a token to what was asked. */
    public JSONObject find(long requestId) throws Exception {
        // Only the 200 newest requests that list returns are searched, so an older id yields null;
        // since list runs expire first, a lapsed request comes back with status expired.
        for (JSONObject request : list()) {
            if (request.getLong("requestId") == requestId) return request;
        }
        return null;
    }

    public List<JSONObject> list() throws Exception {
        expire();
        List<JSONObject> out = new ArrayList<>();
        // Newest first, capped at 200 rows.
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM tbApprovalRequests"
                     + " ORDER BY ApprovalRequestID DESC LIMIT 200")) {
            while (rs.next()) {
                out.add(new JSONObject()
                        .put("requestId", rs.getLong("ApprovalRequestID"))
                        .put("ruleId", rs.getLong("ApprovalRuleID"))
                        .put("nodeId", rs.getLong("NodeID"))
                        .put("orgUserId", rs.getLong("OrgUserID"))
                        .put("command", rs.getString("Command"))
                        .put("reason", rs.getString("Reason"))
                        .put("status", rs.getString("Status"))
                        .put("createdAt", rs.getString("CreatedAt"))
                        .put("expiresAt", rs.getString("ExpiresAt"))
                        .put("decidedBy", rs.getLong("DecidedByOrgUserID")));
            }
        }
        for (JSONObject request : out) request.put("path", tree.pathOf(request.getLong("nodeId")));
        return out;
    }

    /**
     * Decide a pending request. Returns false on self-approval, a decision
     * already made, a missing request, or an expired one.
     */
    public boolean decide(long requestId, long orgUserId, boolean approve) throws Exception {
        // Running expire first means a request whose ExpiresAt has passed is no longer pending, so
        // the UPDATE below matches nothing.
        expire();
        // Every condition sits in one UPDATE, so two deciders racing on the same request cannot
        // both succeed: the first changes Status and the second matches zero rows.
        try (PreparedStatement decide = c.prepareStatement(
                "UPDATE tbApprovalRequests SET Status=?, DecidedByOrgUserID=?,"
                        + " DecidedAt=?, ExpiresAt=? "
                        + "WHERE ApprovalRequestID=? AND Status='pending' AND OrgUserID<>?")) {
            decide.setString(1, approve ? "approved" : "refused");
            decide.setLong(2, orgUserId);
            decide.setString(3, ThinTime.nowUtc());
            // Deciding restarts the clock, so an approval stays usable for MINUTES after the
            // decision rather than after the request.
            decide.setString(4, later());
            decide.setLong(5, requestId);
            decide.setLong(6, orgUserId); // the requester may never decide their own request
            return decide.executeUpdate() == 1;
        }
    }

    /**
     * Consume an approved request — single-use, matched to requester, server
     * and exact command. Concurrent or repeated spending cannot both win.
     */
    public boolean use(long requestId, long orgUserId, long nodeId, String command) throws Exception {
        // Expiring first means an approval whose ExpiresAt has passed can no longer be spent.
        expire();
        // Status moves from approved to used in the same statement that checks it, so a repeated
        // or concurrent call for the same id changes zero rows and returns false; the command must
        // equal the stored text exactly.
        try (PreparedStatement consume = c.prepareStatement(
                "UPDATE tbApprovalRequests SET Status='used' "
                        + "WHERE ApprovalRequestID=? AND Status='approved' AND OrgUserID=?"
                        + " AND NodeID=? AND Command=?")) {
            consume.setLong(1, requestId);
            consume.setLong(2, orgUserId);
            consume.setLong(3, nodeId);
            consume.setString(4, command);
            return consume.executeUpdate() == 1;
        }
    }

    /**
     * Lapses pending and approved rows whose ExpiresAt is at or before now; used, refused and
     * expired rows are never touched.
     */
    private void expire() throws Exception {
        try (PreparedStatement expire = c.prepareStatement(
                "UPDATE tbApprovalRequests SET Status='expired' "
                        + "WHERE Status IN ('pending','approved') AND ExpiresAt<=?")) {
            expire.setString(1, ThinTime.nowUtc());
            expire.executeUpdate();
        }
    }

    private static String later() {
        // Now plus MINUTES times 60, i.e. 600 seconds, in UTC: 23:55:00 gives 00:05:00 of the next
        // day.
        return ZonedDateTime.ofInstant(Instant.now().plusSeconds(MINUTES * 60L),
                ZoneOffset.UTC).format(DATETIME);
    }
}
