// Stand-in of the host platform (kd.bos): a record held by property name (names matched without regard
// to case), typed by its DynamicObjectType. A reference holds the referenced DynamicObject; one set by
// id (or through "<field>_id") is resolved from the in-memory store when it is read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            Object def = p.getDefaultValue();
            values.put(p.getName(), !p.isCollection() ? (def instanceof Supplier ? ((Supplier<?>) def).get() : def)
                : "mref".equals(p.getKind()) ? new MulBasedataDynamicObjectCollection(p.getItemType(), this)
                : new DynamicObjectCollection(p.getItemType(), this));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new KDBizException(String.format("实体%s不存在属性%s。", type.getName(), name));
        }
        return p;
    }

    private DynamicProperty refIdProperty(String name) {
        if (type.getProperty(name) == null && name.toLowerCase().endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && "ref".equals(ref.getKind())) {
                return ref;
            }
        }
        return null;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty ref = refIdProperty(name);
        if (ref != null) {
            return Store.pkOf(values.get(ref.getName()));
        }
        DynamicProperty p = property(name);
        Object value = values.get(p.getName());
        if ("ref".equals(p.getKind()) && value != null && !(value instanceof DynamicObject)) {
            // "@field": the referenced entity is named by another field of the record
            String entity = p.getRefEntity().startsWith("@") ? getString(p.getRefEntity().substring(1)) : p.getRefEntity();
            DynamicObject found = Store.find(entity, value);
            if (found != null) {
                values.put(p.getName(), found);
            }
            value = found;
        }
        return value;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty ref = refIdProperty(name);
        DynamicProperty p = ref != null ? ref : property(name);
        Object own = values.get(p.getName());
        if (p.isCollection() && value instanceof java.util.Collection && own instanceof DynamicObjectCollection && own != value) {
            // rows set from another collection are taken into this record's own
            ((DynamicObjectCollection) own).clear();
            ((DynamicObjectCollection) own).addAll((java.util.Collection<DynamicObject>) value);
            return;
        }
        values.put(p.getName(), Store.convert(p, value, this));
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = Store.pkOf(get(name));
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** A text value in the current language. */
    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
