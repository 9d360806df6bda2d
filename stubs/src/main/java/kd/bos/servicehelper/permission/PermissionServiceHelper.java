// Stand-in of the host platform (kd.bos): the permission service. A user's org permissions are the
// records of perm_userorg (user, org, allorg); the app, entity and permission item are not told apart.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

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
}
