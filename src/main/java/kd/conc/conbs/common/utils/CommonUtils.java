package kd.conc.conbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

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
}
