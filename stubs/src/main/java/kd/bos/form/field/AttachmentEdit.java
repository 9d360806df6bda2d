// Stand-in of the host platform (kd.bos): the edit of an attachment field; its files are kept in the
// attachment table of the field.
package kd.bos.form.field;

public class AttachmentEdit extends FieldEdit {
    public String getTableName() {
        return "t_" + getView().getEntityId() + "_" + getKey();
    }
}
