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

    @TempDir
    Path folder;

    private ExtentConnector start() throws Exception
    {
        ExtentService.main(new String[] { "start", PORT, folder.toString() });
        return (ExtentConnector) LocateRegistry.getRegistry("localhost", Integer.parseInt(PORT)).lookup("ExtentService");
    }

    @Test
    void extentsArePutReadDeletedAndOutliveARestart() throws Exception
    {
        ExtentConnector extents = start();
        assertArrayEquals(new byte[0], extents.get("/"));
        assertNull(extents.get("/a/f"));
        assertTrue(extents.put("/a/f", new byte[] { 4, 2 }));
        assertTrue(extents.put("/gone", new byte[] { 1 }));
        assertTrue(extents.put("/gone", null));
        assertNull(extents.get("/gone"));
        ExtentService.main(new String[] { "stop", PORT });

        extents = start();
        assertArrayEquals(new byte[] { 4, 2 }, extents.get("/a/f"));
        assertNull(extents.get("/gone"));
        ExtentService.main(new String[] { "stop", PORT });
    }
}
