/*
 * Starts an extent server or asks a running one to stop, chosen by the first argument. "start"
 * takes a port and one more string, and hands both to the ExtentServer constructor. "stop" takes a
 * port and calls stop on the stub bound as ExtentService in the registry at localhost on that
 * port. Errors print a message instead of propagating.
 */
package dfs;

import dfs.extentservice.ExtentConnector;
import dfs.extentservice.ExtentServer;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class ExtentService
{
    private static final String SERVICE_NAME = "ExtentService";

    private static ExtentServer extentServer = null;

    public static void main(String[] args)
    {
        System.out.println("ExtentService v0.1\n");

        try
        {
            // Start needs three arguments, so start with two arguments, or stop with three, falls
            // through to the wrong-arguments message.
            if (args.length == 3 && args[0].equals("start"))
            {
                // start ExtentService

                try
                {
                    extentServer = new ExtentServer(Integer.parseInt(args[1]), args[2]);
                }
                catch (RemoteException e)
                {
                    System.out.println("Error: Cannot start service " + SERVICE_NAME + " at port " + args[1] + "!");
                }
            }
            else if (args.length == 2 && args[0].equals("stop"))
            {
                // stop ExtentService

                try
                {
                    // A non-numeric port makes Integer.valueOf throw NumberFormatException, which
                    // is caught by the outer handler, not the catch below.
                    Registry serverRegistry = LocateRegistry.getRegistry("localhost",Integer.valueOf(args[1]));
                    ExtentConnector server = (ExtentConnector) serverRegistry.lookup(SERVICE_NAME);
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
