package dfs.dfsservice;

/**
 * Each cached entry is one whole byte array, keyed by file id.
 */
public interface ExtentCache {
    public byte[] get(String file_id);
    public boolean put(String file_id, byte[] buf);
    public void flush(String file_id);
}
