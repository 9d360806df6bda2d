/*
 * Looks up review schemes in the mscon_inspectschema entity. match finds an enabled scheme whose
 * business object is the given bill type and returns its id, and hasLLMItem loads a scheme by that
 * id to test its item entry.
 */
package kd.conc.conbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 智能审查方案帮助类
 */
public class InspectSchemaHelper {
    /**
     * Package-visible so that InspectServiceHelper loads schemes from the same entity.
     */
    static final String SCHEMA = "mscon_inspectschema";

    /**
     * 匹配单据适用的审查方案：业务对象为该单据的第一个启用方案
     *
     * @return 方案id，没有时为null
     */
    public static Object match(String entityNumber, Object pk) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(SCHEMA, "id",
                new QFilter[]{new QFilter("businessobject", "=", entityNumber), new QFilter("enable", "=", true)});
        return schema == null ? null : schema.getPkValue();
    }

    /**
     * 方案是否包含大模型审查项
     */
    public static boolean hasLLMItem(Object schemaId) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, SCHEMA);
        // True as soon as one item's inspecttool is "llm"; an empty item entry gives false.
        return schema.getDynamicObjectCollection("itementry").stream()
                .anyMatch(item -> "llm".equals(item.getString("inspecttool")));
    }
}
