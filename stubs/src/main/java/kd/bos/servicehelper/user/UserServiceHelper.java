// Stand-in of the host platform (kd.bos): the user of the request.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's main department: the org of the user's first position that is not a part-time job. */
    public static Long getUserMainOrgId(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        if (user == null) {
            return null;
        }
        for (DynamicObject position : user.getDynamicObjectCollection("entryentity")) {
            if (!position.getBoolean("ispartjob") && position.getDynamicObject("dpt") != null) {
                return position.getLong("dpt");
            }
        }
        return null;
    }
}
