// Stand-in of the host platform (kd.bos): the permission service. A user's answers for the permission
// items of an entity are the records of perm_userpermitem (user, appid, entitynum, permitem, allow);
// an item with no record has no answer.
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    public static Map<String, Boolean> getMultiPermItemInfos(long userId, String appId, String entityNum) {
        Map<String, Boolean> answers = new HashMap<>();
        QFilter filter = new QFilter("user", "=", userId).and("entitynum", "=", entityNum);
        for (DynamicObject item : Store.load("perm_userpermitem", filter.toArray())) {
            String app = item.getString("appid");
            if (app == null || app.isEmpty() || app.equals(appId)) {
                answers.put(item.getString("permitem"), item.getBoolean("allow"));
            }
        }
        return answers;
    }
}
