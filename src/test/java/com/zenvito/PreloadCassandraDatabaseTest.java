package com.zenvito;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;

// Runs against the Cassandra server of cassandra/ on 127.0.0.1:9042 (see README.md).
public class PreloadCassandraDatabaseTest {
    /**
     * Gives each test a fresh empty directory, so one test's files never appear in another test's
     * scan.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Redirects System.out to a buffer. The finally block restores the console even if main
     * throws.
     */
    private String run(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Autoflush makes each println reach the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            PreloadCassandraDatabase.main(args);
        }
        finally {
            System.setOut(original);
        }
        return out.toString();
    }

    /**
     * Each line is written followed by a line separator. Passing no lines creates an empty file.
     */
    private void write(String name, String... lines) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), Arrays.asList(lines));
    }

    @Test
    public void fewerThanThreeArgumentsPrintUsageAndConnectToNothing() {
        String out = run("127.0.0.1", "9042");
        assertEquals("[PreloadCassandraDatabase] Usage: java -jar PreloadCassandra.jar hostname port /path/to/cql/files", out.trim());
    }

    @Test
    public void filesRunInPathOrderAndLoadTheRows() throws Exception {
        // Written before 01_schema.cql, so the test passes only if files run in sorted path order
        // rather than creation order.
        write("02_data.cql",
                "INSERT INTO preload_job.users (id, name) VALUES (1, 'Ann');",
                "INSERT INTO preload_job.users (id, name) VALUES (2, 'Bob');",
                "SELECT * FROM preload_job.users;");
        // The blank line and the CREATE TABLE split over two lines must still run, or the inserts
        // would fail.
        write("01_schema.cql",
                "DROP KEYSPACE IF EXISTS preload_job;",
                "CREATE KEYSPACE IF NOT EXISTS preload_job WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};",
                "",
                "CREATE TABLE IF NOT EXISTS preload_job.users (id int PRIMARY KEY,",
                "    name text);");

        String out = run("127.0.0.1", "9042", folder.getRoot().getPath());
        assertTrue(out, out.contains("Query executed, total rows affected: 2"));
        assertTrue(out, out.contains("CQL files executed successfully!"));

        // A separate driver connection confirms the rows were really stored, binding 2 to the
        // placeholder.
        try (Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").withPort(9042).build();
             Session session = cluster.connect()) {
            assertEquals("Bob", session.execute("SELECT name FROM preload_job.users WHERE id = ?", 2).one().getString("name"));
        }
    }

    @Test
    public void aRejectedStatementStopsTheRunAndClosesTheConnection() throws Exception {
        // CREATE fails because the keyspace does not exist. The following SELECT must never be
        // reported as executing.
        write("01.cql", "CREATE TABLE no_such_keyspace.t (id int PRIMARY KEY);", "SELECT * FROM system.local;");

        String out = run("127.0.0.1", "9042", folder.getRoot().getPath());
        assertTrue(out, out.contains("CQL Execution failed: "));
        assertFalse(out, out.contains("Executing Query: SELECT"));
        assertTrue(out, out.contains("Cluster and Session connection closed!"));
    }

    @Test
    public void directoryScanListsOnlyFilesSortedAndNothingForAMissingFolder() throws Exception {
        // Written out of order to check the sorting. The subdirectory c must be left out of the
        // listing.
        write("b.cql");
        write("a.cql");
        folder.newFolder("c");
        String root = folder.getRoot().getAbsolutePath();

        assertEquals(Arrays.asList(root + File.separator + "a.cql", root + File.separator + "b.cql"),
                PreloadCassandraDatabase.readFileNamesFromDirectory(root));
        // A missing folder yields an empty list, not an exception.
        assertEquals(Collections.emptyList(), PreloadCassandraDatabase.readFileNamesFromDirectory(root + File.separator + "missing"));
    }
}
