// Stand-in host: bill conversion by the rules of the app metadata (botp/rules.json: source, target, field
// map "target field": "source field", plug-ins). A push builds one target bill a source bill, a draw fills
// the given target bill; the plug-ins' events fire in the platform's order, then the targets are saved and
// the link from each source to the bills made from it is recorded (platform entity botp_link).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Converts source bills into target bills by a rule read once from the botp/rules.json resource
 * and kept in a static field for later calls. The run step loads the rule's plug-ins, hands each
 * one the option through its public setOption when it has one, and works out the target form. For
 * a push, the option's per-source map of target forms wins, then its single target form id, then
 * the rule's target. A snapshot of the store is taken first, so a KDBizException puts the store
 * back, empties the targets and keeps the exception's message. Conversion fires the row-condition
 * and query events, and for a draw also the draw-filter event, then queries flat rows made of the
 * id, the mapped fields with their entry row ids, and the fields the plug-ins add. Rows are
 * grouped by source id, one bill per group, or, for a draw, all rows go into the given bill; a
 * message is set when fewer distinct sources come back than were asked for.
 */
public final class Conversion {
    /** What a conversion gives back: the target bills, and a message where sources were left out or it failed. */
    public static final class Result {
        public final List<DynamicObject> targets = new ArrayList<>();
        public String message;
    }

    private static JSONObject rules;

    private Conversion() {
    }

    public static Result push(String ruleId, OperateOption option, Object... srcPks) {
        return run(ruleId, ConvertOpType.Push, option, null, srcPks);
    }

    public static Result draw(String ruleId, DynamicObject target, Object... srcPks) {
        return run(ruleId, ConvertOpType.Draw, OperateOption.create(), target, srcPks);
    }

    private static Result run(String ruleId, ConvertOpType opType, OperateOption option, DynamicObject drawTarget,
        Object[] srcPks) {
        JSONObject rule = rule(ruleId);
        String source = rule.getString("source");
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (Object name : rule.getJSONArray("plugins")) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Operations.instance(name.toString());
            setOption(plugin, option);
            plugins.add(plugin);
        }
        // the option (set by a plug-in) may name another target for the source entity
        String target = rule.getString("target");
        if (opType == ConvertOpType.Push) {
            String bills = option.getVariableValue("botp_push_target_bills_formid");
            target = bills != null && JSON.parseObject(bills).containsKey(source) ? JSON.parseObject(bills).getString(source)
                : option.getVariableValue("botp_push_target_bill_formid", target);
        }
        BillEntityType tgtType = (BillEntityType) Metadata.get(target);
        plugins.forEach(p -> p.initialize(Metadata.get(source), tgtType, opType));
        Result result = new Result();
        Map<String, Map<Long, DynamicObject>> snapshot = Store.snapshot();
        try {
            convert(rule, plugins, opType, tgtType.getName(), drawTarget, srcPks, result);
        } catch (KDBizException e) {
            Store.restore(snapshot);
            result.targets.clear();
            result.message = e.getMessage();
        }
        return result;
    }

    private static void convert(JSONObject rule, List<AbstractConvertPlugIn> plugins, ConvertOpType opType, String target,
        DynamicObject drawTarget, Object[] srcPks, Result result) {
        String source = rule.getString("source");
        List<ListSelectedRow> selected = new ArrayList<>();
        for (Object pk : srcPks) {
            selected.add(new ListSelectedRow(pk));
        }
        BeforeBuildRowConditionEventArgs rowCondition = new BeforeBuildRowConditionEventArgs(selected);
        plugins.forEach(p -> p.beforeBuildRowCondition(rowCondition));
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        plugins.forEach(p -> p.afterBuildQueryParemeter(query));
        List<QFilter> filters = new ArrayList<>(rowCondition.getCustQFilters());
        filters.add(new QFilter("id", "in", srcPks));
        if (opType == ConvertOpType.Draw) {
            AfterBuildDrawFilterEventArgs drawFilter = new AfterBuildDrawFilterEventArgs(drawTarget);
            plugins.forEach(p -> p.afterBuildDrawFilter(drawFilter));
            filters.add(drawFilter.getPlugFilter());
        }
        // the flat source rows: the pk, the mapped fields (with the row id of a mapped entry) and the added ones
        Map<String, String> fields = new LinkedHashMap<>();
        rule.getJSONObject("fields").forEach((tgt, src) -> fields.put(tgt, src.toString()));
        Set<String> select = new LinkedHashSet<>(Arrays.asList("id"));
        for (String src : fields.values()) {
            select.add(src);
            if (src.contains(".")) {
                select.add(src.substring(0, src.indexOf('.')) + ".id");
            }
        }
        select.addAll(query.getSrcFields());
        DynamicObjectCollection rows = Store.query(source, String.join(",", select), filters.toArray(new QFilter[0]), null);
        Map<String, DynamicProperty> fldProperties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        select.forEach(f -> fldProperties.put(f, rows.getDynamicObjectType().getProperty(f)));
        Map<Object, List<DynamicObject>> bySource = new LinkedHashMap<>();
        rows.forEach(row -> bySource.computeIfAbsent(row.get("id"), k -> new ArrayList<>()).add(row));
        if (bySource.size() < new HashSet<>(Arrays.asList(srcPks)).size()) {
            result.message = rowCondition.getCustFilterDesc() != null ? rowCondition.getCustFilterDesc() : "所选源单不满足转换条件。";
        }
        List<List<DynamicObject>> groups = new ArrayList<>(bySource.values());
        if (opType == ConvertOpType.Draw && !rows.isEmpty()) {
            groups = Arrays.asList(new ArrayList<>(rows));
        }
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        for (List<DynamicObject> group : groups) {
            DynamicObject bill = opType == ConvertOpType.Draw ? drawTarget : new DynamicObject(Metadata.get(target));
            map(fields, group, bill);
            ExtendedDataEntity entity = new ExtendedDataEntity(bill, result.targets.size(), 0);
            entity.setValue("ConvertSource", group);
            targets.add(target, entity);
            result.targets.add(bill);
        }
        if (groups.isEmpty()) {
            return;
        }
        plugins.forEach(p -> p.afterFieldMapping(new AfterFieldMappingEventArgs(targets, fldProperties)));
        plugins.forEach(p -> p.afterConvert(new AfterConvertEventArgs(targets, fldProperties)));
        for (ExtendedDataEntity entity : targets.FindByEntityKey(target)) {
            Store.save(entity.getDataEntity());
            Set<Object> srcIds = new LinkedHashSet<>();
            ((List<?>) entity.getValue("ConvertSource")).forEach(row -> srcIds.add(((DynamicObject) row).get("id")));
            for (Object srcId : srcIds) {
                DynamicObject link = new DynamicObject(Metadata.get("botp_link"));
                link.set("srcentity", source);
                link.set("srcid", srcId);
                link.set("tgtentity", target);
                link.set("tgtid", entity.getDataEntity().getPkValue());
                Store.save(link);
            }
        }
    }

    /** Header fields from the first row; a mapped entry gets one row for each source entry row. */
    private static void map(Map<String, String> fields, List<DynamicObject> rows, DynamicObject bill) {
        for (Map.Entry<String, String> f : fields.entrySet()) {
            if (!f.getKey().contains(".")) {
                bill.set(f.getKey(), rows.get(0).get(f.getValue()));
            }
        }
        for (DynamicObject row : rows) {
            DynamicObject tgtRow = null;
            for (Map.Entry<String, String> f : fields.entrySet()) {
                int dot = f.getKey().indexOf('.');
                String src = f.getValue();
                if (dot < 0 || !src.contains(".") || row.get(src.substring(0, src.indexOf('.')) + ".id") == null) {
                    continue;
                }
                if (tgtRow == null) {
                    tgtRow = bill.getDynamicObjectCollection(f.getKey().substring(0, dot)).addNew();
                }
                tgtRow.set(f.getKey().substring(dot + 1), row.get(src));
            }
        }
    }

    private static void setOption(AbstractConvertPlugIn plugin, OperateOption option) {
        try {
            plugin.getClass().getMethod("setOption", OperateOption.class).invoke(plugin, option);
        } catch (NoSuchMethodException e) {
            // the plug-in has no setOption
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject rule(String ruleId) {
        if (rules == null) {
            try (InputStream in = Conversion.class.getClassLoader().getResourceAsStream("botp/rules.json")) {
                rules = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        JSONObject rule = rules.getJSONObject(ruleId);
        if (rule == null) {
            throw new KDBizException("转换规则" + ruleId + "不存在。");
        }
        return rule;
    }
}
