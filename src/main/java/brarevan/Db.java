/*
 * Opens one SQLite connection for the program, enables foreign key checks and a 5 second wait on a
 * locked database, and brings the schema up to SCHEMA_VERSION before the Db is returned. Migration
 * keeps applied versions in tbSchemaVersion and runs the bundled schema.sql statement by statement
 * when the highest stored version is lower. Other classes reach the database through connection(),
 * which hands out this same connection each time.
 */
package brarevan;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/** SQLite database of this program. */
public final class Db {
    /** Version recorded in tbSchemaVersion. */
    public static final int SCHEMA_VERSION = 2;

    private final Connection connection;

    private Db(Connection connection) {
        this.connection = connection;
    }

    /** Open the database, turn foreign keys on, wait briefly on contention, and migrate. */
    public static Db open(Path path) throws Exception {
        // Missing parent folders are created first so the database file can be created inside
        // them.
        Files.createDirectories(path.toAbsolutePath().getParent());
        // Loads the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite URL.
        Class.forName("org.sqlite.JDBC");
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + path.toAbsolutePath());
        try (Statement setup = connection.createStatement()) {
            setup.execute("PRAGMA foreign_keys = ON");
            // Waits up to 5000 ms for a lock held by another connection before a statement fails
            // as busy.
            setup.execute("PRAGMA busy_timeout = 5000");
        }
        Db db = new Db(connection);
        db.migrate();
        return db;
    }

    public Connection connection() {
        return connection;
    }

    /** Apply schema.sql once if the highest recorded version is older than this program. */
    private void migrate() throws Exception {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS tbSchemaVersion ("
                    + "SchemaVersionID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "Version INTEGER NOT NULL UNIQUE, "
                    + "AppliedAt TEXT NOT NULL)");
            int current = 0;
            // COALESCE turns an empty table into 0, so a new database always runs the script.
            try (ResultSet row = statement.executeQuery("SELECT COALESCE(MAX(Version), 0) FROM tbSchemaVersion")) {
                if (row.next()) current = row.getInt(1);
            }
            if (current >= SCHEMA_VERSION) return;
            String script;
            try (InputStream input = Db.class.getResourceAsStream("schema.sql")) {
                if (input == null) throw new IllegalStateException("schema.sql is missing from the jar");
                script = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            StringBuilder withoutComments = new StringBuilder();
            // Only lines whose first non-space characters are -- are dropped; a -- after code on
            // the same line stays in the statement.
            for (String line : script.split("\\R")) {
                if (!line.trim().startsWith("--")) withoutComments.append(line).append('\n');
            }
            // Statements are split at every semicolon, so the script can hold none inside a string
            // literal or a trigger body.
            for (String sql : withoutComments.toString().split(";")) {
                if (!sql.isBlank()) statement.execute(sql.trim());
            }
            // The version row is written only after every statement has succeeded; if one fails no
            // row is added and the next open runs the whole script again, so its statements must
            // tolerate objects that already exist.
            statement.execute("INSERT INTO tbSchemaVersion (Version, AppliedAt) VALUES ("
                    + SCHEMA_VERSION + ", '" + ThinTime.nowUtc() + "')");
        }
    }

    public void close() throws Exception {
        connection.close();
    }
}
