// Stand-in of the host platform (kd.bos): the properties of a type, in order, found by name too.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType owner;

    public DataEntityPropertyCollection(DynamicObjectType owner) {
        this.owner = owner;
    }

    public DynamicProperty get(String name) {
        return owner.getProperty(name);
    }
}
