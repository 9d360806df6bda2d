// Stand-in of the host platform (kd.bos): the attachment parameters: which document editor the
// web-office control uses (a setting, kd.weboffice.edittype: "22" and "21" WPS, "4" Yozo).
package kd.bos.form.control.util;

public class AttachmentParamUtil {
    public static String getEditType() {
        return System.getProperty("kd.weboffice.edittype", "22");
    }
}
