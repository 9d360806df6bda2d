// Stand-in host: the page cache of one open page, kept in memory.
package kd.bos.host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    /**
     * Values live only in this object, so two PageCache instances never share them; the platform
     * keeps a page's cache in its shared cache service under the page id.
     */
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, String> bigObjects = new java.util.concurrent.ConcurrentHashMap<>();
    private final String pageId;

    public PageCache() {
        this(String.valueOf(Store.nextId()));
    }

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new HashMap<>(values);
    }

    @Override
    public void batchRemove(List<String> keys) {
        keys.forEach(values::remove);
    }

    /** A big object: kept apart from the small values, and written from pool threads too. */
    @Override
    public void putBigObject(String key, String value) {
        bigObjects.put(key, value);
    }

    @Override
    public String getBigObject(String key) {
        return bigObjects.get(key);
    }

    @Override
    public void removeBigObject(String key) {
        bigObjects.remove(key);
    }

    @Override
    public String getPageId() {
        return pageId;
    }
}
