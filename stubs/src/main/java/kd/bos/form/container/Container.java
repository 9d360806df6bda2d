// Stand-in of the host platform (kd.bos): a panel holding other controls; it can be clicked.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
