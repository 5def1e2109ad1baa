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
    public synchronized byte[] get(String file_id)
    {
        if (!extents.containsKey(file_id))
        {
            try
            {
                extents.put(file_id, extentServer.get(file_id));
            }
            catch (RemoteException e)
            {
                throw new IllegalStateException("Cannot read extent " + file_id, e);
            }
        }
        return extents.get(file_id);
    }

    @Override
    public synchronized boolean put(String file_id, byte[] buf)
    {
        extents.put(file_id, buf);
        dirty.add(file_id);
        return true;
    }

    @Override
    public synchronized void flush(String file_id)
    {
        byte[] buf = extents.remove(file_id);

        try
        {
            if (dirty.remove(file_id))
                extentServer.put(file_id, buf);
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException("Cannot write extent " + file_id, e);
        }
    }
}
