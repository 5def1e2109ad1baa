// Stand-in for the course's grading service interface: only the calls that dfs.Test and AbstractTest make.
package grading.service;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface GradingConnector extends Remote
{
    // version of the test class in the jar, or null when there is none
    String getVersion(String jarFilename, String testName) throws RemoteException;

    byte[] getJAR(String jarFilename) throws RemoteException;

    void sendReport(String testName, String report) throws RemoteException;
}
