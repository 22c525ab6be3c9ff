/*
 * STAND-IN for the cloud service that team-server trusts; the real service cannot be had here.
 * It does the cloud's part of the work on loopback, so every job of team-server can be tried on
 * one machine: it keeps its own Ed25519 key pair in cloud-stand-in/ed25519.key beside the settings
 * file, serves the public half as /team-public-key.pem, signs access tokens (verb "token"), stores
 * approval requests, signs the approval answers decided on it, and records command counters.
 * Requests, answers and counters live in memory only.
 *
 * Run from the repository root after `mvn -B package`:
 *   java -cp target/team-server.jar stubs/CloudStandIn.java serve thin-server.json
 *   java -cp target/team-server.jar stubs/CloudStandIn.java token thin-server.json <organizationId>
 *       <orgUserId> <role> <dailyLimit> [<nodeId>:view|<nodeId>:run ...]
 */

import brarevan.ThinConfig;
import brarevan.TokenVerifier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudStandIn {
    /** Access tokens stay valid for 12 hours, approval answers for 10 minutes. */
    private static final long TOKEN_SECONDS = 12 * 3600;
    private static final long ANSWER_SECONDS = 600;

    /** Asked requests by "organizationId:requestId", answers not yet fetched, and counters. */
    private static final Map<String, JSONObject> requests = new LinkedHashMap<>();
    private static final List<JSONObject> answers = new ArrayList<>();
    private static final List<JSONObject> counters = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !(("serve".equals(args[0]) && args.length == 2)
                || ("token".equals(args[0]) && args.length >= 6))) {
            System.err.println("Usage: CloudStandIn serve <thin-server.json>\n"
                    + "       CloudStandIn token <thin-server.json> <organizationId> <orgUserId> <role>"
                    + " <dailyLimit> [<nodeId>:view|run ...]");
            System.exit(2);
        }
        Path settings = Path.of(args[1]);
        ThinConfig config = ThinConfig.load(settings);
        KeyPair keys = keyPair(settings.toAbsolutePath().getParent().resolve("cloud-stand-in/ed25519.key"));
        if ("token".equals(args[0])) {
            System.out.println(sign(keys, new JSONObject()
                    .put("iss", TokenVerifier.ISSUER)
                    .put("org", Integer.parseInt(args[2]))
                    .put("sub", Integer.parseInt(args[3]))
                    .put("role", args[4])
                    .put("lim", Integer.parseInt(args[5]))
                    .put("grants", new JSONArray(Arrays.asList(args).subList(6, args.length)))
                    .put("exp", Instant.now().getEpochSecond() + TOKEN_SECONDS)));
            return;
        }
        URI url = URI.create(config.getCloudUrl());
        int port = url.getPort() < 0 ? 80 : url.getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, config, keys);
            } catch (Exception e) {
                reply(exchange, 400, new JSONObject().put("error", String.valueOf(e.getMessage())));
            }
        });
        server.start();
        System.out.println("Cloud stand-in listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange, ThinConfig config, KeyPair keys) throws Exception {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("GET /team-public-key.pem".equals(route)) {
            String pem = "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                            .encodeToString(keys.getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----\n";
            byte[] bytes = pem.getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
            return;
        }
        // Every other route needs the team server's key, as the cloud's API does.
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (config.getServerKey().isBlank() || !("Bearer " + config.getServerKey()).equals(authorization)) {
            reply(exchange, 401, new JSONObject().put("error", "Wrong server key."));
            return;
        }
        JSONObject in = new JSONObject(body.isBlank() ? "{}" : body);
        switch (route) {
            case "POST /api/team/approvals": {
                int org = in.getInt("organizationId");
                if ("ask".equals(in.optString("action"))) {
                    requests.put(org + ":" + in.getLong("requestId"), in);
                    System.out.println("approval asked: " + in);
                    reply(exchange, 200, new JSONObject().put("ok", true));
                } else if ("answers".equals(in.optString("action"))) {
                    // Each answer is handed out once, to its own organization.
                    JSONArray out = new JSONArray();
                    for (Iterator<JSONObject> it = answers.iterator(); it.hasNext(); ) {
                        JSONObject answer = it.next();
                        if (answer.getInt("org") != org) continue;
                        out.put(answer.getString("token"));
                        it.remove();
                    }
                    reply(exchange, 200, new JSONObject().put("answers", out));
                } else {
                    reply(exchange, 400, new JSONObject().put("error", "action must be ask or answers."));
                }
                return;
            }
            case "POST /api/team/counters": {
                counters.add(new JSONObject()
                        .put("organizationId", in.getInt("organizationId"))
                        .put("orgUserId", in.getLong("orgUserId"))
                        .put("category", in.getString("category"))
                        .put("amount", in.getInt("amount")));
                reply(exchange, 200, new JSONObject().put("ok", true));
                return;
            }
            case "POST /stand-in/decide": {
                // The approvers' side: {requestId, deciderId, approve[, organizationId]}.
                int org = in.optInt("organizationId", config.getOrganizationId());
                JSONObject asked = requests.get(org + ":" + in.getLong("requestId"));
                if (asked == null) {
                    reply(exchange, 404, new JSONObject().put("error", "No such request was asked."));
                    return;
                }
                boolean approve = in.getBoolean("approve");
                String token = sign(keys, new JSONObject()
                        .put("iss", TokenVerifier.ISSUER)
                        .put("kind", "approval")
                        .put("org", org)
                        .put("req", asked.getLong("requestId"))
                        .put("hash", asked.getString("commandHash"))
                        .put("ok", approve)
                        .put("sub", in.getLong("deciderId"))
                        .put("exp", Instant.now().getEpochSecond() + ANSWER_SECONDS));
                asked.put("decision", approve ? "approved" : "refused").put("decidedBy", in.getLong("deciderId"));
                answers.add(new JSONObject().put("org", org).put("token", token));
                reply(exchange, 200, new JSONObject().put("answer", token));
                return;
            }
            case "GET /stand-in/requests":
                reply(exchange, 200, new JSONObject().put("requests", new JSONArray(requests.values())));
                return;
            case "GET /stand-in/counters":
                reply(exchange, 200, new JSONObject().put("counters", new JSONArray(counters)));
                return;
            default:
                reply(exchange, 404, new JSONObject().put("error", "Not found: " + route));
        }
    }

    /** The key pair is made on first start and kept as two base64 lines: PKCS#8, then X.509. */
    private static KeyPair keyPair(Path file) throws Exception {
        if (!Files.exists(file)) {
            KeyPair made = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            Files.createDirectories(file.getParent());
            Files.write(file, List.of(Base64.getEncoder().encodeToString(made.getPrivate().getEncoded()),
                    Base64.getEncoder().encodeToString(made.getPublic().getEncoded())));
        }
        List<String> lines = Files.readAllLines(file);
        KeyFactory factory = KeyFactory.getInstance("Ed25519");
        return new KeyPair(
                factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(lines.get(1)))),
                factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(lines.get(0)))));
    }

    /** header.claims.signature, each part base64url without padding, signed with Ed25519. */
    private static String sign(KeyPair keys, JSONObject claims) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString("{\"alg\":\"EdDSA\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(keys.getPrivate());
        signature.update(signed.getBytes(StandardCharsets.UTF_8));
        return signed + "." + b64.encodeToString(signature.sign());
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
