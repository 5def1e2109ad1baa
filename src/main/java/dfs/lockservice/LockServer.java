/*
 * Grants named locks over RMI under the name LockService, one holder per name, keeping the held
 * names in a set guarded by this object's monitor. acquire waits on that monitor while the name is
 * in the set and then adds it. release removes the name and wakes every waiter, and each waiter
 * checks its own name again.
 */
package dfs.lockservice;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashSet;
import java.util.Set;

public class LockServer implements LockConnector
{
    private static final String SERVICE_NAME = "LockService";

    private final Registry registry;

    // names of the locks that are held
    private final Set<String> heldLocks = new HashSet<>();

    public LockServer(int port) throws RemoteException
    {
        registry = LocateRegistry.createRegistry(port);
        UnicastRemoteObject.exportObject(this, port);
        registry.rebind(SERVICE_NAME, this);
    }

    @Override
    public synchronized void acquire(String lockName) throws RemoteException
    {
        try
        {
            while (heldLocks.contains(lockName))
                wait();
        }
        catch (InterruptedException e)
        {
            // An interrupted wait reaches the caller as a RemoteException, and the lock is not
            // taken.
            throw new RemoteException("Interrupted while waiting for lock " + lockName, e);
        }
        heldLocks.add(lockName);
    }

    @Override
    public synchronized void release(String lockName)
    {
        heldLocks.remove(lockName);
        notifyAll();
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
}
