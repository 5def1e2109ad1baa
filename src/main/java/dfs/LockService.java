/*
 * Starts a lock server on a port, or asks a running one on localhost to stop, chosen by the first
 * argument. Starting constructs a LockServer with the parsed port. Stopping looks up the stub
 * bound as LockService in the local registry on that port and calls its remote stop. Failures
 * print a message and return.
 */
package dfs;

import dfs.lockservice.LockConnector;
import dfs.lockservice.LockServer;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class LockService
{
    private static final String SERVICE_NAME = "LockService";

    private static LockServer lockServer = null;

    public static void main(String[] args)
    {
        System.out.println("LockService v0.1\n");

        try
        {
            // Both start and stop take exactly two arguments, so only args[0] tells the two
            // branches apart.
            if (args.length == 2 && args[0].equals("start"))
            {
                // start LockService

                try
                {
                    lockServer = new LockServer(Integer.parseInt(args[1]));
                }
                catch (RemoteException e)
                {
                    System.out.println("Error: Cannot start service " + SERVICE_NAME + " at port " + args[1] + "!");
                }
            }
            else if (args.length == 2 && args[0].equals("stop"))
            {
                // stop LockService

                try
                {
                    // getRegistry does not connect by itself; a missing registry or binding shows
                    // up at lookup or stop as one of the caught exceptions.
                    Registry serverRegistry = LocateRegistry.getRegistry("localhost",Integer.valueOf(args[1]));
                    LockConnector server = (LockConnector) serverRegistry.lookup(SERVICE_NAME);
                    server.stop();
                    System.out.println("Stop command sent to local service " + SERVICE_NAME + " at port " + args[1] + ".");
                }
                catch (NotBoundException | RemoteException e)
                {
                    System.out.println("Error: Cannot connect to local service " + SERVICE_NAME + " at port " + args[1] + "!");
                }
            }
            else
            {
                System.out.println("Error: Wrong arguments!");
            }
        }
        catch (NumberFormatException e)
        {
            System.out.println("Error: Wrong argument format!");
        }
    }
}
