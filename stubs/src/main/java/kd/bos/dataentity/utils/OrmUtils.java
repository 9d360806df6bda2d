// Stand-in of the host platform (kd.bos): copies of records.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrmUtils {
    /** A deep copy of the record with its pk and the pks of its entry rows. */
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // This stub ignores both flags; the platform's clone honours them.
        return Store.copy((DynamicObject) dataEntity);
    }
}
