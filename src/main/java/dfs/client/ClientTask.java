/*
 * Runs an interactive shell that reads commands from standard input and applies them to the local
 * file system and to a remote DFS server. The current local and remote directories are kept as
 * lists of path segments and rendered as absolute strings that start and end with a slash. Most
 * commands first move the matching path with doCD or doLCD to resolve their argument, then call
 * the server or the file system and print OK or FAILED. On normal return they restore the saved
 * path, so only cd and lcd change the working directories. The loop ends when quit or end of input
 * calls stop.
 */
package dfs.client;

import dfs.dfsservice.DFSConnector;
import dfs.process.AbstractProcess;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class ClientTask extends AbstractProcess
{
    // DFS server to work with
    private DFSConnector dfsServer;

    // DFS path of current local and remote working directory
    private List<String> localPath;
    /**
     * An empty list stands for the root directory; each element is one directory name without
     * slashes.
     */
    private List<String> remotePath;

    public ClientTask(DFSConnector dfsServer)
    {
	// work with the given DFS server
	this.dfsServer = dfsServer;

	// initialize paths
	localPath = new LinkedList<String>();
	remotePath = new LinkedList<String>();
    }

    @Override
    public void run()
    {
	// doLCD splits this home directory on slashes into the segments of localPath.
	String localHome = System.getProperty("user.dir"); // local home directory
	String remoteHome = "/"; // remote home directory

	// initialize path of current local and remote working directory
	doLCD(localHome);
	doCD(remoteHome);

	Scanner keyboardInput = new Scanner(System.in);

	// Before dispatch, a bare cd, lcd, dir or ldir is expanded so that it takes the remote home,
	// the local home or the current directory as its argument.
	while (isRunning())
	{
	    // DFS prompt
	    System.out.print("DFS:" + getLocalPath() + ":" + getRemotePath() + "> ");

	    // read the user command and trim it, the end of input quits
	    String userCommand = keyboardInput.hasNextLine() ? keyboardInput.nextLine().trim() : "quit";

	    // Linux shell shortcuts
	    if (userCommand.equals("cd"))
		userCommand = "cd " + remoteHome;
	    else if (userCommand.equals("lcd"))
		userCommand = "lcd " + localHome;
	    else if (userCommand.equals("dir"))
		userCommand = "dir .";
	    else if (userCommand.equals("ldir"))
		userCommand = "ldir .";

	    // execute the given command and catch errors
	    try
	    {
    		// Matches any input beginning with help; the other commands require a following space,
    		// so a word such as cdx reaches Unknown command.
    		if (userCommand.startsWith("help")) // help
    		{
    		    System.out.println("cd     - Change remote directory");
    		    System.out.println("lcd    - Change local directory");
    		    System.out.println("dir    - List remote directory");
    		    System.out.println("ldir   - List local directory");
    		    System.out.println("mkdir  - Create remote directory");
    		    System.out.println("rmdir  - Delete remote directory");
    		    System.out.println("get    - Download remote file");
    		    System.out.println("put    - Upload local file");
    		    System.out.println("delete - Delete remote file");
    		    System.out.println("quit   - Exit DFS");
    		    System.out.println("help   - This help information");
    		}
    		else if (userCommand.equals("quit")) // quit
    		{
    		    stop();
    		}
    		else if (userCommand.startsWith("cd ")) // cd temp/
    		{
    		    // The path is applied first and checked afterwards: dir returning null marks a
    		    // missing remote directory, and the saved path is reapplied to undo the move.
    		    String path = userCommand.substring(3).trim();
    
    		    // Saved paths start with a slash, so reapplying one clears the list and rebuilds
    		    // it exactly.
    		    String oldPath = getRemotePath();
    		    doCD(path);
    		    List<String> result = dfsServer.dir(getRemotePath());
    
    		    if (result != null)
    		    {
    			System.out.println("Changing remote directory " + getRemotePath() + " ... OK");
    
    		    }
    		    else
    		    {
    			System.out.println("Changing remote directory " + getRemotePath() + " ... FAILED");
    			doCD(oldPath);
    		    }
    		}
    		else if (userCommand.startsWith("lcd ")) // lcd temp/
    		{
    		    String path = userCommand.substring(4).trim();
    
    		    // Existence is checked on the local disk after the move, and a path that is not a
    		    // directory rolls the move back.
    		    String oldPath = getLocalPath();
    		    doLCD(path);
    
    		    if (Files.isDirectory(Paths.get(getLocalPath())))
    		    {
    			System.out.println("Changing local directory " + getLocalPath() + " ... OK");
    		    }
    		    else
    		    {
    			System.out.println("Changing local directory " + getLocalPath() + " ... FAILED");
    			doLCD(oldPath);
    		    }
    		}
    		else if (userCommand.startsWith("dir ")) // dir temp/
    		{
    		    String path = userCommand.substring(4).trim();
    
    		    String oldPath = getRemotePath();
    		    // The listing target is reached by moving the current path, which is restored
    		    // after printing, so dir leaves the working directory unchanged.
    		    doCD(path);
    
    		    List<String> dir = dfsServer.dir(getRemotePath());
    		    
    		    if (dir != null)
    		    {
    			System.out.println("Listing remote directory " + getRemotePath() + " ... OK");
    			
        		if (dir.isEmpty())
        		    System.out.println("--- empty ---");
        		else
        		{
        		    // Sorts the list returned by the server in place before printing it.
        		    Collections.sort(dir);
        		    for (String entry : dir)
                    	    {
        			System.out.println(entry);
                    	    }
        		}
    		    }
    		    else
    		    {
    			System.out.println("Listing remote directory " + getRemotePath() + " ... FAILED");
    		    }

    		    doCD(oldPath);
    		}
    		else if (userCommand.startsWith("ldir ")) // ldir temp/
    		{
    		    String path = userCommand.substring(5).trim();
    
    		    String oldPath = getLocalPath();
    		    doLCD(path);

    		    // A missing or unreadable directory throws IOException and prints FAILED;
    		    // try-with-resources closes the stream.
    		    try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(getLocalPath())))
    		    {
    			
    	    		List<String> dir = new LinkedList<String>();
    			for (Path p : ds)
    			{
    			    // Directories get a trailing slash so they can be told apart from files in the
    			    // sorted output.
    			    if (Files.isDirectory(p))
    			    	dir.add(p.getFileName().toString() + "/");
    			    else
    			    	dir.add(p.getFileName().toString());
    			}

    			System.out.println("Listing local directory " + getLocalPath() + " ... OK");
    			
    			if (dir.isEmpty())
    			    System.out.println("--- empty ---");
       		        else
       		        {
       		            Collections.sort(dir);
       		            for (String entry : dir)
    			    {
    			        System.out.println(entry);
    			    }
       		        }    			
    		    }
    		    catch (IOException e)
    		    {
    			System.out.println("Listing local directory " + getLocalPath() + " ... FAILED");
    		    }

    		    doLCD(oldPath);
    		}
    		else if (userCommand.startsWith("mkdir ")) // mkdir temp/
    		{
        	    String path = userCommand.substring(6).trim();
        
        	    String oldPath = getRemotePath();
        	    doCD(path);
        
        	    // The argument is sent as a path ending in a slash; for example, mkdir tmp in
        	    // /docs/ sends /docs/tmp/.
        	    if (dfsServer.mkdir(getRemotePath()))
        	    {
        		System.out.println("Creating remote directory " + getRemotePath() + " ... OK");
        	    }
        	    else
        	    {
        		System.out.println("Creating remote directory " + getRemotePath() + " ... FAILED");
        	    }
        
        	    doCD(oldPath);
        	}
        	else if (userCommand.startsWith("rmdir ")) // rmdir temp/
        	{
        	    String path = userCommand.substring(6).trim();
        	
        	    String oldPath = getRemotePath();
        	    doCD(path);
        
        	    if (dfsServer.rmdir(getRemotePath()))
        	    {
        		System.out.println("Deleting remote directory " + getRemotePath() + " ... OK");
        	    }
        	    else
        	    {
        		System.out.println("Deleting remote directory " + getRemotePath() + " ... FAILED");
        	    }
        
        	    doCD(oldPath);
        	}
        	else if (userCommand.startsWith("get ")) // get temp
        	{
        	    // download remote file to the local directory
        	    String path = userCommand.substring(4).trim();
        
        	    String oldPath = getRemotePath();
        	    doCD(path);
        
        	    // read filename from the path
        	    String remoteFile = getRemotePath().substring(0, getRemotePath().lastIndexOf('/'));
        	    // The file name is taken from the last segment of the moved path. In /docs/, get
        	    // a.txt moves to /docs/a.txt/, cutting the trailing slash gives /docs/a.txt, and
        	    // the local target is a.txt inside the current local directory.
        	    String localFile = getLocalPath() + "/" + remoteFile.substring(remoteFile.lastIndexOf('/') + 1);
        
        	    try
        	    {
        		// RemoteException is a subclass of IOException, so a failed remote call here is
        		// reported as a FAILED download by the catch below rather than by the outer
        		// handler. A null result is turned into the same failure by throwing.
        		byte[] data = dfsServer.get(remoteFile);
        
        		if (data != null)
        		    Files.write(Paths.get(localFile), data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        		else
        		    throw new IOException();
    
        		System.out.println("Downloading remote file " + remoteFile + " to local file " + localFile + " ... OK");
        	    }
        	    catch (IOException e)
        	    {
        		System.out.println("Downloading remote file " + remoteFile + " to local file " + localFile + " ... FAILED");
        	    }
        
        	    doCD(oldPath);
        	}
        	else if (userCommand.startsWith("put ")) // put temp
        	{
        	    // upload local file to the remote directory
        	    String path = userCommand.substring(4).trim();
        
        	    String oldPath = getLocalPath();
        	    doLCD(path);
        
        	    // read filename from the path
        	    String localFile = getLocalPath().substring(0, getLocalPath().lastIndexOf('/'));
        	    // The remote name uses the unchanged remote path plus the local file name; for
        	    // example, put data/a.txt with remote path /docs/ uploads to /docs/a.txt.
        	    String remoteFile = getRemotePath() + localFile.substring(localFile.lastIndexOf('/') + 1);
        
        	    try
        	    {
        		byte[] data = Files.readAllBytes(Paths.get(localFile));
        		// A failing put throws RemoteException, which this IOException catch also takes.
        		dfsServer.put(remoteFile, data);
        
        		System.out.println("Uploading local file " + localFile + " to remote file " + remoteFile + " ... OK");
        	    }
        	    catch (IOException e)
        	    {
        		System.out.println("Uploading local file " + localFile + " to remote file " + remoteFile + " ... FAILED");
        	    }
        
        	    doLCD(oldPath);
    		}
    		else if (userCommand.startsWith("delete ")) // delete temp
    		{
        	    // delete remote file
        	    String path = userCommand.substring(7).trim();
        
        	    String oldPath = getRemotePath();
        	    doCD(path);
        
        	    // read filename from the path
        	    String remoteFile = getRemotePath().substring(0, getRemotePath().lastIndexOf('/'));
      
        	    // As with get, the trailing slash has been removed, so the server receives a file
        	    // path such as /docs/a.txt.
        	    if (dfsServer.delete(remoteFile))
        	    {
        		System.out.println("Deleting remote file " + remoteFile + " ... OK");
        	    }
        	    else
        	    {
        		System.out.println("Deleting remote file " + remoteFile + " ... FAILED");
        	    }
        
        	    doCD(oldPath);
        	}
        	else
        	{
        	    System.out.println("Unknown command!");
    		}
	    }
	    catch (RemoteException e)
	    {
		// Catches remote failures from cd, dir, mkdir, rmdir and delete; the loop then prompts
		// again.
		System.out.println("Error: Cannot connect to the service!");
	    }
	}

	keyboardInput.close();
    }

    /**
     * Builds the absolute form with a slash before and after each segment; for example, [home, u]
     * gives /home/u/ and an empty list gives /.
     */
    private String getLocalPath()
    {
	String dir = "/";

	for (String p : localPath)
	    dir += p + "/";

	return dir;
    }

    private String getRemotePath()
    {
	String dir = "/";

	for (String p : remotePath)
	    dir += p + "/";

	return dir;
    }

    /**
     * Applies a path to remotePath segment by segment: a leading slash resets to the root, empty
     * and . segments are skipped, .. removes the last segment but stops at the root, and any other
     * segment is appended. For example, from /a/b/ the path ../c/./d leads to /a/c/d/. The result
     * is not checked against the server.
     */
    private void doCD(String path)
    {
	if (path.startsWith("/"))
	{
	    remotePath.clear();
	    path = path.substring(1);
	}

	// split drops trailing empty strings, so tmp/ yields one segment, and an empty path yields a
	// single empty segment that is skipped.
	String[] dirs = path.split("/");

	for (int i = 0; i < dirs.length; i++)
	    if (dirs[i].equals("") || dirs[i].equals("."))
	    {
		// ignore empty and current folder marks
	    }
	    else if (dirs[i].equals(".."))
	    {
		// go up
		if (remotePath.size() > 0)
		    remotePath.remove(remotePath.size() - 1);
	    }
	    else
		// go deeper
		remotePath.add(dirs[i]);
    }
    
    /**
     * Follows the same rules as doCD but on localPath, and does not look at the disk.
     */
    private void doLCD(String path)
    {
	if (path.startsWith("/"))
	{
	    localPath.clear();
	    path = path.substring(1);
	}

	String[] dirs = path.split("/");

	for (int i = 0; i < dirs.length; i++)
	    if (dirs[i].equals("") || dirs[i].equals("."))
	    {
		// ignore empty and current folder marks
	    }
	    else if (dirs[i].equals(".."))
	    {
		// go up
		if (localPath.size() > 0)
		    localPath.remove(localPath.size() - 1);
	    }
	    else
		// go deeper
		localPath.add(dirs[i]);
    }
}
