package dfs.dfsservice;

import dfs.extentservice.ExtentConnector;
import dfs.lockservice.LockConnector;

import java.nio.charset.StandardCharsets;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

/**
 * A directory is an extent that lists its entries, one a line; a subdirectory's entry ends with '/'.
 * The extent id and the lock name of each file and directory is its path.
 */
public class DFSServer implements DFSConnector
{
    private static final String SERVICE_NAME = "DFSService";

    private final Registry registry;
    private final ExtentCache extentCache;
    private final LockCache lockCache;

    public DFSServer(int port, ExtentConnector extentServer, LockConnector lockServer) throws RemoteException
    {
        registry = LocateRegistry.createRegistry(port);
        UnicastRemoteObject.exportObject(this, port);

        extentCache = new ExtentClient(extentServer);
        LockClient lockClient = new LockClient(lockServer, extentCache);
        lockCache = lockClient;
        new Thread(lockClient).start();

        registry.rebind(SERVICE_NAME, this);
    }

    @Override
    public List<String> dir(String path)
    {
        lockCache.acquire(path);
        try
        {
            return entries(path);
        }
        finally
        {
            lockCache.release(path);
        }
    }

    @Override
    public boolean mkdir(String path)
    {
        return changeEntry(path, new byte[0], false);
    }

    @Override
    public boolean rmdir(String path)
    {
        return changeEntry(path, null, false);
    }

    @Override
    public byte[] get(String path)
    {
        lockCache.acquire(path);
        try
        {
            return extentCache.get(path);
        }
        finally
        {
            lockCache.release(path);
        }
    }

    @Override
    public boolean put(String path, byte[] data)
    {
        return changeEntry(path, data, true);
    }

    @Override
    public boolean delete(String path)
    {
        return changeEntry(path, null, false);
    }

    @Override
    public void stop() throws RemoteException
    {
        lockCache.stop();
        try
        {
            registry.unbind(SERVICE_NAME);
        }
        catch (NotBoundException e)
        {
            // already unbound
        }
        UnicastRemoteObject.unexportObject(registry, true);
        UnicastRemoteObject.unexportObject(this, true);
    }

    /**
     * Writes the extent of path (null deletes it) and its entry in the parent directory, holding the parent's lock, then path's.
     * Only a listed entry is deleted, only an empty directory, and a listed one is written only when overwrite is set.
     */
    private boolean changeEntry(String path, byte[] data, boolean overwrite)
    {
        String parent = parentOf(path);
        String name = path.substring(parent.length());
        if (name.isEmpty())
            return false;

        lockCache.acquire(parent);
        lockCache.acquire(path);
        try
        {
            List<String> dir = entries(parent);
            if (dir == null)
                return false;

            boolean listed = dir.contains(name);
            if (data == null ? !listed : listed && !overwrite)
                return false;

            // a listed directory has an extent, which is empty when it has no entries
            if (data == null && name.endsWith("/") && extentCache.get(path).length > 0)
                return false;

            if (listed != (data != null))
            {
                if (data == null)
                    dir.remove(name);
                else
                    dir.add(name);
                extentCache.put(parent, String.join("\n", dir).getBytes(StandardCharsets.UTF_8));
            }
            extentCache.put(path, data);
            return true;
        }
        finally
        {
            lockCache.release(path);
            lockCache.release(parent);
        }
    }

    // the entries of a directory, or null when there is none
    private List<String> entries(String path)
    {
        byte[] data = extentCache.get(path);
        if (data == null)
            return null;

        List<String> dir = new ArrayList<>();
        for (String entry : new String(data, StandardCharsets.UTF_8).split("\n"))
            if (!entry.isEmpty())
                dir.add(entry);
        return dir;
    }

    // "/a/b/" and "/a/f" are in "/a/"
    private static String parentOf(String path)
    {
        return path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
    }
}
