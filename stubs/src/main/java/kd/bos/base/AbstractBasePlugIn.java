// Stand-in of the host platform (kd.bos): the base of a plug-in bound to a bill or dynamic form.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
