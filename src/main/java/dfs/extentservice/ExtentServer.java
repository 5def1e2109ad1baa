/*
 * Stores each extent as one file in a root folder and serves it over RMI under the name
 * ExtentService. Before exporting itself, the constructor creates the folder and, when none
 * exists, an empty extent for the id "/", so the root directory exists with no entries. get and
 * put are synchronized, so only one of them runs at a time.
 */
package dfs.extentservice;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class ExtentServer implements ExtentConnector
{
    private static final String SERVICE_NAME = "ExtentService";
    private static final String ROOT_ID = "/";

    private final Registry registry;
    private final Path rootPath;

    public ExtentServer(int port, String rootPath) throws RemoteException
    {
        try
        {
            // every extent is one file in the root folder
            this.rootPath = Files.createDirectories(Paths.get(rootPath));
            if (!Files.exists(file(ROOT_ID)))
                Files.write(file(ROOT_ID), new byte[0]);
        }
        catch (IOException e)
        {
            throw new RemoteException("Cannot use folder " + rootPath, e);
        }

        registry = LocateRegistry.createRegistry(port);
        UnicastRemoteObject.exportObject(this, port);
        registry.rebind(SERVICE_NAME, this);
    }

    @Override
    public synchronized byte[] get(String fileId) throws RemoteException
    {
        try
        {
            Path file = file(fileId);
            // A missing file reads as null, which is the same answer as for an extent that was
            // deleted.
            return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
        catch (IOException e)
        {
            throw new RemoteException("Cannot read extent " + fileId, e);
        }
    }

    @Override
    public synchronized boolean put(String fileId, byte[] buf)
    {
        try
        {
            if (buf == null)
                return Files.deleteIfExists(file(fileId));

            Files.write(file(fileId), buf);
            return true;
        }
        catch (IOException e)
        {
            // A failed write or delete is reported as false, whereas a failed read throws a
            // RemoteException.
            return false;
        }
    }

    @Override
    public void stop() throws RemoteException
    {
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

    // the id is a path: encode it as one file name
    private Path file(String fileId)
    {
        // URL encoding turns every '/' into %2F, so "/a/f" becomes the single file name %2Fa%2Ff
        // in the root folder, with no subfolders.
        return rootPath.resolve(URLEncoder.encode(fileId, StandardCharsets.UTF_8));
    }
}
