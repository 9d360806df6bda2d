// Stand-in of the host platform (kd.bos): hands out the file service's path helper.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {
    private static final FileServiceExt ATTACH = new FileServiceExt();

    public static FileServiceExt getAttachFileServiceExt() {
        return ATTACH;
    }
}
