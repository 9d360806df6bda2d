// Stand-in of outside code (kd.mpscmm base module): null checks of records, and whether a value really
// changed.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

public class CommonUtils {
    public static boolean isNull(DynamicObject[] objs) {
        return objs == null || objs.length == 0;
    }

    public static boolean isNull(DynamicObject obj) {
        return obj == null;
    }

    /** Whether the value really changed: null and "" alike, records by pk, numbers by value. */
    public static boolean isRealChanged(ChangeData changeData) {
        Object oldValue = comparable(changeData.getOldValue());
        Object newValue = comparable(changeData.getNewValue());
        return oldValue instanceof BigDecimal && newValue instanceof BigDecimal
            ? ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0 : !Objects.equals(oldValue, newValue);
    }

    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : "".equals(value) ? null : value;
    }
}
