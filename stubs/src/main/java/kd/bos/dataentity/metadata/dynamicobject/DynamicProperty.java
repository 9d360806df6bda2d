// Stand-in of the host platform (kd.bos): one property of a DynamicObjectType, read from the app metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    /** Kinds: text, long, int, decimal, date, boolean, combo, ref (reference), mref (multi-reference), entry. */
    private final String name;
    private final String kind;
    private final String refEntity;
    private final Object defaultValue;
    private final DynamicObjectType itemType;
    private int ordinal;
    private String displayName;

    public DynamicProperty(String name, String kind, String refEntity, Object defaultValue, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.defaultValue = defaultValue;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The display name: as the metadata's "names" give it, else the name. */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The row type of an entry or a multi-reference. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isCollection() {
        return itemType != null;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }
}
