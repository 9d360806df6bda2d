// Stand-in of the host platform (kd.bos): removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Store.load(entityName, filters)) {
            count += Store.delete(entityName, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
