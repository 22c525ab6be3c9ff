/*
 * Turns the grant strings in verified token claims into a map from node to level, then answers
 * level questions by walking from a node up through its ancestors in TreeNodes and keeping the
 * highest grant met on the way. canView and canRun both go through levelOn.
 */
package brarevan;

import java.util.HashMap;
import java.util.Map;

/**
 * What one person is allowed to do, derived from their signed token.
 *
 * Grants are 'nodeId:level' pairs ('view' or 'run'). Access cascades: a
 * grant on a group covers everything below it, and nothing above it. An
 * admin may do everything, a viewer never gets more than viewing, and any
 * other role gets exactly what its grants say.
 */
public final class Access {
    /**
     * Levels are ordered so that Math.max keeps the stronger grant and canView can compare with
     * >=.
     */
    public static final int NONE = 0;
    public static final int VIEW = 1;
    public static final int RUN = 2;

    /**
     * Limits the upward walk, so a parent chain that cycles cannot loop forever; grants more than
     * 64 steps up are not seen.
     */
    static final int MAX_DEPTH = 64;

    private final TokenVerifier.Claims claims;
    private final Map<Long, Integer> grants = new HashMap<>();

    public Access(TokenVerifier.Claims claims) {
        this.claims = claims;
        for (String g : claims.getGrants()) {
            // Splits on the last colon, so "12:run" gives node 12 with RUN. Any other suffix
            // counts as VIEW. Strings with no colon, a leading colon or a non-numeric id are
            // skipped.
            int idx = g.lastIndexOf(':');
            if (idx <= 0) continue;
            long nodeId;
            try { nodeId = Long.parseLong(g.substring(0, idx)); }
            catch (NumberFormatException e) { continue; }
            int level = "run".equals(g.substring(idx + 1)) ? RUN : VIEW;
            // A node granted twice keeps the higher level.
            grants.merge(nodeId, level, Math::max);
        }
    }

    public boolean isAdmin() { return "admin".equals(claims.getRole()); }

    public int dailyLimit() { return claims.getDailyLimit(); }

    /** The level this person has on a node, inherited from any ancestor. */
    public int levelOn(TreeNodes tree, long nodeId) throws Exception {
        if (isAdmin()) return RUN;
        int best = NONE;
        long current = nodeId;
        // For example, node 9 under group 5 with grant "5:view" reaches VIEW on the second step;
        // the walk ends at an id of 0 or below.
        for (int depth = 0; current > 0 && depth < MAX_DEPTH; depth++) {
            best = Math.max(best, grants.getOrDefault(current, NONE));
            current = tree.parentOf(current);
        }
        if ("viewer".equals(claims.getRole()) && best > VIEW) best = VIEW;
        return best;
    }

    public boolean canView(TreeNodes tree, long nodeId) throws Exception {
        return levelOn(tree, nodeId) >= VIEW;
    }

    public boolean canRun(TreeNodes tree, long nodeId) throws Exception {
        return levelOn(tree, nodeId) == RUN;
    }
}
