// Stand-in of the host platform (kd.bos): where a stored file really lies.
package kd.bos.fileservice.extension;

public interface FileServiceExt {
    String getRealPath(String path);
}
