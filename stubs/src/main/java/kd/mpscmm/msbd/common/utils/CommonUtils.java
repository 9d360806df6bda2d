// Stand-in of outside code (kd.mpscmm base module): null checks of records, and whether a change really
// changed the value.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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

    /** True when the new value differs from the old: records by pk, reference rows by the pks they hold,
     * and null, "" and an empty collection alike. */
    public static boolean isRealChanged(ChangeData changeData) {
        Object before = plain(changeData.getOldValue());
        Object after = plain(changeData.getNewValue());
        if (before instanceof BigDecimal && after instanceof BigDecimal) {
            return ((BigDecimal) before).compareTo((BigDecimal) after) != 0;
        }
        return !Objects.equals(before, after);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                pks.add(plain(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
            }
            return pks.isEmpty() ? null : pks;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return "".equals(value) ? null : value;
    }
}
