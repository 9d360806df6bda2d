// Stand-in of outside code (kd.mpscmm base module): null checks of records, and whether a change is real.
package kd.mpscmm.msbd.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;

public class CommonUtils {
    public static boolean isNull(DynamicObject[] objs) {
        return objs == null || objs.length == 0;
    }

    public static boolean isNull(DynamicObject obj) {
        return obj == null;
    }

    /** True when the new value really differs from the old: records by pk, null as an empty value. */
    public static boolean isRealChanged(ChangeData changeData) {
        return !key(changeData.getOldValue()).equals(key(changeData.getNewValue()));
    }

    private static String key(Object value) {
        if (value instanceof DynamicObjectCollection) {
            StringBuilder ids = new StringBuilder();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                ids.append(key(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row)).append(',');
            }
            return ids.toString();
        }
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return v == null ? "" : v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
    }
}
