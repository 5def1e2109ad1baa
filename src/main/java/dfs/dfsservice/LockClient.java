/*
 * Caches locks from the lock service for this DFS service, tracking each name's state in one map
 * guarded by this object's monitor. acquire waits until a name is absent or FREE. It takes a FREE
 * name locally; otherwise it marks the name ACQUIRING and asks the lock service outside the
 * monitor. release only marks the name FREE and wakes the background run loop. That loop calls
 * doRelease, which flushes the extent of each FREE name and hands its lock back to the lock
 * service. stop ends the loop and does a last doRelease.
 */
package dfs.dfsservice;

import dfs.lockservice.LockConnector;
import dfs.process.AbstractProcess;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lock cache: a released lock stays with this service until doRelease() gives it back.
 */
public class LockClient extends AbstractProcess implements LockCache
{
    private enum State { ACQUIRING, HELD, FREE, RELEASING }

    private final LockConnector lockServer;
    private final ExtentCache extentCache;

    // every lock that this service has or is getting
    private final Map<String, State> locks = new HashMap<>();
    /**
     * Set by release and cleared by run, so the run loop makes one doRelease pass per wake-up that
     * follows at least one release.
     */
    private boolean freed = false;

    public LockClient(LockConnector lockServer, ExtentCache extentCache)
    {
        this.lockServer = lockServer;
        this.extentCache = extentCache;
    }

    @Override
    public void acquire(String lockName)
    {
        synchronized (this)
        {
            // ACQUIRING, HELD and RELEASING all block here. A lock that is being handed back must
            // leave the map before it can be asked for again.
            while (locks.containsKey(lockName) && locks.get(lockName) != State.FREE)
                waitForChange();

            // still cached here: no need to ask the lock service
            if (locks.get(lockName) == State.FREE)
            {
                locks.put(lockName, State.HELD);
                return;
            }
            locks.put(lockName, State.ACQUIRING);
        }

        // The remote acquire runs outside the monitor because it may block until another service
        // releases the lock. Holding the monitor during that wait would stall release and
        // doRelease here.
        try
        {
            lockServer.acquire(lockName);
            setState(lockName, State.HELD);
        }
        catch (RemoteException e)
        {
            // On failure the name is dropped, so waiters start over and mark it ACQUIRING
            // themselves instead of waiting on an acquire that will never finish.
            setState(lockName, null);
            throw new IllegalStateException("Cannot acquire lock " + lockName, e);
        }
    }

    @Override
    public synchronized void release(String lockName)
    {
        freed = true;
        setState(lockName, State.FREE);
    }

    @Override
    public void doRelease()
    {
        List<String> names = new ArrayList<>();

        synchronized (this)
        {
            for (Map.Entry<String, State> lock : locks.entrySet())
                if (lock.getValue() == State.FREE)
                {
                    lock.setValue(State.RELEASING);
                    names.add(lock.getKey());
                }
        }

        // write back the extent before the lock goes to another service
        for (String name : names)
        {
            try
            {
                extentCache.flush(name);
                lockServer.release(name);
            }
            catch (RemoteException e)
            {
                throw new IllegalStateException("Cannot release lock " + name, e);
            }
            finally
            {
                setState(name, null);
            }
        }
    }

    @Override
    public void run()
    {
        while (isRunning())
        {
            synchronized (this)
            {
                while (!freed && isRunning())
                    waitForChange();
                freed = false;
            }
            doRelease();
        }
    }

    @Override
    public void stop()
    {
        super.stop();
        synchronized (this)
        {
            notifyAll();
        }
        doRelease();
    }

    // a null state drops the lock from the cache
    private synchronized void setState(String lockName, State state)
    {
        if (state == null)
            locks.remove(lockName);
        else
            locks.put(lockName, state);
        notifyAll();
    }

    private void waitForChange()
    {
        try
        {
            wait();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for a lock", e);
        }
    }
}
