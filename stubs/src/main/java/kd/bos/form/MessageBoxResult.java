// Stand-in of the host platform (kd.bos): the answer to a confirm; OK answers Yes.
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel;

    /** The answer's number: Yes 6, No 7, Cancel 2, None 0. */
    public int getValue() {
        return this == Yes ? 6 : this == No ? 7 : this == Cancel ? 2 : 0;
    }
}
