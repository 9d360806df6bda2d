// Stand-in of the host platform (kd.bos): a large text field; its full text is kept in "<field>_tag".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LargeTextProp extends DynamicProperty {
    public LargeTextProp(String name, Object defaultValue) {
        super(name, "text", null, defaultValue, null);
    }
}
