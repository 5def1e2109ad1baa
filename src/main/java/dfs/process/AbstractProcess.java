package dfs.process;

public abstract class AbstractProcess implements Runnable
{
    // cleared by stop(), checked by run()
    private volatile boolean running = true;

    public boolean isRunning()
    {
        return running;
    }

    public void stop()
    {
        running = false;
    }
}
