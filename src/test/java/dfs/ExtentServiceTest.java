/*
 * Starts the extent service on a temporary folder and writes and deletes extents through RMI. It
 * then stops the service and starts a new one on another port over the same folder, to check that
 * both the written extents and the deletions persist.
 */
package dfs;

import dfs.extentservice.ExtentConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;

import static org.junit.jupiter.api.Assertions.*;

class ExtentServiceTest
{
    private static final String PORT = "7001";
    // a port that this process just gave up may still be closing
    private static final String RESTART_PORT = "7003";

    @TempDir
    Path folder;

    private ExtentConnector start(String port) throws Exception
    {
        ExtentService.main(new String[] { "start", port, folder.toString() });
        return (ExtentConnector) LocateRegistry.getRegistry("localhost", Integer.parseInt(port)).lookup("ExtentService");
    }

    @Test
    void extentsArePutReadDeletedAndOutliveARestart() throws Exception
    {
        ExtentConnector extents = start(PORT);
        // The constructor creates an empty extent for "/", so get gives an empty array, not null.
        assertArrayEquals(new byte[0], extents.get("/"));
        assertNull(extents.get("/a/f"));
        assertTrue(extents.put("/a/f", new byte[] { 4, 2 }));
        assertTrue(extents.put("/gone", new byte[] { 1 }));
        // A null put deletes the extent; the get on the restarted service later confirms it does
        // not come back.
        assertTrue(extents.put("/gone", null));
        assertNull(extents.get("/gone"));
        ExtentService.main(new String[] { "stop", PORT });

        extents = start(RESTART_PORT);
        assertArrayEquals(new byte[] { 4, 2 }, extents.get("/a/f"));
        assertNull(extents.get("/gone"));
        ExtentService.main(new String[] { "stop", RESTART_PORT });
    }
}
