// Stand-in host: file storage and the temp file cache, both in memory: bytes kept under the
// paths and urls they hand out.
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;

import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;

public final class Files implements FileService, TempFileCache {
    public static final Files STORAGE = new Files(null);
    public static final Files TEMP = new Files("http://localhost/tempfile/download.do?configKey=tempfile.fileserver&id=");
    private static final AtomicLong IDS = new AtomicLong();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final String urlPrefix;

    private Files(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public static void clear() {
        STORAGE.files.clear();
        TEMP.files.clear();
    }

    private static byte[] read(InputStream in) {
        try (InputStream input = in) {
            return input.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] bytes(String key) {
        return files.get(key);
    }

    /** Stores the file under its path; an existing file there is kept and the new one stored beside it,
     * unless the item asks to write over it. */
    @Override
    public String upload(FileItem item) {
        String path = item.getPath();
        if (item.isCreateNewFileWhenExists() && files.containsKey(path)) {
            int slash = path.lastIndexOf('/') + 1;
            path = path.substring(0, slash) + IDS.incrementAndGet() + "_" + path.substring(slash);
        }
        files.put(path, read(item.getInputStream()));
        return path;
    }

    @Override
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        // The timeout is ignored, since the bytes stay in this map and nothing waits on a server.
        String url = urlPrefix + IDS.incrementAndGet() + "&name=" + name;
        files.put(url, read(in));
        return url;
    }

    @Override
    public InputStream getInputStream(String key) {
        byte[] bytes = files.get(key);
        if (bytes == null) {
            throw new IllegalStateException("文件不存在：" + key);
        }
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public boolean exists(String key) {
        return files.containsKey(key);
    }

    @Override
    public void delete(String path) {
        files.remove(path);
    }

    @Override
    public void remove(String url) {
        files.remove(url);
    }

    @Override
    public long getFileSize(String path) {
        return files.containsKey(path) ? files.get(path).length : 0L;
    }

    @Override
    public FileServiceExt getFileServiceExt() {
        return FileServiceExtFactory.getAttachFileServiceExt();
    }
}
