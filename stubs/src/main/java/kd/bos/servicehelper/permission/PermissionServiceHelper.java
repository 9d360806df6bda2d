// Stand-in of the host platform (kd.bos): the permission service. A user's org permissions are the
// records of perm_userorg (user, org, allorg); the app, entity and permission item are not told apart.
// A user's answers for the permission items of an entity are the records of perm_userpermitem (user,
// appid, entitynum, permitem, allow); an item with no record has no answer.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject perm : Store.load("perm_userorg", new QFilter("user", "=", userId).toArray())) {
            all |= perm.getBoolean("allorg");
            if (perm.getLong("org_id") != 0L) {
                orgs.add(perm.getLong("org_id"));
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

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
