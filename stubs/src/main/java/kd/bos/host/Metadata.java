// Stand-in host: reads the app metadata, one JSON file an entity under metadata/ on the class path.
// A field is "kind", "kind:arg" or "kind=default" (kinds: text, long, int, decimal, date, boolean,
// combo with its items as arg "A:name|B:name", ref and mref with the referenced entity as arg,
// attachment (a multi-reference to bd_attachment), largetext, or
// "@field" where another field names it; a user reference's default "currentuser" is the user who
// makes the record); a JSON object
// is an entry with its fields. "id" (and "seq" in entries) are added to every type. "data" lists the
// records the entity comes with (name/value pairs), which the store holds from the start; "entryrows" the
// rows (entry: count) an entry of a new record starts with.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

public final class Metadata {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONArray> DATA = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> FORMS = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The entity's type, or null when the app metadata has none. */
    public static MainEntityType find(String entity) {
        if (entity == null) {
            return null;
        }
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            JSONObject json = form(entity);
            if (json == null) {
                return null;
            }
            if (json.containsKey("entity")) {
                // a layout: another form over the named entity
                return find(json.getString("entity"));
            }
            type = "bill".equals(json.getString("kind")) ? new BillEntityType(entity) : new MainEntityType(entity);
            addFields(type, json.getJSONObject("fields"));
            if (json.containsKey("name")) {
                type.setDisplayName(new kd.bos.dataentity.entity.LocaleString(json.getString("name")));
            }
            JSONObject names = json.getJSONObject("names");
            if (names != null) {
                for (String field : names.keySet()) {
                    type.getProperty(field).setDisplayName(names.getString(field));
                }
            }
            JSONObject ops = json.getJSONObject("operations");
            if (ops != null) {
                for (String key : ops.keySet()) {
                    Map<String, Object> op = new java.util.HashMap<>(ops.getJSONObject(key));
                    op.put("key", key);
                    op.putIfAbsent("type", key);
                    type.getOperations().put(key, op);
                }
            }
            if (json.containsKey("data")) {
                DATA.put(entity, json.getJSONArray("data"));
            }
            TYPES.put(entity, type);
        }
        return type;
    }

    /** The records the entity comes with, each a map of name/value pairs. */
    public static List<Object> data(String entity) {
        find(entity);
        return entity == null ? new JSONArray() : DATA.getOrDefault(entity, new JSONArray());
    }

    public static MainEntityType get(String entity) {
        MainEntityType type = find(entity);
        if (type == null) {
            throw new KDBizException("实体" + entity + "的元数据不存在。");
        }
        return type;
    }

    /** The form's (or entity's) metadata as written: fields, operations, plugins, controls, ...; or null. */
    public static JSONObject form(String formId) {
        return formId == null ? null : FORMS.computeIfAbsent(formId, id -> {
            JSONObject json = read(id);
            return json == null ? new JSONObject() : json;
        }).isEmpty() ? null : FORMS.get(formId);
    }

    private static JSONObject read(String entity) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long", null, 0L, null));
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            Object spec = fields.get(name);
            if (spec instanceof JSONObject) {
                DynamicObjectType rowType = new EntryType(name);
                rowType.addProperty(new DynamicProperty("seq", "int", null, 0, null));
                addFields(rowType, (JSONObject) spec);
                type.addProperty(new EntryProp(name, rowType));
                continue;
            }
            String text = spec.toString();
            String def = null;
            int eq = text.indexOf('=');
            if (eq >= 0) {
                def = text.substring(eq + 1);
                text = text.substring(0, eq);
            }
            int colon = text.indexOf(':');
            String kind = colon >= 0 ? text.substring(0, colon) : text;
            String arg = colon >= 0 ? text.substring(colon + 1) : null;
            DynamicObjectType rowType = null;
            if ("attachment".equals(kind)) {
                arg = "bd_attachment";
            }
            if ("mref".equals(kind) || "attachment".equals(kind)) {
                rowType = new DynamicObjectType(name);
                rowType.addProperty(new DynamicProperty("pkid", "long", null, 0L, null));
                rowType.addProperty(new DynamicProperty("fbasedataid", "ref", arg, null, null));
            }
            type.addProperty("combo".equals(kind) ? new ComboProp(name, arg, defaultValue(kind, def))
                : "attachment".equals(kind) ? new AttachmentProp(name, rowType)
                : "largetext".equals(kind) ? new LargeTextProp(name, defaultValue("text", def))
                : new DynamicProperty(name, kind, arg, defaultValue(kind, def), rowType));
        }
    }

    private static Object defaultValue(String kind, String def) {
        switch (kind) {
            case "long":
                return def == null ? 0L : Long.valueOf(def);
            case "int":
                return def == null ? 0 : Integer.valueOf(def);
            case "decimal":
                return def == null ? BigDecimal.ZERO : new BigDecimal(def);
            case "boolean":
                return Boolean.valueOf(def);
            case "text":
            case "combo":
                return def == null ? "" : def;
            case "ref":
                return "currentuser".equals(def) ? (Supplier<Object>) () -> RequestContext.get().getCurrUserId() : null;
            default:
                return null;
        }
    }
}
