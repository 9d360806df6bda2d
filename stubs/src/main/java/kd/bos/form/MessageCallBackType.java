// Stand-in of the host platform (kd.bos): whom a confirm's answer goes to.
package kd.bos.form;

public enum MessageCallBackType {
    Form, Plugin
}
