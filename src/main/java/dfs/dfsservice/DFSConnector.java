package dfs.dfsservice;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Paths are absolute: a directory's ends with '/', a file's does not.
 */
public interface DFSConnector extends Remote
{
    // null when there is no such directory
    List<String> dir(String path) throws RemoteException;

    boolean mkdir(String path) throws RemoteException;

    boolean rmdir(String path) throws RemoteException;

    // null when there is no such file
    byte[] get(String path) throws RemoteException;

    boolean put(String path, byte[] data) throws RemoteException;

    boolean delete(String path) throws RemoteException;

    void stop() throws RemoteException;
}
