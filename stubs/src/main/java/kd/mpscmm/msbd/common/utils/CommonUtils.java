// Stand-in of outside code (kd.mpscmm base module): null checks of records, and whether a change is real.
package kd.mpscmm.msbd.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.entity.datamodel.events.ChangeData;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonUtils {
    public static boolean isNull(DynamicObject[] objs) {
        return objs == null || objs.length == 0;
    }

    public static boolean isNull(DynamicObject obj) {
        return obj == null;
    }

    /** Whether the change is real: null and "" are the same, records are compared by pk, collections by
     * the pks of their members (or of the records their rows refer to). */
    public static boolean isRealChanged(ChangeData changeData) {
        return !Objects.equals(key(changeData.getOldValue()), key(changeData.getNewValue()));
    }

    private static Object key(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.containsProperty("fbasedataid") ? key(obj.get("fbasedataid")) : String.valueOf(obj.getPkValue());
        }
        if (value instanceof Collection) {
            List<Object> keys = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> keys.add(key(v)));
            return keys.isEmpty() ? null : keys;
        }
        return value == null || "".equals(value) ? null : value;
    }
}
