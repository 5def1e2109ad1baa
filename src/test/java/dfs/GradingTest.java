/*
 * Starts the grading stub over target/grading and runs dfs.Test for dfstest.DFSTest. It checks
 * that test/dfstest-0.1.jar exists afterwards and that the printed report lists each DFS operation
 * as OK, with no warning.
 */
package dfs;

import grading.service.GradingServer;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;

class GradingTest
{
    @Test
    void testIsDownloadedRunAndReported() throws Exception
    {
        // needs -Djdk.net.hosts.file=stubs/hosts, which the build sets
        Files.deleteIfExists(Paths.get("test", "dfstest-0.1.jar"));
        new GradingServer("target/grading");

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try
        {
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            dfs.Test.main(new String[] { "dfstest.DFSTest" });
        }
        finally
        {
            System.setOut(out);
        }

        String shown = printed.toString(StandardCharsets.UTF_8);
        assertTrue(Files.exists(Paths.get("test", "dfstest-0.1.jar")));
        assertTrue(shown.contains("Report of dfstest.DFSTest:\nmkdir ... OK\nput ... OK\nget ... OK\ndir ... OK\ndelete ... OK\nrmdir ... OK\n"), shown);
        assertFalse(shown.contains("Warning"), shown);
    }
}
