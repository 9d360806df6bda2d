// Stand-in of the host platform (kd.bos): the edit of a multi-reference field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
