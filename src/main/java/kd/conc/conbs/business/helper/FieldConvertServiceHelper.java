/*
 * Restores fields after an operation is undone. It reads the rollback map from the template
 * entity's operation metadata, writes each field's value into every bill, and then saves all the
 * bills in one call.
 */
package kd.conc.conbs.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 字段转换：模板实体为操作配置的字段转换（操作元数据 "rollback"：字段 -> 操作前的值）
 */
public class FieldConvertServiceHelper {

    /**
     * 撤销操作的字段转换：把模板实体为该操作配置的字段恢复为操作前的值，并保存
     *
     * @param entities       单据
     * @param templateEntity 模板实体标识
     * @param opKey          操作标识
     */
    @SuppressWarnings("unchecked")
    public static void rollBack(List<DynamicObject> entities, String templateEntity, String opKey) {
        Map<String, Object> operation = EntityMetadataCache.getDataEntityType(templateEntity).getOperation(opKey);
        // Returns before saving when there are no bills, no such operation or no rollback map. The
        // operation metadata is read even when the list is empty.
        if (entities.isEmpty() || operation == null || operation.get("rollback") == null) {
            return;
        }
        Map<String, Object> values = (Map<String, Object>) operation.get("rollback");
        for (DynamicObject entity : entities) {
            // Every bill gets the same values, and a rollback key that is not a field of the
            // bill's entity would fail at set.
            values.forEach(entity::set);
        }
        SaveServiceHelper.save(entities.toArray(new DynamicObject[0]));
    }
}
