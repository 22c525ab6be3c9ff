/*
 * Posts JSON to two cloud endpoints with the configured server key as a bearer token: approval
 * calls, which return the parsed reply, and command counters, which return only whether they were
 * accepted. Both stop before any network work when the key is blank and turn every failure into a
 * logged message plus null or false, so callers never see an exception. Counters can also be
 * queued on one daemon thread so reporting does not hold up the caller. URL, key and organization
 * are read from the config on each call.
 */
package brarevan;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * HTTPS calls from this program to the cloud service.
 *
 * <p>Every call is skipped when no server key is configured.
 */
public final class CloudClient {
    private final ThinConfig config;
    /**
     * One shared client; connecting gives up after 10 seconds, and each request below adds a 15
     * second limit for the whole exchange.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    /** One daemon thread keeps reporting from delaying a user command. */
    private final ExecutorService pool =
            Executors.newSingleThreadExecutor(runnable -> {
                // Being a daemon, this thread never keeps the JVM running, so reports still queued
                // at exit are dropped.
                Thread thread = new Thread(runnable, "cloud-counters");
                thread.setDaemon(true);
                return thread;
            });

    /** Report one command count in the background. */
    public void reportCommandsAsync(long orgUserId, String category, int amount) {
        // Tasks run one at a time in submission order, and the boolean result of reportCommands is
        // discarded.
        pool.submit(() -> reportCommands(orgUserId, category, amount));
    }

    public CloudClient(ThinConfig config) {
        this.config = config;
    }

    /**
     * POST one approval call. Returns null on any failure: the caller treats a
     * dead cloud as "nothing changed", never as an approval.
     */
    public JSONObject approvals(JSONObject body) {
        // A blank key turns cloud calls off: null comes back with no log line.
        if (config.getServerKey().isBlank()) return null;
        try {
            // organizationId is written into the caller's own body object, so the caller's object
            // carries it after this call.
            body.put("organizationId", config.getOrganizationId());
            HttpRequest request = HttpRequest.newBuilder(
                            URI.create(config.getCloudUrl() + "/api/team/approvals"))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("Authorization", "Bearer " + config.getServerKey())
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            HttpResponse<String> reply = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Only status 200 counts; any other status, including other 2xx codes, is logged and
            // yields null, and a 200 body that is not a JSON object throws inside the try and also
            // yields null.
            if (reply.statusCode() == 200) return new JSONObject(reply.body());
            System.err.println("cloud approval call refused: HTTP " + reply.statusCode());
            return null;
        } catch (Exception cloudDown) {
            System.err.println("cloud approval call failed: " + cloudDown.getMessage());
            return null;
        }
    }

    /** Send a metadata-only command count; returns whether the cloud accepted it. */
    public boolean reportCommands(long orgUserId, String category, int amount) {
        // With no key set this returns false without logging anything.
        if (config.getServerKey().isBlank()) return false;
        try {
            // The body carries only ids, the category and the amount, never command text.
            JSONObject body = new JSONObject()
                    .put("organizationId", config.getOrganizationId())
                    .put("orgUserId", orgUserId)
                    .put("category", category)
                    .put("amount", amount);
            HttpRequest request = HttpRequest.newBuilder(
                            URI.create(config.getCloudUrl() + "/api/team/counters"))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("Authorization", "Bearer " + config.getServerKey())
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            HttpResponse<String> reply = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Only 200 counts as accepted; every other status and every exception falls through to
            // the final false.
            if (reply.statusCode() == 200) return true;
            System.err.println("cloud counter refused: HTTP " + reply.statusCode());
        } catch (Exception cloudDown) {
            System.err.println("cloud counter not sent: " + cloudDown.getMessage());
        }
        return false;
    }

}
