/*
 * Holds field keys for the entry grid of the template selection form. They cover the attached
 * file's name, size, formatted size, location, type and URL, plus the template reference, number
 * and sequence.
 */
package kd.conc.cons.common.consts;

/**
 * @Description 选择范本标识符
 */
public class SelectModelConst {
    // 分录实体 ENTRY_ENTITY
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String FILE_NAME="filename";
    public static final String FILE_SIZE="filesize";
    public static final String FILE_SIZE_FORMAT="filesizeformat";
    public static final String FILE_LOCATION="filelocation";
    public static final String CON_MODEL="conmodel";
    public static final String CON_MODEL_NUM="conmodelnum";
    public static final String CON_MODEL_SEQ="conmodelseq";
    public static final String FILE_TYPE="filetype";
    public static final String FILE_URL="fileurl";
}
