// Stand-in of the host platform (kd.bos): which base data an org may use: here, the records whose use
// org ("useorg") is that org.
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        return getBaseDataFilter(entityId, Collections.singletonList(orgId), false);
    }

    public static QFilter getBaseDataFilter(String entityId, List<Long> orgIds, boolean includeOnlyUsed) {
        return new QFilter("useorg.id", "in", orgIds);
    }
}
