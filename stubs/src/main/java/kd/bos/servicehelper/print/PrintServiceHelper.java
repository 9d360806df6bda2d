// Stand-in of the host platform (kd.bos): prints records with a print template into a file of the type asked.
package kd.bos.servicehelper.print;

import java.util.List;

import kd.bos.host.Printing;

public class PrintServiceHelper {
    public static byte[] print(String pageId, String templateNumber, List<Object> pkIds, String fileType) {
        return Printing.render(Printing.run(pageId, templateNumber, pkIds), fileType);
    }
}
