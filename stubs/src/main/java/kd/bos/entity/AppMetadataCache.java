// Stand-in of the host platform (kd.bos): the apps, records of bos_app.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class AppMetadataCache {
    /** The app of the id, or null. */
    public static AppInfo getAppInfo(String appId) {
        DynamicObject app = appId == null || !appId.matches("\\d+") ? null : Store.find("bos_app", appId);
        return app == null ? null : new AppInfo(app.getString("number"));
    }
}
