// Stand-in of the host platform (kd.bos): the answer to a confirm; OK answers Yes.
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel
}
