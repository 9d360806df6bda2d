/*
 * Finds the framework-agreement contracts in mscon_contract whose applicable-organization entry
 * includes the target bill's org, and returns their ids in query order.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.common.enums.ContractPropEnum;

/**
 * 框架协议适用组织范围帮助类
 */
public class ConFrameOrgScopeHelper {

    /**
     * 适用组织范围（orgscopeentry）包含目标单据组织的框架协议
     *
     * @param bill 目标合同
     * @return 框架协议id，无则为空集合
     */
    public static List<Long> getFrameIdList(DynamicObject bill) {
        QFilter filter = new QFilter("conmprop", "=", ContractPropEnum.FRAMEAGREEMENT.getValue());
        // Because the filter is on an entry field, a contract matches when any one of its
        // orgscopeentry rows holds the bill's org id.
        filter.and("orgscopeentry.scopeorg", "=", bill.getLong("org"));
        List<Long> frameIds = new ArrayList<>();
        for (DynamicObject frame : QueryServiceHelper.query("mscon_contract", "id", filter.toArray())) {
            frameIds.add(frame.getLong("id"));
        }
        return frameIds;
    }
}
