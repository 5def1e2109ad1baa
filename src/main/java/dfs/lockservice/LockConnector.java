package dfs.lockservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface LockConnector extends Remote
{
    // blocks while another caller holds the lock
    void acquire(String lockName) throws RemoteException;

    void release(String lockName) throws RemoteException;

    void stop() throws RemoteException;
}
