// Stand-in of the host platform (kd.bos): the temp file cache; files live under the urls it hands out.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    String saveAsFullUrl(String name, InputStream in, int timeoutSeconds);

    InputStream getInputStream(String url);

    boolean exists(String url);

    void remove(String url);
}
