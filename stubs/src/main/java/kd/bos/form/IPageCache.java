// Stand-in of the host platform (kd.bos): the text cache of one open page.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getPageId();

    Map<String, String> getAll();

    void batchRemove(List<String> keys);

    void putBigObject(String key, String value);

    String getBigObject(String key);

    void removeBigObject(String key);
}
