// Stand-in for the grading framework's base class of a test.
package grading.test;

import grading.service.GradingConnector;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

public abstract class AbstractTest
{
    private static final String GRADING_SERVICE_NAME = "GradingService";

    private final StringBuilder report = new StringBuilder();

    public abstract String getVersion();

    // runs the test, writing its results with report()
    public abstract void execute();

    protected void report(String line)
    {
        System.out.println(line);
        report.append(line).append('\n');
    }

    public void sendReport(String hostname, int port)
    {
        try
        {
            GradingConnector gradingService = (GradingConnector) LocateRegistry.getRegistry(hostname, port).lookup(GRADING_SERVICE_NAME);
            gradingService.sendReport(getClass().getName(), report.toString());
            System.out.println("Report sent to the grading service.");
        }
        catch (NotBoundException | RemoteException e)
        {
            System.out.println("Warning: Grading service is unavailable, the report cannot be sent.");
        }
    }
}
