// Stand-in of the host platform (kd.bos): hands out the caches (kept in memory by the host).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Files;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return Files.TEMP;
    }

    /** The app-level cache of a region (an app). */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    /** Empties the app-level caches (the driver's reset). */
    public void clearDistributeSessionlessCaches() {
        regions.clear();
    }
}
