/*
 * Keeps a tree of named nodes of several kinds in tbTreeNodes over a JDBC connection supplied by
 * the caller. Each row points to its parent through ParentNodeID, which is NULL for a top-level
 * node. Create, update and move stamp UTC times. Move allows only groups to hold children or sit
 * at the top and refuses to form a cycle. Delete refuses a node that still has children or vault
 * entries and first removes its approval rows.
 */
package brarevan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The shared tree — groups, servers and devices, and the small JSON payload each node carries.
 */
public final class TreeNodes
{
	/**
	 * The caller owns this connection; nothing here closes it.
	 */
	private final Connection connection;

	public TreeNodes(Connection connection)
	{
		this.connection = connection;
	}

	/** I create a node and return its new id. */
	public long create(long parentNodeId, String name, String kind, JSONObject payload) throws Exception
	{
		try (PreparedStatement ps = connection.prepareStatement(
			"INSERT INTO tbTreeNodes (ParentNodeID, Name, Kind, Payload, CreatedAt, UpdatedAt) VALUES (?,?,?,?,?,?)",
			Statement.RETURN_GENERATED_KEYS))
		{
			// A parent id of zero or below is stored as NULL, which makes the node top-level.
			if (parentNodeId > 0)
				ps.setLong(1, parentNodeId);
			else
				ps.setNull(1, java.sql.Types.INTEGER);
			ps.setString(2, name);
			ps.setString(3, kind);
			// A null payload is stored as "{}", so listAll can always parse the column as JSON.
			ps.setString(4, payload == null ? "{}" : payload.toString());
			// CreatedAt and UpdatedAt both start at the current UTC time.
			ps.setString(5, ThinTime.nowUtc());
			ps.setString(6, ThinTime.nowUtc());
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys())
			{
				// RETURN_GENERATED_KEYS yields the NodeID that the database assigned to the new
				// row.
				keys.next();
				return keys.getLong(1);
			}
		}
	}

	/** I rename a node and replace its payload. Returns whether it existed. */
	public boolean update(long nodeId, String name, JSONObject payload) throws Exception
	{
		try (PreparedStatement ps =
			connection.prepareStatement("UPDATE tbTreeNodes SET Name=?, Payload=?, UpdatedAt=? WHERE NodeID=?"))
		{
			ps.setString(1, name);
			ps.setString(2, payload == null ? "{}" : payload.toString());
			ps.setString(3, ThinTime.nowUtc());
			ps.setLong(4, nodeId);
			// Returns false when no row has the id; kind and parent are never changed here.
			return ps.executeUpdate() == 1;
		}
	}

	/** I move an inventory item, but only into a group — only a group may sit at the top, a move
	 *  below a non-group is refused, as is a move into itself or a descendant. */
	public void move(long nodeId, long parentNodeId) throws Exception
	{
		String kind = kindOf(nodeId);
		if (kind == null)
			throw new IllegalArgumentException("Node does not exist.");

		if (parentNodeId <= 0)
		{
			if (!"group".equals(kind))
				throw new IllegalArgumentException("Servers and devices must live inside a group.");
		}
		else
		{
			// A parent that does not exist makes kindOf return null, so it is refused with the
			// same message as a non-group.
			if (!"group".equals(kindOf(parentNodeId)))
				throw new IllegalArgumentException("Items can only be moved into a group.");
			// Walk the target's ancestry and refuse if it reaches this node (a group moved into itself).
			long node = parentNodeId;
			int guard = 0;
			while (node > 0)
			{
				if (node == nodeId || guard++ >= Access.MAX_DEPTH)
					throw new IllegalArgumentException("A group cannot be moved into itself.");
				node = parentOf(node);
			}
		}
		try (PreparedStatement ps =
			connection.prepareStatement("UPDATE tbTreeNodes SET ParentNodeID=?, UpdatedAt=? WHERE NodeID=?"))
		{
			// Moving a group to the top stores NULL rather than 0.
			if (parentNodeId > 0)
				ps.setLong(1, parentNodeId);
			else
				ps.setNull(1, java.sql.Types.INTEGER);
			ps.setString(2, ThinTime.nowUtc());
			ps.setLong(3, nodeId);
			ps.executeUpdate();
		}
	}

	private String kindOf (long nodeId) throws Exception
	{
		try (PreparedStatement ps = connection.prepareStatement("SELECT Kind FROM tbTreeNodes WHERE NodeID=?"))
		{
			ps.setLong(1, nodeId);
			try (ResultSet rs = ps.executeQuery())
			{
				// Returns null when the node does not exist, which move treats as a missing node.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** I delete a node. Refused when it still has children or vault entries. */
	public boolean delete (long nodeId) throws Exception
	{
		// One query adds the child count to the vault-entry count; any non-zero total refuses the
		// delete.
		try (PreparedStatement ps = connection.prepareStatement(
			"SELECT (SELECT COUNT(*) FROM tbTreeNodes WHERE ParentNodeID=?)"
				+ " + (SELECT COUNT(*) FROM tbVaultEntries WHERE NodeID=?)"))
		{
			ps.setLong(1, nodeId);
			ps.setLong(2, nodeId);
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				if (rs.getInt(1) > 0)
					throw new IllegalStateException(
						"The group still has servers, groups or secrets. Remove them first.");
			}
		}
		// Approval rules and requests for the node do not block the delete; they go with it.
		for (String table : new String[]{"tbApprovalRules", "tbApprovalRequests"})
		{
			// The table name comes only from the fixed array above, never from input.
			try (PreparedStatement ps = connection.prepareStatement("DELETE FROM " + table + " WHERE NodeID=?"))
			{
				ps.setLong(1, nodeId);
				ps.executeUpdate();
			}
		}
		try (PreparedStatement ps = connection.prepareStatement("DELETE FROM tbTreeNodes WHERE NodeID=?"))
		{
			ps.setLong(1, nodeId);
			// True only when the node's row was actually removed.
			return ps.executeUpdate() == 1;
		}
	}

	/** Whether a node exists. */
	public boolean exists(long nodeId) throws Exception
	{
		try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM tbTreeNodes WHERE NodeID=?"))
		{
			ps.setLong(1, nodeId);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next();
			}
		}
	}

	/** I build a node's path from the root, e.g. "Production / Web Tier / web01", walking at most
	 *  64 levels up. */
	public String pathOf (long nodeId) throws Exception
	{
		// The path is built from the node upward, each name placed in front: web01, then "Web Tier
		// / web01", then "Production / Web Tier / web01". A missing start node gives an empty
		// string, a missing ancestor returns what has been built so far, and a NULL parent reads
		// as 0 and ends the loop. Past 64 levels only the lowest 64 names are kept.
		String path = "";
		long current = nodeId;
		try (PreparedStatement ps = connection.prepareStatement(
			"SELECT Name, ParentNodeID FROM tbTreeNodes WHERE NodeID=?"))
		{
			for (int guard = 0; current > 0 && guard < Access.MAX_DEPTH; guard++)
			{
				ps.setLong(1, current);
				try (ResultSet rs = ps.executeQuery())
				{
					if (!rs.next())
						return path;
					path = path.isEmpty() ? rs.getString("Name")
						: rs.getString("Name") + " / " + path;
					current = rs.getLong("ParentNodeID");
				}
			}
		}
		return path;
	}

	/** I return the parent of a node, or 0 for the top. */
	public long parentOf (long nodeId) throws Exception
	{
		try (PreparedStatement ps =
			connection.prepareStatement("SELECT ParentNodeID FROM tbTreeNodes WHERE NodeID=?"))
		{
			ps.setLong(1, nodeId);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
					return 0;
				long parent = rs.getLong(1);
				// getLong reads NULL as 0, and wasNull confirms it. A missing node also gives 0,
				// the same as a top-level one.
				return rs.wasNull() ? 0 : parent;
			}
		}
	}

	/** Every node, ordered by id. */
	public List<JSONObject> listAll () throws Exception
	{
		List<JSONObject> nodes = new ArrayList<>();
		try (Statement s = connection.createStatement();
			ResultSet rs = s.executeQuery("SELECT * FROM tbTreeNodes ORDER BY NodeID"))
		{
			while (rs.next())
			{
				JSONObject node = new JSONObject();
				node.put("nodeId", rs.getLong("NodeID"));
				long parent = rs.getLong("ParentNodeID");
				// A top-level node reports JSON null rather than 0.
				node.put("parentNodeId", rs.wasNull() ? JSONObject.NULL : parent);
				node.put("name", rs.getString("Name"));
				node.put("kind", rs.getString("Kind"));
				// The stored text is parsed back into a JSON object, so text that is not valid
				// JSON would make the listing throw.
				node.put("payload", new JSONObject(rs.getString("Payload")));
				node.put("updatedAt", rs.getString("UpdatedAt"));
				nodes.add(node);
			}
		}
		return nodes;
	}
}
