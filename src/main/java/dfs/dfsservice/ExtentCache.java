/*
 * Declares a byte-array cache keyed by file id, with get, a boolean-returning put, and flush.
 */
package dfs.dfsservice;

public interface ExtentCache {
    public byte[] get(String fileId);
    public boolean put(String fileId, byte[] buf);
    public void flush(String fileId);
}
