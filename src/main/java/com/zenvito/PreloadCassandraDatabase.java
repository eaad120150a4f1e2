/*
 * Loads CQL statements into a Cassandra cluster from the regular files in one directory. main
 * connects with the host and port arguments and gets sorted file paths from
 * readFileNamesFromDirectory. It reads each file's lines with readFileContents and runs the
 * statements one at a time on a single session. Files run in the natural string order of their
 * absolute paths, so file names decide the loading order. The session and cluster are closed in a
 * finally block whether or not loading fails.
 */
package com.zenvito;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class PreloadCassandraDatabase {
    /**
     * Returns the sorted absolute paths; the short-name list is only built for the log line. If
     * the path is not a listable directory, listFiles returns null, the loop throws, the inner
     * catch logs it, and an empty list is returned.
     */
    public static LinkedList<String> readFileNamesFromDirectory(String path) {
        System.out.println("[PreloadCassandraDatabase] Directory to scan: " + path);
        LinkedList<String> fileNamesAbsolute = new LinkedList<String>();
        LinkedList<String> fileNamesShort = new LinkedList<String>();

        try {
            File[] files = new File(path).listFiles();
            try {
                for(File file : files) {
                    if (file.isFile()) {
                        fileNamesAbsolute.add(file.getAbsolutePath());
                        fileNamesShort.add(file.getName());
                    }
                }
            }
            catch(Exception e) {
                System.out.println("[PreloadCassandraDatabase] Directory scanning failed for: " + path);
                e.printStackTrace();
            }

            Collections.sort(fileNamesAbsolute);
            Collections.sort(fileNamesShort);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        System.out.println("[PreloadCassandraDatabase] File added from directory: " + fileNamesShort);
        return fileNamesAbsolute;
    }

    public static List<String> readFileContents(String fileName) {
        List<String> fileContents = new ArrayList<String>();
        System.out.println("[PreloadCassandraDatabase] Reading file: " + fileName);
        File f = new File(fileName);
        // Lines are stored without their terminators. On an IOException the lines read so far,
        // possibly none, are returned, so an unreadable file runs nothing instead of stopping the
        // load.
        try (BufferedReader b = new BufferedReader(new FileReader(f))) {

            String readLine = "";
            while ((readLine = b.readLine()) != null) {
                fileContents.add(readLine);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("[PreloadCassandraDatabase] Reading file completed: " + fileContents);
        return fileContents;
    }

    public static void main(String [] args) {
        // Needs host, port and directory in that order; extra arguments are ignored.
        if (Objects.isNull(args) || args.length < 3 ) {
            System.out.println("[PreloadCassandraDatabase] Usage: java -jar PreloadCassandra.jar hostname port /path/to/cql/files");
            return;
        }

        Cluster cluster = null;
        Session session = null;
        try {
            // A non-numeric port makes parseInt throw, which the outer catch reports before
            // anything is executed.
            cluster = Cluster.builder().addContactPoint(args[0]).withPort(Integer.parseInt(args[1])).build();
            session = cluster.connect();

            LinkedList<String> fileNames = readFileNamesFromDirectory(args[2]);
            for(String fileName: fileNames) {
                List<String> fileContents = readFileContents(fileName);
                // Lines are joined until one ends with ';' or the file ends, so a statement may
                // span lines; blank lines are skipped.
                String statement = "";
                for(int i = 0; i < fileContents.size(); i++) {
                    statement += fileContents.get(i) + "\n";
                    // && binds tighter than ||, so text is held back while it is blank, or while
                    // it lacks a final ';' and more lines remain. For lines "CREATE TABLE t (" and
                    // "id int PRIMARY KEY);", the first is held and the joined pair is executed. A
                    // fragment on the last line runs even without ';'.
                    if (statement.trim().isEmpty() || !statement.trim().endsWith(";") && i < fileContents.size() - 1) continue;
                    String line = statement.trim();
                    statement = "";
                    System.out.println("[PreloadCassandraDatabase] Executing Query: " + line);
                    // A failing statement throws, which skips the rest of this file and every
                    // later file.
                    ResultSet rs = session.execute(line);
                    if (Objects.nonNull(rs)) {
                        // Statements that return no rows, such as schema changes and inserts, take
                        // the "returned nothing" branch; the count is of returned rows.
                        List<Row> all = rs.all();
                        if (!Objects.isNull(all) && all.size() != 0) {
                            System.out.println("[PreloadCassandraDatabase] Query executed, total rows affected: " + all.size());
                        }
                        else {
                            System.out.println("[PreloadCassandraDatabase] Query executed but returned nothing.");
                        }
                    }
                    else {
                        System.out.println("[PreloadCassandraDatabase] Query execution failed... ???");
                    }
                }
            }
            System.out.println("[PreloadCassandraDatabase] CQL files executed successfully!");
        }
        catch(Exception e) {
            System.out.println("[PreloadCassandraDatabase] CQL Execution failed: " + e.getMessage());
        }
        finally {
            // The null checks cover a failure in build or connect, before both objects exist.
            if (!Objects.isNull(session)) session.close();
            if (!Objects.isNull(cluster)) cluster.close();
            System.out.println("[PreloadCassandraDatabase] Cluster and Session connection closed!");
        }
    }
}
