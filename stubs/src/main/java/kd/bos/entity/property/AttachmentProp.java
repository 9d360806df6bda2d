// Stand-in of the host platform (kd.bos): an attachment field, a multi-reference to bd_attachment.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AttachmentProp extends DynamicProperty {
    public AttachmentProp(String name, DynamicObjectType rowType) {
        super(name, "mref", "bd_attachment", null, rowType);
    }
}
