// Stand-in of the host platform (kd.bos): one row of a DataSet, its values by field name.
package kd.bos.algo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public Date getDate(String field) {
        return values.getDate(field);
    }

    public Integer getInteger(String field) {
        Object v = values.get(field);
        return v == null ? null : ((Number) v).intValue();
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null || "".equals(value) ? null : Long.valueOf(value.toString());
    }
}
