// Stand-in host: the data model of an open form: one record of the form's entity, its entries, the
// current row of each entry, and which values a user or plug-in changed. setValue tells the form's
// plug-ins (propertyChanged) unless the model is initialising: inside beginInit/endInit, and while a
// new record is created (afterCreateNewData) or a stored one loaded.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

/**
 * Holds one record for a form and the current row of each entry, where the current row falls back
 * to 0, or to -1 for an empty entry. A value is read and set on the header, or on the row that a
 * field's entry holds: the given row, or the current row when the row is negative. A set that
 * finds no such row does nothing. An mref value is rebuilt as fbasedataid rows. Old and new values
 * are compared by their pk as text, or for mref by the list of fbasedataid_id. Only a real change
 * outside the init counter marks the property as bizChanged, sets the changed flag and calls
 * propertyChanged. getDataChanged needs both the flag and a bizChanged state somewhere in the
 * record or its entry rows, and setDataChanged(false) clears both. Added rows take a seq that
 * counts from 1 and become the current row. Deleted rows are removed from the highest index down,
 * the remaining rows get a new seq, and the current row goes back to 0 or -1.
 */
public class DataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int init;
    private boolean changed;

    public DataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    /** A new record with the metadata's defaults, its entries with their default rows ("entryrows"). */
    public void createNewData() {
        data = new DynamicObject(type);
        JSONObject form = Metadata.form(type.getName());
        JSONObject rows = form == null ? null : form.getJSONObject("entryrows");
        if (rows != null) {
            rows.keySet().forEach(entry -> batchCreateNewEntryRow(entry, rows.getIntValue(entry)));
        }
    }

    /** The stored record; throws when it is missing. */
    public void load(Object pk) {
        DynamicObject stored = Store.find(type.getName(), pk);
        if (stored == null) {
            throw new kd.bos.exception.KDBizException(String.format("数据不存在：%s %s。", type.getName(), pk));
        }
        data = stored;
        setDataChanged(false);
    }

    /** A new record copied from the stored one: its values and rows, with no ids. */
    public void copy(Object pk) {
        load(pk);
        clearIds(data);
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                obj.getDynamicObjectCollection(p.getName()).forEach(DataModel::clearIds);
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The entry that holds the field, or null for a header field. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp && p.getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        return entry == null ? type.getProperty(key) : type.getProperty(entry).getItemType().getProperty(key);
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        if (owner == null) {
            return;
        }
        DynamicProperty p = owner.getDynamicObjectType().getProperty(key);
        Object old = owner.get(key);
        if ("mref".equals(p.getKind())) {
            DynamicObjectCollection rows = (DynamicObjectCollection) old;
            DynamicObjectCollection before = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            before.addAll(rows);
            old = before;
            setRefs(rows, value);
        } else {
            owner.set(key, value);
        }
        Object now = owner.get(key);
        if (init > 0 || same(old, now)) {
            return;
        }
        owner.getDataEntityState().setBizChanged(p.getOrdinal(), true);
        changed = true;
        int index = entryOf(key) == null ? 0 : getEntryEntity(entryOf(key)).indexOf(owner);
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(index, owner, old, now)});
        view.each(plugin -> plugin.propertyChanged(args));
    }

    /** A multi-reference value set from pks, records, or rows holding fbasedataid. */
    private static void setRefs(DynamicObjectCollection rows, Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof List) {
            items.addAll((List<?>) value);
        } else if (value != null) {
            items.add(value);
        }
        rows.clear();
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                item = ((DynamicObject) item).get("fbasedataid");
            }
            rows.addNew().set("fbasedataid", item);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return refIds((DynamicObjectCollection) a).equals(refIds((DynamicObjectCollection) b));
        }
        Object x = Store.pkOf(a);
        Object y = Store.pkOf(b);
        return x == null ? y == null : y != null && String.valueOf(x).equals(String.valueOf(y));
    }

    private static List<Object> refIds(DynamicObjectCollection rows) {
        List<Object> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(String.valueOf(r.get("fbasedataid_id"))));
        return ids;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        currentRows.put(entryKey, indexes[count - 1]);
        changed |= init == 0;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) type.getProperty(entryKey), added);
        view.each(plugin -> plugin.afterAddRow(args));
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    /** Deletes the rows unless a plug-in cancels (beforeDeleteRow); then afterDeleteRow. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        EntryProp entry = (EntryProp) type.getProperty(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entry, rows);
        view.each(plugin -> plugin.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection all = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            all.remove(sorted[i]);
        }
        for (int i = 0; i < all.size(); i++) {
            all.get(i).set("seq", i + 1);
        }
        currentRows.put(entryKey, all.isEmpty() ? -1 : 0);
        changed = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entry, rows);
        view.each(plugin -> plugin.afterDeleteRow(after));
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** True when a user or plug-in changed a value or rows that still count as changed. */
    @Override
    public boolean getDataChanged() {
        if (!changed) {
            return false;
        }
        return changed(data);
    }

    private static boolean changed(DynamicObject obj) {
        if (obj.getDataEntityState().isBizChanged()) {
            return true;
        }
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (changed(row)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        changed = dataChanged;
        if (!dataChanged && data != null) {
            clear(data);
        }
    }

    private static void clear(DynamicObject obj) {
        obj.getDataEntityState().clearBizChanged();
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                obj.getDynamicObjectCollection(p.getName()).forEach(DataModel::clear);
            }
        }
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }
}
