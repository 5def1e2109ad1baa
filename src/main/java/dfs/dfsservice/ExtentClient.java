/*
 * Keeps whole extents in memory for the DFS service. get fetches an extent from the extent service
 * on its first read and answers from the map after that. put only changes the map and marks the id
 * dirty. flush drops the id from the map and writes it back to the extent service only when it is
 * dirty. LockClient flushes a lock's name before it gives that lock back, so the next holder reads
 * the written-back extent.
 */
package dfs.dfsservice;

import dfs.extentservice.ExtentConnector;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Write-back cache of whole extents; a cached null is a deleted extent.
 */
public class ExtentClient implements ExtentCache
{
    private final ExtentConnector extentServer;

    private final Map<String, byte[]> extents = new HashMap<>();
    private final Set<String> dirty = new HashSet<>();

    public ExtentClient(ExtentConnector extentServer)
    {
        this.extentServer = extentServer;
    }

    @Override
    public synchronized byte[] get(String fileId)
    {
        // The check is containsKey rather than a null test, so a cached null (a deleted or
        // never-created extent) is answered without another remote call.
        if (!extents.containsKey(fileId))
        {
            try
            {
                extents.put(fileId, extentServer.get(fileId));
            }
            catch (RemoteException e)
            {
                throw new IllegalStateException("Cannot read extent " + fileId, e);
            }
        }
        return extents.get(fileId);
    }

    @Override
    public synchronized boolean put(String fileId, byte[] buf)
    {
        extents.put(fileId, buf);
        dirty.add(fileId);
        return true;
    }

    @Override
    public synchronized void flush(String fileId)
    {
        byte[] buf = extents.remove(fileId);

        try
        {
            if (dirty.remove(fileId))
                extentServer.put(fileId, buf);
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException("Cannot write extent " + fileId, e);
        }
    }
}
