/*
 * Sends approval requests to the cloud on one background thread and, on another, polls for signed
 * answers and applies them to the local request table. send builds a body holding a SHA-256
 * fingerprint of the command and, when asked, a copy of the command with credentials masked; start
 * schedules collect, which contacts the cloud only while some request is pending. Each answer
 * first passes the verifier, then apply checks under the caller-supplied lock that the request is
 * still pending and that its stored command hashes to the signed value, before Approvals.decide
 * and an audit record. Database steps run inside that lock and HTTP calls run outside it.
 */
package brarevan;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays approval requests to the cloud and applies the answers that come back.
 *
 * <p>Each answer is a signed token that is verified before anything changes.
 * While a request is pending, a collector asks the cloud for answers every few
 * seconds. An answer only changes a request that is still pending and whose
 * command fingerprint matches the one that was approved.
 */
public final class ApprovalRelay {
    /** Match credential-like command parts before a request leaves this computer. */
    private static final Pattern NAMED_SECRET =
            Pattern.compile("(?i)\\b(password|passwd|pwd|secret|token|api[_-]?key|identified\\s+by)"
                    + "(\\s*[=:]\\s*|\\s+)('[^']*'|\"[^\"]*\"|\\S+)");
    /**
     * Avoid exposing mysql, mysqldump, sqlcmd and sshpass passwords given with -p or -P; \G goes
     * on from the previous match, so every -p or -P after the tool's name is masked.
     */
    private static final Pattern SHORT_PASSWORD =
            Pattern.compile("(?i)((?:\\b(?:mysql|mysqldump|sqlcmd|sshpass)\\b|(?<!^)\\G)[^\\n;|&]*?\\s-[pP])"
                    + "\\s*('[^']*'|\"[^\"]*\"|\\S+)");
    /** Redact the password part of user:password@host connection strings. */
    private static final Pattern URL_PASSWORD = Pattern.compile("(://[^/\\s:@]+:)[^@\\s]+@");

    private final CloudClient cloud;
    private final TokenVerifier verifier;
    private final Db db;
    private final Object lock;
    /**
     * Requests are posted on this single thread so send returns without waiting on the network,
     * and posts go out in submission order.
     */
    private final ExecutorService sender =
            Executors.newSingleThreadExecutor(runnable -> daemon(runnable, "approval-send"));
    /**
     * One thread runs collect, so two polls never overlap; both executors use daemon threads, so
     * neither keeps the JVM alive at exit.
     */
    private final ScheduledExecutorService collector =
            Executors.newSingleThreadScheduledExecutor(runnable -> daemon(runnable, "approval-answers"));

    public ApprovalRelay(CloudClient cloud, TokenVerifier verifier, Db db, Object lock) {
        this.cloud = cloud;
        this.verifier = verifier;
        this.db = db;
        this.lock = lock;
    }

    /** Start collecting cloud answers every five seconds. */
    public void start() {
        // A fixed delay counts from the end of each run, so a slow cloud reply pushes the next
        // poll back instead of stacking polls; the first poll runs 5 seconds after start.
        collector.scheduleWithFixedDelay(this::collect, 5, 5, TimeUnit.SECONDS);
    }

    /** Send one approval request label and a SHA-256 command fingerprint. */
    public void send(long requestId, long orgUserId, String place, String reason,
            String command, boolean includeCommand) {
        // The hash covers the exact, unmasked command text, and apply compares it against the hash
        // of the stored command, so the two must be the same string.
        JSONObject body = new JSONObject()
                .put("action", "ask")
                .put("requestId", requestId)
                .put("orgUserId", orgUserId)
                .put("place", place)
                .put("reason", reason)
                .put("commandHash", fingerprint(command));
        // Only the masked text is added; e.g. "deploy --token=abc" is sent as "deploy
        // --token=***", while commandHash still hashes the original.
        if (includeCommand) body.put("command", hidePasswords(command));
        // The reply is discarded, and cloud.approvals returns null on failure, so a request that
        // fails to post is not sent again.
        sender.submit(() -> cloud.approvals(body));
    }

    private void collect() {
        try {
            // The lock covers only the pending check and is released before the HTTP call, so a
            // slow cloud does not block other holders of the lock.
            synchronized (lock) {
                boolean pending = new Approvals(db.connection()).list().stream().anyMatch(request ->
                        "pending".equals(request.getString("status")));
                // With nothing pending there is no answer to apply, so the cloud is not contacted
                // at all.
                if (!pending) return;
            }
            JSONObject reply = cloud.approvals(new JSONObject().put("action", "answers"));
            // A null reply (no key, non-200 status or network failure) or one without an answers
            // array ends this poll with no change.
            JSONArray answers = reply == null ? null : reply.optJSONArray("answers");
            for (int i = 0; answers != null && i < answers.length(); i++) {
                // Only IllegalArgumentException is caught per answer and the loop goes on; any
                // other exception ends this poll at the outer catch, leaving the remaining answers
                // for the next run.
                try {
                    apply(answers.getString(i));
                } catch (IllegalArgumentException refused) {
                    System.err.println("approval answer refused: " + refused.getMessage());
                }
            }
        } catch (Exception retry) {
            // Catching everything keeps the schedule alive: an exception escaping collect would
            // cancel every later run of scheduleWithFixedDelay.
            System.err.println("approval answers not collected: " + retry.getMessage());
        }
    }

    /** @return whether a matching pending request changed. */
    boolean apply(String token) throws Exception {
        // Whatever verifyApproval throws propagates before the lock is taken, so a rejected token
        // reads and writes nothing.
        JSONObject decision = verifier.verifyApproval(token);
        synchronized (lock) {
            Approvals approvals = new Approvals(db.connection());
            JSONObject request = approvals.find(decision.getLong("req"));
            // All three checks must pass; an answer for a request that has expired or was already
            // decided, or whose signed hash came from different command text, returns false and
            // leaves the table as it was.
            if (request == null || !"pending".equals(request.getString("status"))
                    || !fingerprint(request.getString("command")).equals(decision.getString("hash"))) {
                return false;
            }
            boolean approved = decision.getBoolean("ok");
            // decide can still refuse, for example when the signed user sub is the requester; then
            // false is returned and no audit row is written.
            if (!approvals.decide(request.getLong("requestId"), decision.getLong("sub"), approved)) {
                return false;
            }
            // The audit row names the deciding user from the token and the node of the request,
            // with the action derived from the signed ok flag.
            new AuditEvents(db.connection()).record(decision.getLong("sub"), request.getLong("nodeId"),
                    approved ? "approved" : "refused", "request " + request.getLong("requestId") + " on cloud.example");
            return true;
        }
    }

    /**
     * Returns the lowercase hex of the SHA-256 of the UTF-8 bytes, always 64 characters, and the
     * same text always gives the same value.
     */
    static String fingerprint(String command) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(command.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Hide credential syntax in the command sent for an approval decision.
     */
    static String hidePasswords(String command) {
        String result = URL_PASSWORD.matcher(command).replaceAll("$1***@");
        result = SHORT_PASSWORD.matcher(result).replaceAll("$1***");
        return NAMED_SECRET.matcher(result).replaceAll("$1$2***");
    }

    private static Thread daemon(Runnable work, String name) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        return thread;
    }
}
