/*
 * Tests Approvals and ApprovalRelay directly, with a fresh database for each test. Each test
 * starts with one pending request by user 2 for "restart" on a "Prod" server, under a rule added
 * by user 1. The relay checks answers against a new key pair and organization 7.
 */
package brarevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Statement;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules an approval rests on: expiry, and which cloud answers the relay applies. */
class ApprovalsTest {
    @TempDir
    Path dir;
    Db db;
    Approvals approvals;
    KeyPair cloudKeys;
    ApprovalRelay relay;
    long requestId;

    @BeforeEach
    void pendingRequest() throws Exception {
        db = Db.open(dir.resolve("team.db"));
        approvals = new Approvals(db.connection());
        long node = new TreeNodes(db.connection()).create(0, "Prod", "server", null);
        long rule = approvals.addRule(node, "Ask", new JSONObject(), 1);
        requestId = approvals.request(rule, node, 2, "restart", "why");
        cloudKeys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // Only apply is exercised here; the answers it receives are signed with cloudKeys.
        relay = new ApprovalRelay(null, new TokenVerifier(cloudKeys.getPublic(), 7), db, new Object());
    }

    /**
     * Builds a signed approval answer for the pending request, hashing the given command with
     * ApprovalRelay.fingerprint.
     */
    String answer(String command, long decider, int org) throws Exception {
        return ApiTest.sign(cloudKeys, new JSONObject().put("iss", TokenVerifier.ISSUER).put("kind", "approval")
                .put("org", org).put("req", requestId).put("hash", ApprovalRelay.fingerprint(command))
                .put("ok", true).put("sub", decider).put("exp", Instant.now().getEpochSecond() + 600));
    }

    @Test
    void approvalCannotBeUsedAfterItExpires() throws Exception {
        assertTrue(approvals.decide(requestId, 1, true));
        try (Statement st = db.connection().createStatement()) {
            // Every request row is set to expire in 2000, so the approved request is already past
            // its expiry when use is called.
            st.execute("UPDATE tbApprovalRequests SET ExpiresAt='2000-01-01 00:00:00'");
        }
        assertFalse(approvals.use(requestId, 2, 1, "restart"));
        assertEquals("expired", approvals.find(requestId).getString("status"));
    }

    @Test
    void relayAppliesOnlyAnswersForTheAskedCommandFromAnotherUser() throws Exception {
        // A hash of a different command and an answer decided by the requester (user 2) are both
        // ignored, an answer for org 8 throws, and the request stays pending; the correct answer
        // approves once, and replaying it returns false.
        assertFalse(relay.apply(answer("restart --force", 1, 7)));
        assertFalse(relay.apply(answer("restart", 2, 7)));
        assertThrows(IllegalArgumentException.class, () -> relay.apply(answer("restart", 1, 8)));
        assertEquals("pending", approvals.find(requestId).getString("status"));
        assertTrue(relay.apply(answer("restart", 1, 7)));
        assertEquals("approved", approvals.find(requestId).getString("status"));
        assertFalse(relay.apply(answer("restart", 1, 7)));
    }
}
