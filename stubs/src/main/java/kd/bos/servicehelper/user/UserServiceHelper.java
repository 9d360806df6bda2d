// Stand-in of the host platform (kd.bos): the user of the request, and a user's main department.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The id of the user's main department, or null. */
    public static Long getUserMainOrgId(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user == null ? null : (Long) user.get("dept_id");
    }
}
