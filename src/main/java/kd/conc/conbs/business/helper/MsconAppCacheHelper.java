/*
 * Writes string values into the shared, distributed "mscon" cache region, which is not tied to a
 * session.
 */
package kd.conc.conbs.business.helper;

import kd.bos.cache.CacheFactory;

/**
 * 合同应用级缓存
 */
public class MsconAppCacheHelper {

    private static final String REGION = "mscon";

    public static void put(String key, String value) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION).put(key, value);
    }
}
