// Stand-in of outside code (kd.mpscmm base module): null checks of records.
package kd.mpscmm.msbd.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonUtils {
    public static boolean isNull(DynamicObject[] objs) {
        return objs == null || objs.length == 0;
    }

    public static boolean isNull(DynamicObject obj) {
        return obj == null;
    }
}
