// Stand-in for the course's grading service: serves the jars of a folder and prints each report it receives.
package grading.service;

import grading.test.AbstractTest;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class GradingServer implements GradingConnector
{
    private static final int PORT = 5555;
    private static final String SERVICE_NAME = "GradingService";

    private final Path jarPath;
    private final Registry registry;

    public GradingServer(String jarPath) throws RemoteException
    {
        this.jarPath = Paths.get(jarPath);
        registry = LocateRegistry.createRegistry(PORT);
        UnicastRemoteObject.exportObject(this, PORT);
        registry.rebind(SERVICE_NAME, this);
    }

    public static void main(String[] args) throws RemoteException
    {
        if (args.length == 1)
        {
            new GradingServer(args[0]);
            System.out.println("GradingService serves the jars of " + args[0] + " at port " + PORT + ".");
        }
        else
        {
            System.out.println("Error: Wrong arguments!");
        }
    }

    @Override
    public String getVersion(String jarFilename, String testName)
    {
        try (URLClassLoader loader = new URLClassLoader(new URL[] { jarPath.resolve(jarFilename).toUri().toURL() }))
        {
            return ((AbstractTest) loader.loadClass(testName).getDeclaredConstructor().newInstance()).getVersion();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public byte[] getJAR(String jarFilename) throws RemoteException
    {
        try
        {
            return Files.readAllBytes(jarPath.resolve(jarFilename));
        }
        catch (IOException e)
        {
            throw new RemoteException("No jar " + jarFilename, e);
        }
    }

    @Override
    public void sendReport(String testName, String report)
    {
        System.out.println("Report of " + testName + ":\n" + report);
    }
}
