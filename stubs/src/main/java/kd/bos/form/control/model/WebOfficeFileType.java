// Stand-in of the host platform (kd.bos): the kind of document a web-office control opens.
package kd.bos.form.control.model;

public enum WebOfficeFileType {
    word, excel, ppt, pdf
}
