// Stand-in for the course's DFS test, served in dfstest-0.1.jar: runs the DFS services of this project
// in its own process and checks each file system operation.
package dfstest;

import dfs.DFSService;
import dfs.ExtentService;
import dfs.LockService;
import dfs.dfsservice.DFSConnector;
import grading.test.AbstractTest;

import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.List;

public class DFSTest extends AbstractTest
{
    private static final String EXTENT_PORT = "6101";
    private static final String LOCK_PORT = "6102";
    private static final String DFS_PORT = "6103";

    @Override
    public String getVersion()
    {
        return "0.1";
    }

    @Override
    public void execute()
    {
        try
        {
            ExtentService.main(new String[] { "start", EXTENT_PORT, Files.createTempDirectory("dfstest").toString() });
            LockService.main(new String[] { "start", LOCK_PORT });
            DFSService.main(new String[] { "start", DFS_PORT, "localhost", EXTENT_PORT, "localhost", LOCK_PORT });

            DFSConnector dfs = (DFSConnector) LocateRegistry.getRegistry("localhost", Integer.parseInt(DFS_PORT)).lookup("DFSService");
            byte[] data = { 1, 2, 3 };
            check("mkdir", dfs.mkdir("/t/") && !dfs.mkdir("/t/"));
            check("put", dfs.put("/t/f", data));
            check("get", Arrays.equals(data, dfs.get("/t/f")) && dfs.get("/t/g") == null);
            check("dir", List.of("f").equals(dfs.dir("/t/")));
            check("delete", dfs.delete("/t/f") && dfs.get("/t/f") == null && !dfs.delete("/t/f"));
            check("rmdir", dfs.rmdir("/t/") && dfs.dir("/t/") == null);
        }
        catch (Exception e)
        {
            report("DFS ... FAILED: " + e);
        }
        finally
        {
            DFSService.main(new String[] { "stop", DFS_PORT });
            LockService.main(new String[] { "stop", LOCK_PORT });
            ExtentService.main(new String[] { "stop", EXTENT_PORT });
        }
    }

    private void check(String operation, boolean passed)
    {
        report(operation + " ... " + (passed ? "OK" : "FAILED"));
    }
}
