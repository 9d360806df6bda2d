/*
 * Starts review tasks on the remote AI service. createInspectTask first resolves a scheme through
 * InspectSchemaHelper.match and turns that scheme's item entry into plain maps with getItems. It
 * then sends those items, the text and the privacy strings to the ai/gai InspectService. The bill
 * is named to the service by the key entityNumber + "/" + pk, and getLatestTaskId sends the same
 * key, so a task created here is the one later asked for as latest.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.conc.conbs.common.pojo.Result;

/**
 * 智能审查服务帮助类：向AI服务发起审查任务
 */
public class InspectServiceHelper {

    /**
     * 创建审查任务：按单据匹配的审查方案的审查项审查文本，隐私文本脱敏后再送审
     *
     * @return status（success/error）、msg，成功时taskId
     */
    public static Result createInspectTask(String content, String entityNumber, Object pk, List<String> privacyInfo) {
        Object schemaId = InspectSchemaHelper.match(entityNumber, pk);
        // Without a scheme no remote call is made, and the error result carries only the localized
        // message.
        if (schemaId == null) {
            return new Result("error", ResManager.loadKDString("未匹配到智能审查方案。", "InspectServiceHelper_0", "conc-conbs"));
        }
        Result result = new Result("success", null);
        // taskId is whatever createTask returns; for bill type E and pk 1001 the key sent is
        // "E/1001".
        result.put("taskId", DispatchServiceHelper.invokeBizService("ai", "gai", "InspectService", "createTask",
                content, getItems(schemaId), privacyInfo, entityNumber + "/" + pk));
        return result;
    }

    /**
     * 单据最近一次审查任务的id，没有时为null
     */
    static String getLatestTaskId(String entityNumber, Object pk) {
        return (String) DispatchServiceHelper.invokeBizService("ai", "gai", "InspectService", "latestTask",
                entityNumber + "/" + pk);
    }

    /**
     * 方案的审查项：id、name、groupId、inspectTool、keyword
     */
    static List<Map<String, Object>> getItems(Object schemaId) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, InspectSchemaHelper.SCHEMA);
        List<Map<String, Object>> items = new ArrayList<>();
        for (DynamicObject row : schema.getDynamicObjectCollection("itementry")) {
            Map<String, Object> item = new HashMap<>(8);
            // Row ids go out as strings, so pk 42 is sent as "42".
            item.put("id", String.valueOf(row.getPkValue()));
            item.put("name", row.getString("itemname"));
            item.put("groupId", row.getString("groupid"));
            item.put("inspectTool", row.getString("inspecttool"));
            item.put("keyword", row.getString("keyword"));
            items.add(item);
        }
        return items;
    }
}
