// Stand-in host: the in-memory database, one table an entity, with real QFilter evaluation and the
// flat rows of a query (one row per entry row when an entry field is selected).
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class Store {
    /**
     * Ids here count up from 100001 for the whole run, and clear() does not reset them; the
     * platform hands out ids from its own generator, so no particular values or order should be
     * expected from it.
     */
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static Map<String, Map<Long, DynamicObject>> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static final Pattern EXPRESSION =
        Pattern.compile("(?i)^\\s*(\\S+?)\\s*(not in|in|like|is not null|is null|!=|<>|>=|<=|=|>|<)\\s*(.*?)\\s*$");

    private Store() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static void clear() {
        tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    /** A copy of every table, for rolling back a failed operation. */
    public static Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        tables.forEach((name, table) -> copy.put(name, new LinkedHashMap<>(table)));
        return copy;
    }

    public static void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, DynamicObject> table(String entity) {
        Map<Long, DynamicObject> table = tables.get(entity);
        if (table == null) {
            tables.put(entity, table = new LinkedHashMap<>());
            for (Object values : Metadata.data(entity)) {
                DynamicObject obj = new DynamicObject(Metadata.get(entity));
                ((Map<String, Object>) values).forEach(obj::set);
                table.put(toId(obj.getPkValue()), obj);
            }
        }
        return table;
    }

    public static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static Long toId(Object pk) {
        pk = pkOf(pk);
        if (pk == null || "".equals(pk)) {
            return 0L;
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString().trim());
    }

    /** The stored record as a fresh copy, or null. */
    public static DynamicObject find(String entity, Object pk) {
        DynamicObject stored = entity == null ? null : table(entity).get(toId(pk));
        return stored == null ? null : copy(stored);
    }

    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        table(entity).values().forEach(o -> list.add(copy(o)));
        return list;
    }

    /** Stores the object (new ids for the object and its rows where they have none) and returns its pk. */
    public static Object save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(toId(obj.getPkValue()), copy(obj));
        return obj.getPkValue();
    }

    private static void assignIds(DynamicObject obj) {
        if (toId(obj.getPkValue()) == 0L) {
            obj.set("id", nextId());
        }
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if ("entry".equals(p.getKind())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    rows.get(i).set("seq", i + 1);
                    assignIds(rows.get(i));
                }
            }
        }
    }

    public static boolean delete(String entity, Object pk) {
        return table(entity).remove(toId(pk)) != null;
    }

    /** A deep copy; references are kept as ids, resolved again when read. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObjectType type = src.getDataEntityType();
        DynamicObject copy = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            if (p.isCollection()) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : src.getDynamicObjectCollection(p.getName())) {
                    rows.add(copy(row));
                }
            } else if ("ref".equals(p.getKind())) {
                copy.set(p.getName(), src.get(p.getName() + "_id"));
            } else {
                Object v = src.get(p.getName());
                copy.set(p.getName(), v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        return copy;
    }

    /** Brings a value to the type of the property it is set on. */
    public static Object convert(DynamicProperty p, Object value, DynamicObject owner) {
        if (value == null || p.getKind() == null) {
            return value;
        }
        switch (p.getKind()) {
            case "ref":
                if (value instanceof DynamicObject) {
                    return value;
                }
                Long id = toId(value);
                return id == 0L ? null : id;
            case "long":
                return toId(value);
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "boolean":
                return value instanceof Boolean ? value
                    : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "text":
            case "combo":
                return value.toString();
            default:
                return value;
        }
    }

    // ---- filters

    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            if (matches(obj, filters, Collections.emptyMap())) {
                result.add(copy(obj));
            }
        }
        return result;
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> rows) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(obj, f, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject obj, QFilter f, Map<String, DynamicObject> rows) {
        boolean result = f.getExpression() != null ? matchesExpression(obj, f, rows)
            : compareAny(values(obj, f.getProperty(), rows), f.getCP(), f.getValue());
        for (Object[] nest : f.getNests()) {
            boolean other = matches(obj, (QFilter) nest[1], rows);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /**
     * Only one "field op value" expression is understood here, with a single '?' that always takes
     * params[0]; the platform passes QFilter expressions on to SQL, so anything richer than this
     * pattern, such as and/or or functions, throws a KDBizException in this stub instead.
     */
    private static boolean matchesExpression(DynamicObject obj, QFilter f, Map<String, DynamicObject> rows) {
        Matcher m = EXPRESSION.matcher(f.getExpression());
        if (!m.matches()) {
            throw new KDBizException("不支持的过滤条件：" + f.getExpression());
        }
        String left = m.group(1);
        Object right = literal(m.group(3), f.getParams());
        List<Object> lefts = left.matches("-?\\d+(\\.\\d+)?") ? Collections.singletonList(left) : values(obj, left, rows);
        return compareAny(lefts, m.group(2).toLowerCase(), right);
    }

    private static Object literal(String text, Object[] params) {
        if ("?".equals(text)) {
            return params[0];
        }
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        return text.isEmpty() ? null : text;
    }

    /** The values at a dotted path; an entry with a current row (a query's row) gives that row, else all rows. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> rows) {
        List<Object> current = new ArrayList<>(Collections.singletonList(obj));
        String[] segments = path.trim().split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    // a record named by its number (text, such as an entity's) has that text as its id
                    next.add(o instanceof String && "id".equalsIgnoreCase(segment) ? o : null);
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                if (!d.containsProperty(segment) && !segment.toLowerCase().endsWith("_id") && d.containsProperty("fbasedataid")) {
                    d = d.getDynamicObject("fbasedataid");
                    if (d == null) {
                        next.add(null);
                        continue;
                    }
                }
                DynamicProperty p = d.getDataEntityType().getProperty(segment);
                // a reference at the end of the path gives its stored id, whether or not the record exists
                Object v = i == segments.length - 1 && p != null && "ref".equals(p.getKind()) ? d.get(segment + "_id") : d.get(segment);
                if (v instanceof DynamicObjectCollection) {
                    DynamicObject row = rows.get(segment.toLowerCase());
                    if (row != null) {
                        next.add(row);
                    } else {
                        next.addAll((DynamicObjectCollection) v);
                    }
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        List<Object> result = new ArrayList<>();
        for (Object v : current) {
            if (v instanceof DynamicObject && ((DynamicObject) v).containsProperty("fbasedataid")) {
                v = ((DynamicObject) v).get("fbasedataid");
            }
            result.add(pkOf(v));
        }
        if (result.isEmpty()) {
            result.add(null);
        }
        return result;
    }

    private static boolean compareAny(List<Object> lefts, String cp, Object right) {
        for (Object left : lefts) {
            if (compare(left, cp, right)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    private static boolean compare(Object left, String cp, Object right) {
        switch (cp) {
            case "=":
                return same(left, right);
            case "!=":
            case "<>":
                return !same(left, right);
            case "in":
                return asCollection(right).stream().anyMatch(r -> same(left, r));
            case "not in":
                return asCollection(right).stream().noneMatch(r -> same(left, r));
            case "is null":
                return isEmpty(left);
            case "is not null":
                return !isEmpty(left);
            case "like":
                return left != null && left.toString().matches(
                    ("\\Q" + right + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            default:
                if (left == null || right == null) {
                    return false;
                }
                int c = order(left, right);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L && !(v instanceof BigDecimal));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    private static boolean same(Object left, Object right) {
        right = pkOf(right);
        if (left == null || right == null) {
            return isEmpty(left) && isEmpty(right);
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return truth(left) == truth(right);
        }
        return order(left, right) == 0;
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object left, Object right) {
        BigDecimal l = number(left);
        BigDecimal r = number(right);
        if (l != null && r != null) {
            return l.compareTo(r);
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Comparable && left.getClass() == right.getClass()) {
            return ((Comparable) left).compareTo(right);
        }
        return left.toString().compareTo(right.toString());
    }

    // ---- queries

    /** Flat rows of the selected fields ("path alias"); references give their ids. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType entityType = Metadata.get(entity);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        Map<String, String> columns = new LinkedHashMap<>();
        String entry = null;
        for (String select : selectFields.split(",")) {
            String[] parts = select.trim().split("\\s+(?i:as\\s+)?");
            if (parts[0].isEmpty()) {
                continue;
            }
            String name = parts.length > 1 ? parts[parts.length - 1] : parts[0];
            columns.put(name, parts[0]);
            rowType.addProperty(new DynamicProperty(name, null, null, null, null));
            DynamicProperty first = entityType.getProperty(parts[0].split("\\.")[0]);
            if (first != null && "entry".equals(first.getKind())) {
                entry = first.getName().toLowerCase();
            }
        }
        for (String order : orderBy == null ? new String[0] : orderBy.split(",")) {
            // a field the query orders by but does not select is read too
            String field = order.trim().split("\\s+")[0];
            if (!field.isEmpty() && columns.keySet().stream().noneMatch(field::equalsIgnoreCase)) {
                columns.put(field, field);
                rowType.addProperty(new DynamicProperty(field, null, null, null, null));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : table(entity).values()) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> ctx = new HashMap<>();
                if (entryRow != null) {
                    ctx.put(entry, entryRow);
                }
                if (!matches(obj, filters, ctx)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (Map.Entry<String, String> column : columns.entrySet()) {
                    row.set(column.getKey(), entry != null && entryRow == null && column.getValue().toLowerCase().startsWith(entry + ".")
                        ? null : values(obj, column.getValue(), ctx).get(0));
                }
                result.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> comparator = null;
            for (String order : orderBy.split(",")) {
                String[] parts = order.trim().split("\\s+");
                // A null here always sorts before any value when ascending and after every value
                // when descending; in a database, where nulls fall under ORDER BY depends on the
                // engine.
                Comparator<DynamicObject> c = (a, b) -> a.get(parts[0]) == null || b.get(parts[0]) == null
                    ? Boolean.compare(a.get(parts[0]) != null, b.get(parts[0]) != null) : order(a.get(parts[0]), b.get(parts[0]));
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    c = c.reversed();
                }
                comparator = comparator == null ? c : comparator.thenComparing(c);
            }
            result.sort(comparator);
        }
        return result;
    }
}
