/*
 * Checks that a lock held by one caller blocks a second acquire of the same name until it is
 * released, while a different name can still be taken.
 */
package dfs;

import dfs.lockservice.LockConnector;
import org.junit.jupiter.api.Test;

import java.rmi.registry.LocateRegistry;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class LockServiceTest
{
    private static final String PORT = "7002";

    @Test
    void aHeldLockWaitsForItsReleaseAndOthersAreFree() throws Exception
    {
        LockService.main(new String[] { "start", PORT });
        LockConnector locks = (LockConnector) LocateRegistry.getRegistry("localhost", Integer.parseInt(PORT)).lookup("LockService");
        try
        {
            locks.acquire("/a/");
            CompletableFuture<Void> second = CompletableFuture.runAsync(() ->
            {
                try
                {
                    locks.acquire("/a/");
                }
                catch (Exception e)
                {
                    throw new IllegalStateException(e);
                }
            });

            locks.acquire("/b/");
            // The 300 ms pause gives the second acquire time to finish if it were not blocked, and
            // finishing would fail the next assertion.
            Thread.sleep(300);
            assertFalse(second.isDone());

            locks.release("/a/");
            // Waits up to 5 seconds for the release to wake the blocked acquire; a timeout throws
            // and fails the test.
            second.get(5, TimeUnit.SECONDS);
        }
        finally
        {
            LockService.main(new String[] { "stop", PORT });
        }
    }
}
