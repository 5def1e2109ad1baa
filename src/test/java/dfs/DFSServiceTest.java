/*
 * Integration tests that start one extent service, one lock service and two DFS services in this
 * JVM on fixed local ports. They drive the services through RMI stubs and through the DFSClient
 * shell. All tests share the same services and extent folder, so each test works in its own
 * top-level directory (/ops/, /shared/, /full/, /docs/) and checks the root listing only with
 * contains.
 */
package dfs;

import dfs.dfsservice.DFSConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DFSServiceTest
{
    private static final String EXTENT_PORT = "7011";
    private static final String LOCK_PORT = "7012";
    private static final String DFS_PORT = "7013";
    private static final String OTHER_DFS_PORT = "7014";
    // a port that this process just gave up may still be closing
    private static final String RESTART_DFS_PORT = "7015";

    @TempDir
    static Path folder;

    @BeforeAll
    static void startServices()
    {
        ExtentService.main(new String[] { "start", EXTENT_PORT, folder.resolve("extents").toString() });
        LockService.main(new String[] { "start", LOCK_PORT });
        startDFS(DFS_PORT);
        startDFS(OTHER_DFS_PORT);
    }

    @AfterAll
    static void stopServices()
    {
        // The DFS service stops first because its stop returns cached locks and flushes extents
        // through the lock and extent services, which must still be running.
        DFSService.main(new String[] { "stop", DFS_PORT });
        LockService.main(new String[] { "stop", LOCK_PORT });
        ExtentService.main(new String[] { "stop", EXTENT_PORT });
    }

    private static void startDFS(String port)
    {
        DFSService.main(new String[] { "start", port, "localhost", EXTENT_PORT, "localhost", LOCK_PORT });
    }

    private static DFSConnector dfs(String port) throws Exception
    {
        return (DFSConnector) LocateRegistry.getRegistry("localhost", Integer.parseInt(port)).lookup("DFSService");
    }

    @Test
    void fileSystemOperations() throws Exception
    {
        DFSConnector dfs = dfs(DFS_PORT);
        assertTrue(dfs.mkdir("/ops/"));
        assertTrue(dfs.mkdir("/ops/sub/"));
        assertTrue(dfs.put("/ops/f", new byte[] { 1 }));
        assertTrue(dfs.put("/ops/f", new byte[] { 2, 3 }));
        assertTrue(dfs.dir("/").contains("ops/"));
        // Entries come back in the order they were added, so sub/ comes before f.
        assertEquals(List.of("sub/", "f"), dfs.dir("/ops/"));
        assertArrayEquals(new byte[] { 2, 3 }, dfs.get("/ops/f"));

        assertTrue(dfs.delete("/ops/f"));
        assertNull(dfs.get("/ops/f"));
        assertTrue(dfs.rmdir("/ops/sub/"));
        // /ops/ can only be removed once both of its entries are gone, because rmdir refuses a
        // directory with entries.
        assertTrue(dfs.rmdir("/ops/"));
        assertNull(dfs.dir("/ops/"));
        assertFalse(dfs.dir("/").contains("ops/"));
    }

    @Test
    void twoServicesShareDataThatOutlivesARestart() throws Exception
    {
        assertTrue(dfs(DFS_PORT).mkdir("/shared/"));
        assertTrue(dfs(DFS_PORT).put("/shared/f", new byte[] { 7 }));
        // The other DFS service sees the write even though the test released no lock itself. Its
        // acquire of /shared/ waits in the lock service until the first service's background loop
        // flushes the extent and returns the cached lock.
        assertEquals(List.of("f"), dfs(OTHER_DFS_PORT).dir("/shared/"));
        assertArrayEquals(new byte[] { 7 }, dfs(OTHER_DFS_PORT).get("/shared/f"));

        assertTrue(dfs(OTHER_DFS_PORT).put("/shared/f", new byte[] { 8 }));
        assertArrayEquals(new byte[] { 8 }, dfs(DFS_PORT).get("/shared/f"));

        // Stopping returns this service's cached locks and writes back its dirty extents, so a new
        // service on another port reads 8 from the extent service.
        DFSService.main(new String[] { "stop", OTHER_DFS_PORT });
        startDFS(RESTART_DFS_PORT);
        assertArrayEquals(new byte[] { 8 }, dfs(RESTART_DFS_PORT).get("/shared/f"));
        DFSService.main(new String[] { "stop", RESTART_DFS_PORT });
    }

    @Test
    void failingOperations() throws Exception
    {
        DFSConnector dfs = dfs(DFS_PORT);
        assertTrue(dfs.mkdir("/full/"));
        assertTrue(dfs.put("/full/f", new byte[0]));

        assertFalse(dfs.mkdir("/missing/d/"), "mkdir in a missing directory");
        assertFalse(dfs.mkdir("/full/"), "mkdir of a taken name");
        // parentOf("/") is the empty string, whose extent id maps to the root folder itself rather
        // than a regular file. entries therefore gives null and rmdir returns false.
        assertFalse(dfs.rmdir("/"), "rmdir of the root");
        assertFalse(dfs.rmdir("/missing/"), "rmdir of a missing directory");
        assertFalse(dfs.rmdir("/full/"), "rmdir of a directory with entries");
        assertFalse(dfs.put("/missing/f", new byte[0]), "put in a missing directory");
        assertFalse(dfs.delete("/full/g"), "delete of a missing file");
        assertNull(dfs.get("/full/g"));
        assertNull(dfs.dir("/missing/"));
        assertEquals(List.of("f"), dfs.dir("/full/"));
    }

    @Test
    void shellSession() throws Exception
    {
        Path local = Files.createDirectories(folder.resolve("local"));
        Path other = Files.createDirectories(folder.resolve("other"));
        Files.write(local.resolve("notes.txt"), "some notes\n".getBytes(StandardCharsets.UTF_8));
        // After rmdir docs, the next cd docs must fail, and frobnicate must be reported as an
        // unknown command; both are asserted below.
        String script = String.join("\n", "help", "mkdir docs", "cd docs", "lcd " + local, "put notes.txt", "dir",
                "lcd " + other, "get notes.txt", "ldir", "delete notes.txt", "cd ..", "rmdir docs", "cd docs", "frobnicate", "quit", "");

        // System.in and System.out are swapped for the run and restored in finally, so later tests
        // print to the console again.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try
        {
            System.setIn(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            // The shell runs on this thread through ClientTask.run, so the assertions below read
            // output that is already complete.
            DFSClient.main(new String[] { "localhost", DFS_PORT });
        }
        finally
        {
            System.setIn(in);
            System.setOut(out);
        }

        String shown = printed.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("quit   - Exit DFS"), shown);
        assertTrue(shown.contains("Creating remote directory /docs/ ... OK"), shown);
        assertTrue(shown.contains("to remote file /docs/notes.txt ... OK"), shown);
        assertTrue(shown.contains("Listing remote directory /docs/ ... OK\nnotes.txt\n"), shown);
        assertTrue(shown.contains("Listing local directory " + other + "/ ... OK\nnotes.txt\n"), shown);
        assertTrue(shown.contains("Deleting remote file /docs/notes.txt ... OK"), shown);
        assertTrue(shown.contains("Deleting remote directory /docs/ ... OK"), shown);
        assertTrue(shown.contains("Changing remote directory /docs/ ... FAILED"), shown);
        assertTrue(shown.contains("Unknown command!"), shown);
        // The file travels from local to /docs/notes.txt to other and must arrive byte for byte.
        assertArrayEquals(Files.readAllBytes(local.resolve("notes.txt")), Files.readAllBytes(other.resolve("notes.txt")));
    }
}
