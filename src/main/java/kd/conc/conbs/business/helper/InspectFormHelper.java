/*
 * Prepares data for the intelligent review panel and maps AI findings back onto the document text.
 * getInspectMetaInfo matches a review schema and groups its items for the panel's first display.
 * queryInspectResult polls the ai/gai InspectService and turns each item's positions into numbered
 * risk points plus a JSON result string. accurateLocate and fuzzyLocate turn a quoted text into
 * document ranges by adding each paragraph's start offset; the fuzzy one compares only the
 * lowercased letters and digits kept by normalize. Both return {start, end} ranges built by
 * location, where end is exclusive.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.conc.conbs.common.pojo.inspect.item.InspectItem;
import kd.conc.conbs.common.pojo.inspect.vo.Group;
import kd.conc.conbs.common.pojo.inspect.vo.InspectItemVo;
import kd.conc.conbs.common.pojo.inspect.vo.TaskResult;

/**
 * 智能审查界面帮助类：风险面板数据、审查结果与风险点在文档中的定位
 */
public class InspectFormHelper {
    /** 风险点书签名前缀 */
    private static final String RISK_POINT = "risk_point_";

    /**
     * 风险面板的初始数据：单据最近的审查任务id，及审查方案按分组的审查项
     *
     * @return 没有适用的审查方案时为null
     */
    public static TaskResult getInspectMetaInfo(DynamicObject reviewTask) {
        String entityNumber = reviewTask.getDataEntityType().getName();
        Object schemaId = InspectSchemaHelper.match(entityNumber, reviewTask.getPkValue());
        if (schemaId == null) {
            return null;
        }
        Map<String, Group> groups = new LinkedHashMap<>();
        for (Map<String, Object> item : InspectServiceHelper.getItems(schemaId)) {
            // The linked map keeps groups in the order their first item arrives, and all items
            // with the same groupId collect in one Group.
            Group group = groups.computeIfAbsent((String) item.get("groupId"), id -> new Group());
            group.setId((String) item.get("groupId"));
            // The initial items carry null risks, since nothing has been reviewed yet.
            group.addItems(java.util.Collections.singletonList(itemVo(item, null)));
        }
        TaskResult meta = new TaskResult();
        // Attaches the latest review task id of this bill, looked up by entity name and pk.
        meta.setTaskId(InspectServiceHelper.getLatestTaskId(entityNumber, reviewTask.getPkValue()));
        meta.setMethod("init");
        meta.setData(new ArrayList<>(groups.values()));
        return meta;
    }

    /**
     * 查询审查结果
     *
     * @return status（running/success/terminal/error）；data：审查项id → {result 审查项结果列表, groupId,
     * result_json 风险点 {status, data:{positions:[{id, source, index}]}}（有风险点时）, item 审查项}
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> queryInspectResult(String taskId) {
        Map<String, Object> answer = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai",
                "InspectService", "queryTask", taskId);
        Map<String, Object> result = new HashMap<>(4);
        result.put("status", answer.get("status"));
        result.put("msg", answer.get("msg"));
        // A reply without items gives only status and msg, with no data key.
        if (!answer.containsKey("items")) {
            return result;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) answer.get("items")) {
            String itemId = (String) item.get("id");
            List<Map<String, Object>> positions = new ArrayList<>();
            List<String> risks = new ArrayList<>();
            // Each item is expected to carry a positions list, which may be empty.
            for (Map<String, Object> found : (List<Map<String, Object>>) item.get("positions")) {
                Map<String, Object> position = new HashMap<>(found);
                // Risk-point ids count from 1 within each item: item x with two positions gets
                // risk_point_x_1 and risk_point_x_2.
                position.put("id", RISK_POINT + itemId + "_" + (positions.size() + 1));
                positions.add(position);
                // The source text of each position is also listed as a risk on the item's result
                // entry.
                risks.add((String) found.get("source"));
            }
            Map<String, Object> itemResult = new HashMap<>(8);
            itemResult.put("result", java.util.Collections.singletonList(itemVo(item, risks)));
            itemResult.put("groupId", item.get("groupId"));
            // result_json is added only when the item has risk points, and it is a JSON string
            // rather than a map.
            if (!positions.isEmpty()) {
                Map<String, Object> positionData = new HashMap<>(2);
                positionData.put("positions", positions);
                Map<String, Object> resultJson = new HashMap<>(2);
                resultJson.put("status", "success");
                resultJson.put("data", positionData);
                itemResult.put("result_json", JSON.toJSONString(resultJson));
            }
            // A plain InspectItem is kept next to the VO and holds the item's name, group and
            // inspect tool.
            InspectItem inspectItem = new InspectItem();
            inspectItem.setId(itemId);
            inspectItem.setName((String) item.get("name"));
            inspectItem.setGroupId((String) item.get("groupId"));
            inspectItem.setInspectTool((String) item.get("inspectTool"));
            itemResult.put("item", inspectItem);
            // data is a linked map, so the items keep the order in which the service returned
            // them.
            data.put(itemId, itemResult);
        }
        result.put("data", data);
        return result;
    }

    private static InspectItemVo itemVo(Map<String, Object> item, List<String> risks) {
        InspectItemVo vo = new InspectItemVo();
        vo.setId((String) item.get("id"));
        vo.setName((String) item.get("name"));
        vo.setRisks(risks);
        return vo;
    }

    /**
     * 精确定位：文本在各段落中的每次出现
     *
     * @param paragraphs 段落：text 段落文本，start 段落在文档中的起始位置
     * @return 每次出现在文档中的范围 {start, end}
     */
    public static List<Map<String, Object>> accurateLocate(String text, List<Map<String, Object>> paragraphs) {
        List<Map<String, Object>> locations = new ArrayList<>();
        // Empty text returns no locations. Without this guard, indexOf("") would keep matching at
        // the same index and the loop would never end.
        if (text == null || text.isEmpty()) {
            return locations;
        }
        for (Map<String, Object> paragraph : paragraphs) {
            String paragraphText = (String) paragraph.get("text");
            int offset = ((Number) paragraph.get("start")).intValue();
            // Each search resumes after the previous match, so overlapping matches are skipped:
            // "aa" in "aaa" is found once, at 0.
            for (int i = paragraphText.indexOf(text); i >= 0; i = paragraphText.indexOf(text, i + text.length())) {
                // A match at 5 in a paragraph starting at 100 gives start 105, with end equal to
                // 105 plus the text length.
                locations.add(location(offset + i, offset + i + text.length()));
            }
        }
        return locations;
    }

    /**
     * 模糊定位：忽略空白与标点比较（大模型给出的原文常有空白、标点出入），范围取匹配到的首尾字符
     *
     * @param paragraphs 段落：text 段落文本，start 段落在文档中的起始位置
     * @return 每次出现在文档中的范围 {start, end}
     */
    public static List<Map<String, Object>> fuzzyLocate(String text, List<Map<String, Object>> paragraphs) {
        List<Map<String, Object>> locations = new ArrayList<>();
        // The query is normalized in the same way but without recording indexes, so text made only
        // of spaces and punctuation becomes empty and returns nothing.
        String wanted = text == null ? "" : normalize(text, null);
        if (wanted.isEmpty()) {
            return locations;
        }
        for (Map<String, Object> paragraph : paragraphs) {
            List<Integer> indexes = new ArrayList<>();
            String normalized = normalize((String) paragraph.get("text"), indexes);
            int offset = ((Number) paragraph.get("start")).intValue();
            for (int i = normalized.indexOf(wanted); i >= 0; i = normalized.indexOf(wanted, i + wanted.length())) {
                // indexes maps normalized positions back to the original text. For the paragraph
                // "xa b", normalize gives "xab" with indexes [0,1,3]; the query "a,b" becomes
                // "ab", found at 1, which gives start 1 and end 3+1=4, covering "a b".
                locations.add(location(offset + indexes.get(i), offset + indexes.get(i + wanted.length() - 1) + 1));
            }
        }
        return locations;
    }

    /** 去掉空白与标点后的文本；indexes 记录每个保留字符在原文中的位置 */
    private static String normalize(String text, List<Integer> indexes) {
        StringBuilder normalized = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // isLetterOrDigit also keeps letters of other scripts, such as CJK ideographs, and
            // drops spaces and punctuation.
            if (Character.isLetterOrDigit(c)) {
                // Lowercasing makes the match ignore case.
                normalized.append(Character.toLowerCase(c));
                if (indexes != null) {
                    indexes.add(i);
                }
            }
        }
        return normalized.toString();
    }

    private static Map<String, Object> location(int start, int end) {
        Map<String, Object> location = new HashMap<>(2);
        location.put("start", start);
        location.put("end", end);
        return location;
    }
}
