/*
 * Runs one grading test, named by the class given as the only argument, from a jar kept in the
 * local test directory. It first asks a remote grading service for the current version of that
 * test, then loads the local jar and compares versions. A missing jar, an unloadable class or a
 * version mismatch each lead to downloading the jar from the grading service and overwriting the
 * local copy. Finally it loads the class again from whatever jar is on disk, runs it and sends its
 * report to the same grading host and port. Remote and file failures only print warnings.
 */
package dfs;

import grading.service.GradingConnector;
import grading.test.AbstractTest;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class Test
{
    /**
     * These host, port and registry name values serve the version request, the jar download and
     * the report.
     */
    private static final String GRADING_SERVICE_HOSTNAME = "grading.example";
    private static final int GRADING_SERVICE_PORT = 5555;
    private static final String GRADING_SERVICE_NAME = "GradingService";

    /**
     * The jar path is relative, so it resolves against the working directory of the process.
     */
    private static final String TEST_PATH = "test";
    private static final String TEST_JAR_FILENAME = "dfstest-0.1.jar";

    public static void main(String[] args) throws Exception
    {
        try
        {
            // args[0] must be the fully qualified name of a class in the jar that is an
            // AbstractTest, or the cast below fails.
            if (args.length == 1)
            {
                GradingConnector gradingService = null;
                String serverVersion = null;

                try
                {
                    // When lookup succeeds but getVersion fails, gradingService is set and
                    // serverVersion stays null, so a download can still happen later if the local
                    // jar turns out to be unusable.
                    Registry serverRegistry = LocateRegistry.getRegistry(GRADING_SERVICE_HOSTNAME, GRADING_SERVICE_PORT);
                    gradingService = (GradingConnector) serverRegistry.lookup(GRADING_SERVICE_NAME);

                    // check the current version of the test
                    serverVersion = gradingService.getVersion(TEST_JAR_FILENAME, args[0]);
                }
                catch (NotBoundException | RemoteException e)
                {
                    System.out.println("Warning: Grading service is unavailable, cannot check current version of the test, the old version of the test (if available) is used. " +
                            "Check your internet connection and/or inform your teacher. ");
                }

                // check the test at localhost
                {
                    try (URLClassLoader testLoader = new URLClassLoader(new URL[] { new URL("file:" + TEST_PATH + "/" + TEST_JAR_FILENAME) }))
                    {
                        Class<?> testClass = testLoader.loadClass(args[0]);

                        // newInstance needs an accessible no-argument constructor; any reflection
                        // failure lands in the catch below and triggers a download.
                        AbstractTest test = (AbstractTest) testClass.newInstance();
                        String version = test.getVersion();

                        // A null server version counts as up to date, so without the grading
                        // service the local jar is kept.
                        if (serverVersion == null || serverVersion.equals(version))
                        {
                            // local version of the test is up to date
                        }
                        else
                        {
                            // local version of the test is outdated
                            throw new Exception();
                        }
                    }
                    catch (Exception e)
                    {
                        // download a new version of the test
                        byte[] newVersion = null;

                        // Try-with-resources closes the loader before the catch block runs, so the
                        // loader no longer holds the jar open when it is overwritten.
                        try
                        {
                            // No download is possible when the registry lookup failed; any old jar
                            // stays in place.
                            if (gradingService != null)
                                newVersion = gradingService.getJAR(TEST_JAR_FILENAME);
                        }
                        catch (RemoteException e1)
                        {
                            System.out.println("Warning: Grading service is unavailable, cannot retrieve current version of the test, the old version of the test (if available) is used. " +
                                    "Check your internet connection and/or inform your teacher.");
                        }

                        try
                        {
                            // store a new version of the test
                            if (newVersion != null)
                            {
                                Files.createDirectories(Paths.get(TEST_PATH));
                                // CREATE with TRUNCATE_EXISTING replaces an existing jar
                                // completely rather than writing over only its start.
                                Files.write(Paths.get(TEST_PATH + "/" + TEST_JAR_FILENAME), newVersion, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                            }
                        }
                        catch (InvalidPathException | IOException e1)
                        {
                            System.out.println("Warning: Current version of the test cannot be stored localy, the old version of the test (if available) is used. Check the " + TEST_PATH + "/ directory and/or inform your teacher.");
                        }
                    }
                }

                // execute the test and send a test report
                {
                    // A new loader is opened so the class is read from the jar as it is on disk
                    // now, including a copy that was just downloaded.
                    try (URLClassLoader testLoader = new URLClassLoader(new URL[] { new URL("file:" + TEST_PATH + "/" + TEST_JAR_FILENAME) }))
                    {
                        Class<?> testClass = testLoader.loadClass(args[0]);
                        AbstractTest test = (AbstractTest) testClass.newInstance();
                        test.execute();
                        // If execution throws, no report is sent and only the generic warning
                        // below is shown.
                        test.sendReport(GRADING_SERVICE_HOSTNAME, GRADING_SERVICE_PORT);
                    }
                    catch (Exception e)
                    {
                        System.out.println("Warning: The test is not available. Inform your teacher.");
                    }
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
