/*
 * Declares acquiring and releasing locks by name, plus argument-free doRelease and stop
 * operations.
 */
package dfs.dfsservice;

public interface LockCache {
    void acquire(String lockName);
    void release(String lockName);
    void doRelease();
    void stop();
}
