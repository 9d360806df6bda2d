/*
 * Helpers for form data, mainly to tell a real field change from a change with no effect.
 */
package kd.conc.conbs.common.utils;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 数据为 null 或没有元素
     */
    public static boolean isNull(DynamicObject[] dataEntities) {
        return dataEntities == null || dataEntities.length == 0;
    }

    /**
     * 值是否真的改变：空值与空串视为相同，基础资料按主键比较，数字按数值比较
     */
    public static boolean isRealChanged(ChangeData changeData) {
        // Both sides are first normalised by comparable, so the checks below compare like with
        // like.
        Object oldValue = comparable(changeData.getOldValue());
        Object newValue = comparable(changeData.getNewValue());
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            // Numbers are compared by value, so Integer 1 against BigDecimal 1.00 gives compareTo
            // 0 and counts as not changed.
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
        }
        return !Objects.equals(oldValue, newValue);
    }

    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            // Basedata objects become the string of their primary key, so two loaded copies of the
            // same record compare equal.
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            // Going through toString keeps the number as printed; Long 5 becomes BigDecimal 5.
            return new BigDecimal(value.toString());
        }
        // An empty string counts as null, so a change from null to "" is not a real change.
        return value == null || "".equals(value) ? null : value;
    }
}
