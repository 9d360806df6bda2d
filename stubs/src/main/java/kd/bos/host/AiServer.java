// Stand-in of the AI service (an outside server), reached through DispatchServiceHelper ("ai"). It keeps
// its tasks in memory and computes every answer from what it is handed:
// - GaiPrivacyService: whether a user agreed to the privacy terms (agree / isUserAgree);
// - InspectService: an inspection task over a text; each item (id, name, groupId, inspectTool, keyword)
//   finds the sentences of the text holding its keyword, after the private texts are masked; a query
//   reports one more item done each time ("running", then "success");
// - CompareService: a template against a contract: changed terms (name -> text maps), and a comparison
//   task whose query gives the similarity of the two texts' lines ("running", then "success");
// - TdaService: the element (variable) sites of a contract in the text it is given. A site is a label
//   followed by a colon and a blank of underscores, such as "甲方：________"; its number is the label, and
//   it runs from the colon to the end of the blank, as offsets in the paragraphs joined by line breaks.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.exception.KDBizException;

public final class AiServer {
    private static final Set<Long> AGREED = ConcurrentHashMap.newKeySet();
    private static final Map<String, Map<String, Object>> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, String> LATEST = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();
    private static final Pattern SITE = Pattern.compile("([^\\s:：_,，。;；]+)\\s*([:：]\\s*_+)");

    private AiServer() {
    }

    public static void clear() {
        AGREED.clear();
        TASKS.clear();
        LATEST.clear();
    }

    @SuppressWarnings("unchecked")
    public static Object invoke(String service, String method, Object... params) {
        switch (service + "." + method) {
            case "GaiPrivacyService.agree":
                AGREED.add((Long) params[0]);
                return Boolean.TRUE;
            case "GaiPrivacyService.isUserAgree":
                return AGREED.contains(kd.bos.context.RequestContext.get().getCurrUserId());
            case "InspectService.createTask":
                return createInspectTask((String) params[0], (List<Map<String, Object>>) params[1], (List<String>) params[2],
                    (String) params[3]);
            case "InspectService.latestTask":
                return LATEST.get((String) params[0]);
            case "InspectService.queryTask":
                return queryInspectTask((String) params[0]);
            case "CompareService.changedTerms":
                return changedTerms((Map<String, String>) params[0], (Map<String, String>) params[1]);
            case "CompareService.createTask":
                return createComparison((String) params[0], (String) params[1]);
            case "CompareService.queryTask":
                return queryComparison(String.valueOf(params[0]));
            case "TdaService.extractVariablesSite":
                return extractVariablesSite((String) params[0]);
            default:
                throw new KDBizException("AI服务不存在：" + service + "." + method);
        }
    }

    private static List<Map<String, Object>> extractVariablesSite(String xDocument) {
        JSONArray paragraphs = JSON.parseObject(xDocument).getJSONArray("paragraphs");
        String text = paragraphs == null ? "" : String.join("\n", paragraphs.toJavaList(String.class));
        List<Map<String, Object>> sites = new ArrayList<>();
        Matcher matcher = SITE.matcher(text);
        while (matcher.find()) {
            Map<String, Object> site = new HashMap<>();
            site.put("number", matcher.group(1));
            site.put("start", matcher.start(2));
            site.put("end", matcher.end(2));
            sites.add(site);
        }
        return sites;
    }

    private static String createInspectTask(String content, List<Map<String, Object>> items, List<String> privateTexts,
        String bill) {
        String masked = content == null ? "" : content;
        for (String text : privateTexts) {
            if (text != null && !text.isEmpty()) {
                masked = masked.replace(text, "*".repeat(text.length()));
            }
        }
        String id = "I" + IDS.incrementAndGet();
        Map<String, Object> task = new HashMap<>();
        task.put("content", masked);
        task.put("items", items);
        task.put("done", 0);
        TASKS.put(id, task);
        LATEST.put(bill, id);
        return id;
    }

    /** {status, items: [{id, name, groupId, inspectTool, positions: [{source, index}]}]} of the items done. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> queryInspectTask(String id) {
        Map<String, Object> task = TASKS.get(id);
        Map<String, Object> answer = new HashMap<>();
        if (task == null) {
            answer.put("status", "error");
            answer.put("msg", "审查任务不存在：" + id);
            return answer;
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) task.get("items");
        int done = Math.min((Integer) task.get("done") + 1, items.size());
        task.put("done", done);
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> item : items.subList(0, done)) {
            Map<String, Object> result = new HashMap<>(item);
            result.put("positions", find((String) task.get("content"), (String) item.get("keyword")));
            results.add(result);
        }
        answer.put("status", done < items.size() ? "running" : "success");
        answer.put("items", results);
        return answer;
    }

    /** The sentences (ended by 。；\n) that hold the keyword, each with its occurrence number. */
    private static List<Map<String, Object>> find(String content, String keyword) {
        List<Map<String, Object>> positions = new ArrayList<>();
        if (keyword == null || keyword.isEmpty()) {
            return positions;
        }
        Map<String, Integer> seen = new HashMap<>();
        for (String sentence : content.split("(?<=[。；\\n])")) {
            String text = sentence.replaceAll("[。；\\n]+$", "").trim();
            if (text.contains(keyword)) {
                Map<String, Object> position = new HashMap<>();
                position.put("source", text);
                position.put("index", seen.merge(text, 1, Integer::sum));
                positions.add(position);
            }
        }
        return positions;
    }

    private static Boolean changedTerms(Map<String, String> template, Map<String, String> contract) {
        for (Map.Entry<String, String> term : template.entrySet()) {
            if (!Objects.equals(term.getValue(), contract.get(term.getKey()))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private static Long createComparison(String template, String contract) {
        if (Objects.equals(template, contract)) {
            return 0L;
        }
        long id = IDS.incrementAndGet();
        Map<String, Object> task = new HashMap<>();
        task.put("template", template);
        task.put("contract", contract);
        task.put("queried", false);
        TASKS.put(String.valueOf(id), task);
        return id;
    }

    /** {status, similarity: shared lines / lines of the longer text} */
    private static Map<String, Object> queryComparison(String id) {
        Map<String, Object> task = TASKS.get(id);
        Map<String, Object> answer = new HashMap<>();
        if (task == null) {
            answer.put("status", "error");
            answer.put("msg", "比对任务不存在：" + id);
            return answer;
        }
        if (!(Boolean) task.get("queried")) {
            task.put("queried", true);
            answer.put("status", "running");
            return answer;
        }
        List<String> a = lines((String) task.get("template"));
        List<String> b = lines((String) task.get("contract"));
        Set<String> shared = new HashSet<>(a);
        shared.retainAll(new HashSet<>(b));
        answer.put("status", "success");
        answer.put("similarity", (double) shared.size() / Math.max(1, Math.max(a.size(), b.size())));
        return answer;
    }

    private static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : (text == null ? "" : text).split("\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }
}
