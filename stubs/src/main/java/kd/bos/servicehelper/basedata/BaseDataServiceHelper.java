// Stand-in of the host platform (kd.bos): base data shared by org: a record belongs to the org that
// created it (createorg). There is no org tree here, so the flag for child orgs changes nothing.
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityId, List<Long> orgIds, boolean includeChildOrgs) {
        return new QFilter("createorg", "in", orgIds);
    }

    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        return getBaseDataFilter(entityId, Collections.singletonList(orgId), true);
    }
}
