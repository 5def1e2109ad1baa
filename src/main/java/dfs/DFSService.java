/*
 * Starts or stops a DFS server from the command line, depending on the first argument. For "start"
 * it expects its own port, then the host and port of an extent-service registry, then the host and
 * port of a lock-service registry. It looks up the extent service first, then the lock service,
 * and builds the DFS server only when both lookups returned a stub. For "stop" it looks up the
 * server in the registry at localhost on the given port and calls its remote stop method. Each
 * failure prints a message and ends the run rather than throwing.
 */
package dfs;

import dfs.dfsservice.DFSConnector;
import dfs.dfsservice.DFSServer;
import dfs.extentservice.ExtentConnector;
import dfs.lockservice.LockConnector;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class DFSService
{
    private static final String SERVICE_NAME = "DFSService";
    private static final String EXTENT_SERVICE_NAME = "ExtentService";
    private static final String LOCK_SERVICE_NAME = "LockService";

    /**
     * Holds the started server; it stays null when construction throws.
     */
    private static DFSServer dfsServer = null;

    public static void main(String[] args)
    {
        System.out.println("DSFService v0.1\n");

        try
        {
            // Needs exactly six arguments: start, own port, extent host, extent port, lock host
            // and lock port; any other count or first word falls to the wrong-arguments branch.
            if (args.length == 6 && args[0].equals("start"))
            {
                // start DFSService

                ExtentConnector extentServer = null;
                LockConnector lockServer = null;

                try
                {
                    // getRegistry only builds a stub and does not contact the host, so an
                    // unreachable or wrong registry shows up as a RemoteException from lookup. A
                    // non-numeric port throws NumberFormatException, which this catch does not
                    // take, so it reaches the outer handler.
                    Registry serverRegistry = LocateRegistry.getRegistry(args[2],Integer.parseInt(args[3]));
                    extentServer = (ExtentConnector) serverRegistry.lookup(EXTENT_SERVICE_NAME);
                    System.out.println("Connected to ExtentService at " + args[2] + ":" + args[3] + ".");
                }
                catch (NotBoundException | RemoteException e)
                {
                    System.out.println("Error: Cannot connect to service " + EXTENT_SERVICE_NAME + " at " + args[2] + ":" + args[3] + "!");
                }

                // The lock lookup is skipped once the extent lookup failed, so only the extent
                // error is printed.
                if (extentServer != null)
                {
                    try
                    {
                        Registry serverRegistry = LocateRegistry.getRegistry(args[4],Integer.parseInt(args[5]));
                        lockServer = (LockConnector) serverRegistry.lookup(LOCK_SERVICE_NAME);
                        System.out.println("Connected to LockService at " + args[4] + ":" + args[5] + ".");
                    }
                    catch (NotBoundException | RemoteException e)
                    {
                        System.out.println("Error: Cannot connect to service " + LOCK_SERVICE_NAME + " at " + args[4] + ":" + args[5] + "!");
                    }

                    if (lockServer != null)
                    {
                        try
                        {
                            dfsServer = new DFSServer(Integer.parseInt(args[1]), extentServer, lockServer);
                        }
                        catch (RemoteException e)
                        {
                            System.out.println("Error: Cannot start service " + SERVICE_NAME + " at port " + args[1] + "!");
                        }
                    }
                }
            }
            else if (args.length == 2 && args[0].equals("stop"))
            {
                // stop DFSService

                try
                {
                    // Stop only targets a registry on localhost, so the command has to run on the
                    // machine hosting the server.
                    Registry serverRegistry = LocateRegistry.getRegistry("localhost",Integer.valueOf(args[1]));
                    DFSConnector server = (DFSConnector) serverRegistry.lookup(SERVICE_NAME);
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
