// Stand-in of the host platform (kd.bos): a web-office control in a form's design metadata.
package kd.bos.metadata.form.control;

import kd.bos.form.control.WebOffice;
import kd.bos.metadata.form.ControlAp;

public class WebOfficeAp extends ControlAp<WebOffice> {
}
