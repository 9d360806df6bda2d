/*
 * Reads settings of a contract type by loading it again as mscon_type from the cache by its pk, so
 * the object passed in only needs a pk and may lack the fields that are read. Both methods treat a
 * null type, or one that cannot be found, as not configured.
 */
package kd.conc.conbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同类型
 */
public class ContractTypeHelper {

    /**
     * 合同类型是否启用归档
     *
     * @param contType 合同类型，可为 null
     */
    public static boolean enableFiling(DynamicObject contType) {
        if (contType == null) {
            return false;
        }
        DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache(contType.getPkValue(), "mscon_type");
        return type != null && type.getBoolean("enablefiling");
    }

    /**
     * 合同类型的履约单实体标识：取合同类型上履约单据类型（performtype）所属的单据（billformid）
     *
     * @param contType 合同类型，可为 null
     * @return 履约单实体标识，没有配置时为 null
     */
    public static String getPerformEntityNumber(DynamicObject contType) {
        if (contType == null) {
            return null;
        }
        DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache(contType.getPkValue(), "mscon_type");
        // A type with no performance bill type configured gives null.
        DynamicObject performType = type == null ? null : type.getDynamicObject("performtype");
        return performType == null ? null : performType.getString("billformid");
    }
}
