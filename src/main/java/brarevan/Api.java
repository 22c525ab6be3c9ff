/*
 * Serves a JSON API over HTTPS. The Router reads each request and answers the health check without
 * a token. Every other request has its bearer token verified and is then passed to route while
 * holding a shared lock, so routes run one at a time. route builds an Access from the claims and
 * dispatches on method plus path. Exceptions thrown along the way become 403, 400, 409 or 500
 * replies. start opens the port and then starts the approval relay.
 */
package brarevan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The team HTTPS server.
 *
 * Every request except the health check carries a signed token, and every
 * route checks the role and grants inside it before acting.
 */
public final class Api {

    /**
     * Reported by both the health check and the status route.
     */
    private static final String VERSION = "1.0.0";

    private final ThinConfig config;
    private final Db db;
    private final Vault vault;
    private final TokenVerifier verifier;
    private final CloudClient cloud;
    // Requests are handled one at a time; they all share the database.
    private final Object lock = new Object();
    /**
     * Receives the same lock object that guards route, together with the database, the verifier
     * and the cloud client.
     */
    private final ApprovalRelay relay;

    public Api(ThinConfig config, Db db, Vault vault, TokenVerifier verifier) {
        this.config = config;
        this.db = db;
        this.vault = vault;
        this.verifier = verifier;
        // Built once here, so route and the relay use the same client.
        this.cloud = new CloudClient(config);
        this.relay = new ApprovalRelay(cloud, verifier, db, lock);
    }

    /** Starts the server and the approval relay, and returns the server. */
    public HttpsServer start() throws Exception {
        SSLContext ssl = sslContext(config.getTlsKeystore(), config.getTlsPassword());
        HttpsServer server = HttpsServer.create(new InetSocketAddress(config.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new Router());
        // Four threads accept exchanges, but only body reading, token checks and health replies
        // overlap, because route itself runs under the lock.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        // The relay starts only after the server is already listening.
        relay.start();
        return server;
    }

    /**
     * The same password opens the PKCS12 file and unlocks its keys. Passing null trust managers
     * leaves the platform defaults in place.
     */
    static SSLContext sslContext(Path keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private final class Router implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String method = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                // The body is read in full before routing, even for GET, so every route receives
                // it as a string.
                String rawBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

                // The health check is matched before token verification, so it answers without any
                // Authorization header.
                if ("GET".equals(method) && "/v1/health".equals(path)) {
                    send(exchange, 200, new JSONObject()
                            .put("status", "ok")
                            .put("version", VERSION)
                            .put("organizationId", config.getOrganizationId())
                            .put("time", ThinTime.nowUtc()));
                    return;
                }

                TokenVerifier.Claims claims;
                try {
                    // Only an IllegalArgumentException from verify becomes 401 here. Any other
                    // exception from verify falls through to the outer handler and becomes 500.
                    claims = verifier.verify(bearer(exchange));
                } catch (IllegalArgumentException e) {
                    send(exchange, 401, error(e.getMessage()));
                    return;
                }

                // The reply is also written while the lock is held, so the next request waits
                // until this one has been sent.
                synchronized (lock) {
                    Reply reply = route(method, path, query, rawBody, claims);
                    send(exchange, reply.status, reply.body);
                }
            } catch (Forbidden f) {
                send(exchange, 403, error(f.getMessage()));
            } catch (IllegalArgumentException e) {
                send(exchange, 400, error(e.getMessage()));
            } catch (IllegalStateException e) {
                send(exchange, 409, error(e.getMessage()));
            } catch (Exception e) {
                System.err.println("request failed: " + e);
                send(exchange, 500, error("Unexpected server error."));
            }
        }
    }

    /**
     * Thrown by requireAdmin. Unlike forbidden(), which returns a Reply, it unwinds out of route
     * and the Router turns it into 403.
     */
    private static final class Forbidden extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Forbidden() { super("Only an organization admin can do this."); }
    }

    private static final class Reply {
        final int status;
        final JSONObject body;
        Reply(int status, JSONObject body) { this.status = status; this.body = body; }
    }

    private static Reply forbidden() { return new Reply(403, error("You do not have access to this.")); }
    private static Reply notFound(String what) { return new Reply(404, error(what)); }

    private Reply route(String method, String path, Map<String, String> query, String body,
            TokenVerifier.Claims claims) throws Exception {
        // Each request builds new helpers over db.connection(); nothing is kept between requests.
        Access access = new Access(claims);
        TreeNodes tree = new TreeNodes(db.connection());
        VaultEntries entries = new VaultEntries(db.connection(), vault);
        AuditEvents audit = new AuditEvents(db.connection());

        // Matches the exact method and path joined by one space. Query strings are already split
        // off, and any other combination falls to the 404 default.
        switch (method + " " + path) {

            case "GET /v1/status": {
                requireAdmin(access);
                return new Reply(200, new JSONObject()
                        .put("version", VERSION)
                        .put("organizationId", config.getOrganizationId())
                        .put("time", ThinTime.nowUtc())
                        .put("nodes", tree.listAll().size()));
            }

            case "GET /v1/tree": {
                JSONArray nodes = new JSONArray();
                // Each node is checked with canView separately, so a node appears only if it, or
                // one of its ancestors, is granted.
                for (JSONObject n : tree.listAll()) {
                    if (access.canView(tree, n.getLong("nodeId"))) nodes.put(n);
                }
                return new Reply(200, new JSONObject().put("nodes", nodes));
            }

            case "POST /v1/tree/node": {
                requireAdmin(access);
                JSONObject in = json(body);
                // An absent or 0 parentNodeId creates a top-level node. A positive id must already
                // exist, or the reply is 404.
                long parentId = in.optLong("parentNodeId", 0);
                if (parentId > 0 && !tree.exists(parentId)) return notFound("Parent group does not exist.");
                String kind = in.optString("kind", "server");
                if (!("group".equals(kind) || "server".equals(kind) || "database".equals(kind)))
                    throw new IllegalArgumentException("kind must be group, server or database.");
                // The name is trimmed and must be 1 to 128 characters. The payload is null when it
                // is absent or not a JSON object.
                long id = tree.create(parentId, requireText(in, "name", 128), kind, in.optJSONObject("payload"));
                return new Reply(200, new JSONObject().put("nodeId", id));
            }

            case "POST /v1/tree/update": {
                requireAdmin(access);
                JSONObject in = json(body);
                long id = requireId(in, "nodeId");
                if (!tree.exists(id)) return notFound("Node does not exist.");
                tree.update(id, requireText(in, "name", 128), in.optJSONObject("payload"));
                return new Reply(200, new JSONObject().put("ok", true));
            }

            case "POST /v1/tree/move": {
                requireAdmin(access);
                JSONObject in = json(body);
                long id = requireId(in, "nodeId");
                // The old path is taken before the move, so the audit detail reads "old path ->
                // new path".
                String oldPath = tree.pathOf(id);
                tree.move(id, in.optLong("parentNodeId", 0));
                audit.record(claims.getOrgUserId(), id, "move", oldPath + " -> " + tree.pathOf(id));
                return new Reply(200, new JSONObject().put("ok", true));
            }

            case "POST /v1/tree/delete": {
                requireAdmin(access);
                JSONObject in = json(body);
                return new Reply(200, new JSONObject().put("deleted", tree.delete(requireId(in, "nodeId"))));
            }

            case "GET /v1/vault": {
                // A missing nodeId becomes an empty string, which parseLong rejects with 400. The
                // route lists only labels, never secret values.
                long nodeId = parseLong(query.getOrDefault("nodeId", ""), "nodeId");
                if (!access.canView(tree, nodeId)) return forbidden();
                JSONArray list = new JSONArray();
                for (JSONObject label : entries.listLabels(nodeId)) list.put(label);
                return new Reply(200, new JSONObject().put("entries", list));
            }

            case "POST /v1/vault/entry": {
                requireAdmin(access);
                JSONObject in = json(body);
                long nodeId = requireId(in, "nodeId");
                if (!tree.exists(nodeId)) return notFound("Node does not exist.");
                // The username is optional and defaults to empty. The secret must be 1 to 8192
                // characters after trimming.
                long entryId = entries.create(nodeId, requireText(in, "label", 128),
                        in.optString("username", ""), requireText(in, "secret", 8192));
                return new Reply(200, new JSONObject().put("entryId", entryId));
            }

            case "POST /v1/vault/entry/delete": {
                requireAdmin(access);
                JSONObject in = json(body);
                return new Reply(200, new JSONObject().put("deleted", entries.delete(requireId(in, "entryId"))));
            }

            case "POST /v1/vault/secret": {
                // A secret leaves the vault only for someone who may run on
                // that node, and every read is audited.
                JSONObject in = json(body);
                long entryId = requireId(in, "entryId");
                // The owning node comes from the stored entry, so the run check applies to the
                // node the secret belongs to, not to one the caller names.
                JSONObject meta = entries.describe(entryId);
                if (meta == null) return notFound("Entry does not exist.");
                if (!access.canRun(tree, meta.getLong("nodeId"))) return forbidden();
                JSONObject secret = entries.read(entryId);
                // The event is recorded only after read returns, so a read that throws leaves no
                // secret_read event.
                audit.record(claims.getOrgUserId(), meta.getLong("nodeId"), "secret_read",
                        meta.getString("label"));
                return new Reply(200, secret);
            }

            case "POST /v1/audit": {
                // Records an action on a node; actions without a node are
                // admin-only.
                JSONObject in = json(body);
                long node = in.optLong("nodeId", 0);
                if (node > 0 && !tree.exists(node)) return notFound("Node does not exist.");
                if (node > 0 && !access.canRun(tree, node)) return forbidden();
                if (node <= 0 && !access.isAdmin()) return forbidden();
                String action = requireText(in, "action", 32);
                String detail = in.optString("detail", "");
                // Only the action "command" is counted against the limit. With a limit of 5 and 5
                // commands already counted today, the reply is 429 and nothing is recorded. A
                // limit of 0 or less means no limit.
                if ("command".equals(action)) {
                    int limit = access.dailyLimit();
                    if (limit > 0 && audit.commandsToday(claims.getOrgUserId()) >= limit) {
                        return new Reply(429, new JSONObject().put("error",
                                "Daily command limit reached (" + limit + ")."));
                    }
                    // Only a count goes to the cloud, never the command itself.
                    cloud.reportCommandsAsync(claims.getOrgUserId(), "run", 1);
                }
                // The action may be up to 32 characters. The detail is cut to its first 500
                // characters.
                audit.record(claims.getOrgUserId(), node, action, detail.length() > 500
                        ? detail.substring(0, 500) : detail);
                return new Reply(200, new JSONObject().put("ok", true));
            }

            case "GET /v1/audit": {
                requireAdmin(access);
                long limit = parseLong(query.getOrDefault("limit", "50"), "limit");
                JSONArray list = new JSONArray();
                // The limit is clamped to 1 through 500 before the int cast: "0" gives 1, and
                // "9999" gives 500.
                for (JSONObject e : audit.latest((int) Math.min(500, Math.max(1, limit)))) list.put(e);
                return new Reply(200, new JSONObject().put("events", list));
            }

            case "GET /v1/rules": {
                Approvals approvals = new Approvals(db.connection());
                JSONArray list = new JSONArray();
                // With a nodeId, anyone who can view that node sees the rules that rulesFor
                // returns for it.
                if (query.containsKey("nodeId")) {
                    long nodeId = parseLong(query.get("nodeId"), "nodeId");
                    if (!access.canView(tree, nodeId)) return forbidden();
                    for (JSONObject r : approvals.rulesFor(nodeId)) list.put(r);
                } else {
                    // The full list is for admins only.
                    requireAdmin(access);
                    for (JSONObject r : approvals.rules()) list.put(r);
                }
                return new Reply(200, new JSONObject().put("rules", list)
                        .put("me", claims.getOrgUserId()));
            }

            case "POST /v1/rules": {
                requireAdmin(access);
                JSONObject in = json(body);
                long nodeId = requireId(in, "nodeId");
                if (!tree.exists(nodeId)) return notFound("Node does not exist.");
                JSONObject coverage = in.optJSONObject("coverage");
                // Coverage longer than 8000 characters once serialized is rejected with the same
                // message as missing coverage.
                if (coverage == null || coverage.toString().length() > 8000)
                    throw new IllegalArgumentException("coverage is required.");
                long id = new Approvals(db.connection()).addRule(nodeId, requireText(in, "sentence", 500),
                        coverage, claims.getOrgUserId());
                // requireText runs again for the audit detail and yields the same trimmed
                // sentence.
                audit.record(claims.getOrgUserId(), nodeId, "rule_added", requireText(in, "sentence", 500));
                return new Reply(200, new JSONObject().put("ruleId", id));
            }

            case "POST /v1/rules/delete": {
                requireAdmin(access);
                long id = requireId(json(body), "ruleId");
                boolean deleted = new Approvals(db.connection()).deleteRule(id);
                // Only a rule that was actually deleted is recorded, with node 0 because the
                // rule's node is not looked up here.
                if (deleted) audit.record(claims.getOrgUserId(), 0, "rule_removed", "rule " + id);
                return new Reply(200, new JSONObject().put("deleted", deleted));
            }

            case "POST /v1/approvals": {
                JSONObject in = json(body);
                long nodeId = requireId(in, "nodeId");
                // A node that does not exist and a node without run access both answer 403, so the
                // two cases look the same to the caller.
                if (!tree.exists(nodeId) || !access.canRun(tree, nodeId)) return forbidden();
                long ruleId = requireId(in, "ruleId");
                Approvals approvals = new Approvals(db.connection());
                // The rule must be one of those that rulesFor returns for this node; any other
                // ruleId gives 400.
                JSONObject rule = approvals.rulesFor(nodeId).stream()
                        .filter(r -> r.getLong("ruleId") == ruleId)
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("That rule does not apply to this server."));
                String command = requireText(in, "command", 8000);
                String reason = in.optString("reason", "");
                // The reason is cut to 300 characters both for storage and for the relay.
                long requestId = approvals.request(ruleId, nodeId, claims.getOrgUserId(),
                        command, reason.length() > 300 ? reason.substring(0, 300) : reason);
                // The request is stored and recorded before relay.send receives it. Whether the
                // command text goes along depends on the rule's coverage "showCommand", which
                // defaults to false.
                audit.record(claims.getOrgUserId(), nodeId, "approval_asked",
                        "request " + requestId);
                // Pass the request on to the approvers.
                relay.send(requestId, claims.getOrgUserId(), tree.pathOf(nodeId),
                        reason.length() > 300 ? reason.substring(0, 300) : reason,
                        command, rule.getJSONObject("coverage").optBoolean("showCommand", false));
                // The reply gives the minutes the request waits before it lapses.
                return new Reply(200, new JSONObject()
                        .put("requestId", requestId).put("minutes", Approvals.MINUTES));
            }

            case "GET /v1/approvals": {
                // An admin sees every request; anyone else sees their own.
                JSONArray list = new JSONArray();
                // Every request is loaded, then filtered in memory by comparing its orgUserId with
                // the caller's.
                for (JSONObject r : new Approvals(db.connection()).list()) {
                    if (access.isAdmin() || r.getLong("orgUserId") == claims.getOrgUserId()) list.put(r);
                }
                return new Reply(200, new JSONObject().put("requests", list)
                        .put("me", claims.getOrgUserId()));
            }

            case "POST /v1/approvals/decide": {
                requireAdmin(access);
                JSONObject in = json(body);
                long requestId = requireId(in, "requestId");
                // An absent approve field counts as a refusal.
                boolean approve = in.optBoolean("approve", false);
                Approvals approvals = new Approvals(db.connection());
                // A false result from decide is reported as 409.
                if (!approvals.decide(requestId, claims.getOrgUserId(), approve))
                    throw new IllegalStateException("This request is no longer waiting, or it is your own.");
                // The request is read back after the decision to get its nodeId for the audit
                // record.
                JSONObject decided = approvals.find(requestId);
                audit.record(claims.getOrgUserId(), decided.getLong("nodeId"),
                        approve ? "approved" : "refused", "request " + requestId);
                return new Reply(200, new JSONObject().put("ok", true));
            }

            case "POST /v1/approvals/use": {
                JSONObject in = json(body);
                long nodeId = requireId(in, "nodeId");
                if (!access.canRun(tree, nodeId)) return forbidden();
                long requestId = requireId(in, "requestId");
                // A false result still answers 200 with ok set to false. Only a true result is
                // recorded.
                boolean used = new Approvals(db.connection()).use(requestId, claims.getOrgUserId(),
                        nodeId, requireText(in, "command", 8000));
                if (used) audit.record(claims.getOrgUserId(), nodeId, "approval_used",
                        "request " + requestId);
                return new Reply(200, new JSONObject().put("ok", used));
            }

            case "POST /v1/removal-followup": {
                // After a removal: which secrets did this person open.
                requireAdmin(access);
                long orgUserId = requireId(json(body), "orgUserId");
                // Passes the tree along with the user id to secretsReadBy, and returns the
                // resulting list as a JSON array.
                return new Reply(200, new JSONObject().put("secretsRead",
                        new JSONArray(audit.secretsReadBy(orgUserId, tree))));
            }

            case "POST /v1/backup": {
                requireAdmin(access);
                Path dir = config.getDataDir().resolve("backups");
                Files.createDirectories(dir);
                // Colons in the timestamp become dashes and spaces become underscores, giving a
                // "team-<stamp>.db" file name.
                String stamp = ThinTime.nowUtc().replace(':', '-').replace(' ', '_');
                Path file = dir.resolve("team-" + stamp + ".db").toAbsolutePath();
                try (Statement st = db.connection().createStatement()) {
                    // SQLite's VACUUM INTO writes a copy of the database to the file. Single
                    // quotes in the path are doubled because the path sits inside a SQL string
                    // literal.
                    st.execute("VACUUM INTO '" + file.toString().replace("'", "''") + "'");
                }
                return new Reply(200, new JSONObject().put("file", file.toString()));
            }

            default:
                return new Reply(404, error("Not found: " + method + " " + path));
        }
    }

    private static void requireAdmin(Access access) {
        if (!access.isAdmin()) throw new Forbidden();
    }

    // -- plumbing ----------------------------------------------------------

    private static JSONObject json(String body) {
        // A null or blank body parses as an empty object, so optional fields take their defaults.
        // Any parse failure becomes 400.
        try { return new JSONObject(body == null || body.isBlank() ? "{}" : body); }
        catch (Exception e) { throw new IllegalArgumentException("Request body must be a JSON object."); }
    }

    private static String requireText(JSONObject in, String key, int max) {
        // The value is trimmed before the length check, so a value of only spaces fails and
        // surrounding spaces do not count toward the maximum.
        String v = in.optString(key, "").trim();
        if (v.isEmpty() || v.length() > max)
            throw new IllegalArgumentException(key + " is required (up to " + max + " characters).");
        return v;
    }

    private static long requireId(JSONObject in, String key) {
        // A missing or non-numeric value falls back to 0, and so fails the check below.
        long v = in.optLong(key, 0);
        if (v < 1) throw new IllegalArgumentException(key + " is required and must be a number.");
        return v;
    }

    private static long parseLong(String s, String what) {
        try { return Long.parseLong(s.trim()); }
        catch (Exception e) { throw new IllegalArgumentException(what + " must be a number."); }
    }

    private static String bearer(HttpExchange exchange) {
        // The scheme is matched without regard to case. A missing header or any other scheme gives
        // an empty token, which verify then judges.
        String h = exchange.getRequestHeaders().getFirst("Authorization");
        if (h == null) return "";
        if (h.regionMatches(true, 0, "Bearer ", 0, 7)) return h.substring(7).trim();
        return "";
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        // A pair without "=" maps to an empty value. A repeated key keeps its last value. Keys and
        // values are decoded as UTF-8.
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JSONObject error(String message) {
        // A null message, for example from an exception without one, becomes the word "error".
        return new JSONObject().put("error", message == null ? "error" : message);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // The declared length is the UTF-8 byte count, which can exceed the character count for
        // non-ASCII text.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
