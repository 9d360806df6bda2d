package kd.conc.conbs.business.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同实体模板帮助类
 */
public class ConEntityTplHelper {

    /**
     * 默认是否预审：合同形式为C时不预审，否则取合同类型的“合同预审”
     *
     * @param contForm 合同形式
     * @param contType 合同类型（含 contreview）
     */
    /**
     * 用户所属的部门（任职部门）
     *
     * @param user 用户（bos_user）
     */
    public static Collection<Long> getUserDeptIds(DynamicObject user) {
        Set<Long> deptIds = new HashSet<>();
        for (DynamicObject position : user.getDynamicObjectCollection("entryentity")) {
            if (position.getDynamicObject("dpt") != null) {
                deptIds.add(position.getLong("dpt"));
            }
        }
        return deptIds;
    }

    public static Boolean getDefaultIsReview(String contForm, DynamicObject contType) {
        return !"C".equals(contForm) && contType.getBoolean("contreview");
    }
}
