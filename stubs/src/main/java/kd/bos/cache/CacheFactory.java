// Stand-in of the host platform (kd.bos): hands out the caches (kept in memory by the host).
package kd.bos.cache;

import kd.bos.host.Files;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return Files.TEMP;
    }
}
