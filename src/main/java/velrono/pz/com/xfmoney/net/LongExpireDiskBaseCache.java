/*
 * Volley disk cache that pushes each stored entry's expiry (ttl, an absolute time in milliseconds)
 * a week (604,800,000 ms) later, so responses count as fresh for longer than their headers allow.
 */
package velrono.pz.com.xfmoney.net;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

public class LongExpireDiskBaseCache extends DiskBasedCache {
    private static final long CACHE_TTL = 7L * 24 * 60 * 60 * 1000;
    public LongExpireDiskBaseCache(File rootDirectory) {
        super(rootDirectory);
    }

    public LongExpireDiskBaseCache(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
    }

    @Override
    public synchronized void put(String key, Cache.Entry entry) {
        entry.ttl = entry.ttl + CACHE_TTL;
        super.put(key, entry);
    }
}
