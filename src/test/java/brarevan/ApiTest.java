/*
 * Runs the team server end to end over HTTPS, as Main does. A one-time static setup starts a
 * loopback fake cloud and writes settings that point at it. It then creates the vault key, runs
 * Main.setup, starts Main.run on a daemon thread, and builds a client that trusts only the
 * keystore setup produced. The fake cloud records approval asks and counters into shared lists and
 * hands queued signed answers to the server's next poll, so tests add tokens to answers and use
 * waitFor until the server has applied them. All tests share one server and database, so each uses
 * its own node names and user ids and checks audit lines with contains.
 */
package brarevan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every job over HTTPS: setup and run as Main does them, against a small in-test cloud that serves
 * its key, takes approval requests and counters, and hands out the answers a test signs.
 */
class ApiTest {
    /**
     * The bearer key the fake cloud demands; it is written into the settings as serverKey, so
     * every server-to-cloud request must carry it or get 401.
     */
    private static final String SERVER_KEY = "test-server-key";

    /**
     * Static, so one folder serves the whole class and holds the settings, data, keys and keystore
     * of the shared server.
     */
    @TempDir
    static Path dir;
    /**
     * The fake cloud's Ed25519 pair: its public half is served to the server, and token() and the
     * approval test sign with the private half, so the server accepts what the tests sign.
     */
    static KeyPair cloudKeys;
    /**
     * PEM text with the key on one unwrapped base64 line; the setup test checks that the server
     * stored exactly this text.
     */
    static String cloudPem;
    /**
     * Approval asks the fake cloud accepted; copy-on-write lists because the HttpServer thread
     * adds while test threads read.
     */
    static final List<JSONObject> asked = new CopyOnWriteArrayList<>();
    /**
     * Bodies posted to /api/team/counters, checked by the daily-limit test.
     */
    static final List<JSONObject> counters = new CopyOnWriteArrayList<>();
    /**
     * Signed answer tokens queued by tests; the next authorised "answers" poll receives all of
     * them and empties the list.
     */
    static final List<String> answers = new CopyOnWriteArrayList<>();
    static ThinConfig config;
    static HttpClient client;
    /**
     * An org 7, user 1 admin token valid for an hour, used by most helpers.
     */
    static String admin;

    /**
     * Order matters: the cloud must be listening before Main.setup, since the setup test expects
     * the stored public key to equal the PEM served here, and the server must be answering health
     * before any test runs.
     */
    @BeforeAll
    static void setupAndRun() throws Exception {
        cloudKeys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        cloudPem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getEncoder().encodeToString(cloudKeys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
        // Port 0 lets the OS choose a free loopback port, read back below for cloudUrl.
        HttpServer cloud = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cloud.createContext("/", exchange -> {
            String route = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The PEM is the reply only for /team-public-key.pem; every other route is parsed as
            // JSON and replaced with an answers object.
            String reply = cloudPem;
            int status = 200;
            if (!route.equals("/team-public-key.pem")) {
                JSONObject in = new JSONObject(body);
                // A wrong bearer key or any organizationId other than 7 gives 401, and nothing is
                // recorded.
                if (!("Bearer " + SERVER_KEY).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                        || in.getInt("organizationId") != 7) status = 401;
                else if (route.equals("/api/team/counters")) counters.add(in);
                else if (in.getString("action").equals("ask")) asked.add(in);
                JSONArray out = new JSONArray();
                // Only a successful "answers" poll gets the queued tokens; asks, counters and
                // refused calls get an empty answers array.
                if (status == 200 && in.optString("action").equals("answers")) {
                    out = new JSONArray(answers);
                    answers.clear();
                }
                reply = new JSONObject().put("answers", out).toString();
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length must be the byte length, not the string length, or a body with non-ASCII
            // characters would be cut short.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        cloud.start();

        int port;
        // Opening and closing a socket on port 0 yields a free port number for the team server's
        // HTTPS listener.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path settings = dir.resolve("thin-server.json");
        // The cloud URL ends in a slash; ThinConfigTest shows that trailing slashes are trimmed on
        // load. tlsPassword is the same value used below to open the keystore.
        Files.writeString(settings, new JSONObject().put("organizationId", 7).put("port", port)
                .put("cloudUrl", "http://127.0.0.1:" + cloud.getAddress().getPort() + "/")
                .put("serverKey", SERVER_KEY).put("tlsPassword", "test-keystore-pass").toString());
        config = ThinConfig.load(settings);
        // The passphrase prompt needs a terminal; the vault key is made as setup would make it.
        Vault.createKeyFile(config.getVaultKeyFile(), "twelve chars long".toCharArray());
        // Creates the data folder, stores the cloud key fetched from the fake cloud and makes the
        // TLS keystore.
        Main.setup(config);

        // Main.run does not return while serving, so it gets its own thread; an exception only
        // ends that thread, and the health wait below then fails setup.
        Thread run = new Thread(() -> {
            try {
                Main.run(config);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Daemon, so the JVM can exit when the tests finish even though the server keeps running.
        run.setDaemon(true);
        run.start();

        // The client trusts exactly the certificates in the server's own PKCS12 keystore, so the
        // self-made certificate passes TLS checks without touching the JVM's default trust store.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(config.getTlsKeystore())) {
            trusted.load(in, config.getTlsPassword().toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        client = HttpClient.newBuilder().sslContext(ssl).build();
        admin = token(7, 1, "admin", 0, 3600);
        // Connection errors before the listener is up count as "not yet" instead of failing setup.
        waitFor(() -> {
            try {
                return call(null, "/v1/health", null).status == 200;
            } catch (Exception notYet) {
                return false;
            }
        });
    }

    record Reply(int status, JSONObject body) { }

    /**
     * Sends a POST with body.toString() when a body is given, otherwise a GET; the reply is always
     * parsed as JSON, so a non-JSON body throws instead of returning its status.
     */
    static Reply call(String token, String path, Object body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://localhost:" + config.getPort() + path));
        if (token != null) request.header("Authorization", "Bearer " + token);
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Reply(response.statusCode(), new JSONObject(response.body()));
    }

    /**
     * Fails the test on any status other than 200 and shows the reply body in the failure message.
     */
    static JSONObject ok(String token, String path, Object body) throws Exception {
        Reply reply = call(token, path, body);
        assertEquals(200, reply.status, reply.body.toString());
        return reply.body;
    }

    /**
     * Builds a compact token: base64url without padding of the header {"alg":"EdDSA"}, a dot, the
     * claims JSON, then a dot and the Ed25519 signature over the first two parts as UTF-8 bytes.
     */
    static String sign(KeyPair keys, JSONObject claims) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString("{\"alg\":\"EdDSA\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(keys.getPrivate());
        signature.update(signed.getBytes(StandardCharsets.UTF_8));
        return signed + "." + b64.encodeToString(signature.sign());
    }

    /**
     * Claims are issuer, org, sub (user id), role, lim, grants such as "12:view" or "12:run", and
     * exp as now plus seconds; a negative seconds gives a token that has already expired.
     */
    static String token(int org, int user, String role, int limit, long seconds, String... grants) throws Exception {
        return sign(cloudKeys, new JSONObject().put("iss", TokenVerifier.ISSUER).put("org", org).put("sub", user)
                .put("role", role).put("lim", limit).put("grants", new JSONArray(grants))
                .put("exp", Instant.now().getEpochSecond() + seconds));
    }

    /**
     * Creates a node as admin and returns its id; parent 0 puts it at the top level, as the tests
     * use it.
     */
    static long node(long parent, String name, String kind) throws Exception {
        return ok(admin, "/v1/tree/node", new JSONObject().put("parentNodeId", parent).put("name", name)
                .put("kind", kind)).getLong("nodeId");
    }

    /**
     * Checks up to 100 times, 250 ms apart (about 25 s), then asserts once more, so a condition
     * that becomes true on the last pass still passes.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(250);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads up to 500 audit events as "action nodeId detail" strings, so tests can look for one
     * exact line among events left by other tests.
     */
    static List<String> actions() throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray events = ok(admin, "/v1/audit?limit=500", null).getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            out.add(e.getString("action") + " " + e.getLong("nodeId") + " " + e.getString("detail"));
        }
        return out;
    }

    @Test
    void setupMadeTheFilesAndKeepsThemWhenRunAgain() throws Exception {
        assertTrue(Files.isDirectory(config.getDataDir()));
        assertEquals(cloudPem, Files.readString(config.getPublicKeyFile()));
        byte[] keystore = Files.readAllBytes(config.getTlsKeystore());
        Main.setup(config);
        assertArrayEquals(keystore, Files.readAllBytes(config.getTlsKeystore()));
    }

    @Test
    void runServesHealthWithoutTokenAndStatusToAdmins() throws Exception {
        assertEquals(7, ok(null, "/v1/health", null).getInt("organizationId"));
        assertTrue(ok(admin, "/v1/status", null).has("nodes"));
    }

    @Test
    void runRefusesWithoutCloudKeyOrVaultKey() throws Exception {
        Path settings = dir.resolve("empty/thin-server.json");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "{\"organizationId\":7}");
        ThinConfig empty = ThinConfig.load(settings);
        assertThrows(IllegalStateException.class, () -> Main.run(empty));
        Files.createDirectories(empty.getPublicKeyFile().getParent());
        Files.writeString(empty.getPublicKeyFile(), cloudPem);
        assertThrows(IllegalStateException.class, () -> Main.run(empty));
    }

    @Test
    void badExpiredOrForeignTokensAreRefused() throws Exception {
        KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        String[] refused = {
            null,
            "not.a.token",
            sign(other, new JSONObject().put("iss", TokenVerifier.ISSUER).put("org", 7).put("sub", 1)
                    .put("role", "admin").put("exp", Instant.now().getEpochSecond() + 60)),
            token(7, 1, "admin", 0, -1),
            token(8, 1, "admin", 0, 3600),
        };
        for (String token : refused) assertEquals(401, call(token, "/v1/tree", null).status);
    }

    @Test
    void treeNodesAreCreatedUpdatedMovedAndDeleted() throws Exception {
        long group = node(0, "Tree Group", "group");
        long server = node(0, "Tree Server", "server");
        ok(admin, "/v1/tree/update", new JSONObject().put("nodeId", server).put("name", "Tree Web")
                .put("payload", new JSONObject().put("host", "web")));
        ok(admin, "/v1/tree/move", new JSONObject().put("nodeId", server).put("parentNodeId", group));
        assertTrue(actions().contains("move " + server + " Tree Web -> Tree Group / Tree Web"));
        JSONArray nodes = ok(admin, "/v1/tree", null).getJSONArray("nodes");
        JSONObject moved = null;
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.getJSONObject(i).getLong("nodeId") == server) moved = nodes.getJSONObject(i);
        }
        assertEquals(group, moved.getLong("parentNodeId"));
        assertEquals("web", moved.getJSONObject("payload").getString("host"));
        // 409 because the group still has the server beneath it; once the server is deleted, the
        // group deletes too.
        assertEquals(409, call(admin, "/v1/tree/delete", new JSONObject().put("nodeId", group)).status);
        assertTrue(ok(admin, "/v1/tree/delete", new JSONObject().put("nodeId", server)).getBoolean("deleted"));
        assertTrue(ok(admin, "/v1/tree/delete", new JSONObject().put("nodeId", group)).getBoolean("deleted"));
    }

    @Test
    void treeShowsOnlyGrantedNodesAndTheirChildren() throws Exception {
        long granted = node(0, "Granted", "group");
        long child = node(granted, "Granted Child", "server");
        long hidden = node(0, "Hidden", "server");
        JSONArray nodes = ok(token(7, 20, "member", 0, 3600, granted + ":view"), "/v1/tree", null)
                .getJSONArray("nodes");
        List<Long> seen = new ArrayList<>();
        for (int i = 0; i < nodes.length(); i++) seen.add(nodes.getJSONObject(i).getLong("nodeId"));
        assertEquals(List.of(granted, child), seen);
        assertFalse(seen.contains(hidden));
    }

    @Test
    void badInputGives400MissingNode404AndNonAdmin403() throws Exception {
        String longName = "n".repeat(129);
        assertEquals(400, call(admin, "/v1/tree/node", new JSONObject().put("name", longName)).status);
        assertEquals(400, call(admin, "/v1/tree/node", new JSONObject().put("name", "x").put("kind", "vm")).status);
        assertEquals(404, call(admin, "/v1/tree/update", new JSONObject().put("nodeId", 99999).put("name", "x")).status);
        assertEquals(404, call(admin, "/v1/vault/entry", new JSONObject().put("nodeId", 99999)
                .put("label", "l").put("secret", "s")).status);
        String viewer = token(7, 21, "viewer", 0, 3600);
        assertEquals(403, call(viewer, "/v1/status", null).status);
        assertEquals(403, call(viewer, "/v1/tree/node", new JSONObject().put("name", "x")).status);
        assertEquals(403, call(viewer, "/v1/backup", new JSONObject()).status);
    }

    @Test
    void vaultSecretsAreListedReadByRunnersAuditedAndDeleted() throws Exception {
        long group = node(0, "Vault Group", "group");
        long server = node(group, "Vault Server", "server");
        long entry = ok(admin, "/v1/vault/entry", new JSONObject().put("nodeId", server).put("label", "root")
                .put("username", "admin").put("secret", "p4ss word")).getLong("entryId");
        assertEquals(409, call(admin, "/v1/tree/delete", new JSONObject().put("nodeId", server)).status);
        String runner = token(7, 22, "member", 0, 3600, group + ":run");
        JSONObject listed = ok(runner, "/v1/vault?nodeId=" + server, null).getJSONArray("entries").getJSONObject(0);
        assertEquals("root", listed.getString("label"));
        assertFalse(listed.has("secret"));
        JSONObject body = new JSONObject().put("entryId", entry);
        // A viewer never gets more than viewing, even with a run grant.
        assertEquals(403, call(token(7, 23, "viewer", 0, 3600, group + ":run"), "/v1/vault/secret", body).status);
        // A member with only a view grant cannot read the secret either.
        assertEquals(403, call(token(7, 24, "member", 0, 3600, group + ":view"), "/v1/vault/secret", body).status);
        assertEquals("p4ss word", ok(runner, "/v1/vault/secret", body).getString("secret"));
        assertTrue(actions().contains("secret_read " + server + " root"));
        // The removal follow-up for user 22 names each secret it read as "group path / node:
        // label".
        assertEquals(List.of("Vault Group / Vault Server: root"),
                ok(admin, "/v1/removal-followup", new JSONObject().put("orgUserId", 22)).getJSONArray("secretsRead").toList());
        assertTrue(ok(admin, "/v1/vault/entry/delete", body).getBoolean("deleted"));
        // After deletion the entry is gone (404) even for the runner who could read it.
        assertEquals(404, call(runner, "/v1/vault/secret", body).status);
    }

    @Test
    void commandsAreAuditedCountedAndLimitedPerDay() throws Exception {
        long server = node(0, "Limit Server", "server");
        String member = token(7, 25, "member", 2, 3600, server + ":run");
        JSONObject command = new JSONObject().put("nodeId", server).put("action", "command").put("detail", "uptime");
        ok(member, "/v1/audit", command);
        ok(member, "/v1/audit", command);
        assertEquals(429, call(member, "/v1/audit", command).status);
        assertEquals(403, call(member, "/v1/audit", new JSONObject().put("action", "login")).status);
        // Each accepted command sends one "run" counter of amount 1, and exactly two arrive, so
        // the refused third is not counted.
        waitFor(() -> counters.stream().filter(c -> c.getLong("orgUserId") == 25
                && c.getString("category").equals("run") && c.getInt("amount") == 1).count() == 2);
        assertEquals(2, actions().stream().filter(a -> a.equals("command " + server + " uptime")).count());
    }

    @Test
    void rulesAreInheritedListedAndDeleted() throws Exception {
        long group = node(0, "Rule Group", "group");
        long server = node(group, "Rule Server", "server");
        long rule = ok(admin, "/v1/rules", new JSONObject().put("nodeId", group).put("sentence", "Needs approval")
                .put("coverage", new JSONObject())).getLong("ruleId");
        String viewer = token(7, 26, "member", 0, 3600, server + ":view");
        assertEquals(rule, ok(viewer, "/v1/rules?nodeId=" + server, null).getJSONArray("rules")
                .getJSONObject(0).getLong("ruleId"));
        assertEquals(403, call(viewer, "/v1/rules", null).status);
        assertTrue(ok(admin, "/v1/rules", null).getJSONArray("rules").toString().contains("Needs approval"));
        assertTrue(ok(admin, "/v1/rules/delete", new JSONObject().put("ruleId", rule)).getBoolean("deleted"));
        assertEquals(0, ok(viewer, "/v1/rules?nodeId=" + server, null).getJSONArray("rules").length());
    }

    @Test
    void approvalAskedIsDecidedByTheCloudAndUsedOnce() throws Exception {
        long server = node(0, "Approval Server", "server");
        long rule = ok(admin, "/v1/rules", new JSONObject().put("nodeId", server).put("sentence", "Ask first")
                .put("coverage", new JSONObject().put("showCommand", true))).getLong("ruleId");
        String member = token(7, 27, "member", 0, 3600, server + ":run");
        String command = "deploy --password=hunter2 && mysql -P 3306 -pS3cret";
        long id = ok(member, "/v1/approvals", new JSONObject().put("nodeId", server).put("ruleId", rule)
                .put("command", command).put("reason", "release")).getLong("requestId");
        waitFor(() -> asked.stream().anyMatch(a -> a.getLong("requestId") == id));
        JSONObject ask = asked.stream().filter(a -> a.getLong("requestId") == id).findFirst().get();
        // The masking traced: "--password=hunter2" becomes "--password=***", "-P 3306" becomes
        // "-P***" and "-pS3cret" becomes "-p***".
        assertEquals("deploy --password=*** && mysql -P*** -p***", ask.getString("command"));
        assertEquals("Approval Server", ask.getString("place"));
        assertEquals(27, ask.getLong("orgUserId"));

        answers.add(sign(cloudKeys, new JSONObject().put("iss", TokenVerifier.ISSUER).put("kind", "approval")
                .put("org", 7).put("req", id).put("hash", ask.getString("commandHash")).put("ok", true)
                .put("sub", 1).put("exp", Instant.now().getEpochSecond() + 600)));
        waitFor(() -> {
            try {
                return ok(member, "/v1/approvals", null).getJSONArray("requests").toString().contains("\"approved\"");
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject use = new JSONObject().put("nodeId", server).put("requestId", id).put("command", command);
        // Copying use first keeps its command unchanged, since put alters the object it is called
        // on; the changed command "deploy" must not consume the approval.
        assertFalse(ok(member, "/v1/approvals/use", new JSONObject(use.toString()).put("command", "deploy"))
                .getBoolean("ok"));
        // The exact command uses the approval once; a second use is refused.
        assertTrue(ok(member, "/v1/approvals/use", use).getBoolean("ok"));
        assertFalse(ok(member, "/v1/approvals/use", use).getBoolean("ok"));
        assertTrue(actions().contains("approval_used " + server + " request " + id));
    }

    @Test
    void adminDecidesOthersRequestsButNotOwn() throws Exception {
        long server = node(0, "Decide Server", "server");
        long rule = ok(admin, "/v1/rules", new JSONObject().put("nodeId", server).put("sentence", "Ask")
                .put("coverage", new JSONObject())).getLong("ruleId");
        JSONObject ask = new JSONObject().put("nodeId", server).put("ruleId", rule).put("command", "reboot");
        long own = ok(admin, "/v1/approvals", ask).getLong("requestId");
        assertEquals(409, call(admin, "/v1/approvals/decide", new JSONObject().put("requestId", own)
                .put("approve", true)).status);
        String member = token(7, 28, "member", 0, 3600, server + ":run");
        long theirs = ok(member, "/v1/approvals", ask).getLong("requestId");
        assertEquals(403, call(member, "/v1/approvals/decide", new JSONObject().put("requestId", own)).status);
        ok(admin, "/v1/approvals/decide", new JSONObject().put("requestId", theirs).put("approve", false));
        assertEquals(409, call(admin, "/v1/approvals/decide", new JSONObject().put("requestId", theirs)
                .put("approve", true)).status);
        // The member sees only their own request, now refused, and a refused request cannot be
        // used.
        JSONArray mine = ok(member, "/v1/approvals", null).getJSONArray("requests");
        assertEquals(1, mine.length());
        assertEquals("refused", mine.getJSONObject(0).getString("status"));
        assertFalse(ok(member, "/v1/approvals/use", new JSONObject().put("nodeId", server)
                .put("requestId", theirs).put("command", "reboot")).getBoolean("ok"));
    }

    @Test
    void backupWritesACopyOfTheDatabase() throws Exception {
        Path copy = Path.of(ok(admin, "/v1/backup", new JSONObject()).getString("file"));
        assertEquals(config.getDataDir().resolve("backups").toAbsolutePath(), copy.getParent());
        assertTrue(Files.size(copy) > 0);
    }
}
