/*
 * Command-line entry point that looks up the DFS service in the RMI registry at the host and port
 * given as its two arguments and runs a ClientTask shell on the remote stub it gets back. Each
 * failure ends in one printed error line instead of an exception: a wrong argument count, a port
 * that is not a number, or a registry or name that cannot be reached.
 */
package dfs;

import dfs.client.ClientTask;
import dfs.dfsservice.DFSConnector;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class DFSClient
{
    private static final String SERVICE_NAME = "DFSService";

    public static void main(String[] args)
    {
        System.out.println("DFSClient v0.1\n");

        try
        {
            if (args.length == 2)
            {
                // connect to DFSService and run the user's shell on it

                try
                {
                    Registry serverRegistry = LocateRegistry.getRegistry(args[0],Integer.parseInt(args[1]));
                    // The name must match the one DFSServer binds itself under, "DFSService".
                    DFSConnector server = (DFSConnector) serverRegistry.lookup(SERVICE_NAME);
                    System.out.println("Connected to DFSService at " + args[0] + ":" + args[1] + ".");
                    new ClientTask(server).run();
                }
                catch (NotBoundException | RemoteException e)
                {
                    System.out.println("Error: Cannot connect to service " + SERVICE_NAME + " at " + args[0] + ":" + args[1] + "!");
                }
            }
            else
            {
                System.out.println("Error: Wrong arguments!");
            }
        }
        catch (NumberFormatException e)
        {
            // Integer.parseInt throws this for a port such as "70x1", before any lookup is tried.
            System.out.println("Error: Wrong argument format!");
        }
    }
}
