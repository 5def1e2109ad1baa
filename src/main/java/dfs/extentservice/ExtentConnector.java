/*
 * Remote interface of the extent store, which maps string ids to whole byte arrays.
 */
package dfs.extentservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ExtentConnector extends Remote
{
    byte[] get(String fileId) throws RemoteException;

    // a null buf deletes the extent
    boolean put(String fileId, byte[] buf) throws RemoteException;

    void stop() throws RemoteException;
}
