// Stand-in of the host platform (kd.bos): the text cache of one open page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getPageId();

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);
}
