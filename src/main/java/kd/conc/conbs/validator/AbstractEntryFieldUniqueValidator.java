/*
 * Flags entry rows whose chosen fields all hold the same values. Subclasses name the entry and
 * fill in the field list. preparePropertys makes sure those fields are loaded, and validate builds
 * a value tuple per row and reports each row that repeats an earlier one.
 */
package kd.conc.conbs.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 分录字段唯一性校验：子类给出分录标识和需要同时考虑的字段，字段值都相同的分录行视为重复
 */
public abstract class AbstractEntryFieldUniqueValidator extends AbstractValidator {

    protected abstract String getEntryNumber();

    protected abstract void prepareEntryUniqueFields(List<String> entryUniqueProperties);

    /**
     * The subclass fills a fresh list on each call, so the field set is read again each time it is
     * needed.
     */
    private List<String> getEntryUniqueFields() {
        List<String> fields = new ArrayList<>();
        prepareEntryUniqueFields(fields);
        return fields;
    }

    @Override
    public Set<String> preparePropertys() {
        // Keeps the parent's properties and adds "entry.field" paths so the entry fields are
        // loaded before validate reads them.
        Set<String> propertys = super.preparePropertys();
        if (propertys == null) {
            propertys = new HashSet<>(16);
        }
        for (String field : getEntryUniqueFields()) {
            propertys.add(getEntryNumber() + "." + field);
        }
        return propertys;
    }

    @Override
    public void validate() {
        List<String> fields = getEntryUniqueFields();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection(getEntryNumber());
            // 字段值组合 -> 首次出现的行号
            Map<List<Object>, Integer> firstRows = new HashMap<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                // The key is a list of the row's field values in field order; list equality is
                // element by element, so it works as a map key.
                List<Object> key = new ArrayList<>(fields.size());
                boolean allEmpty = true;
                for (String field : fields) {
                    Object value = rows.get(i).get(field);
                    if (value instanceof DynamicObject) {
                        // Basedata values are reduced to their primary key so the same record
                        // loaded twice compares equal.
                        value = ((DynamicObject) value).getPkValue();
                    }
                    // The row counts as empty only if every field is empty; a row with some fields
                    // empty is still compared.
                    allEmpty &= ObjectUtils.isEmpty(value);
                    key.add(value);
                }
                // 字段全为空的行不参与校验
                if (allEmpty) {
                    continue;
                }
                // Row numbers start at 1. putIfAbsent returns the earlier row, so with rows 1 and
                // 3 equal, row 3 is reported against row 1, and a third copy is also reported
                // against row 1.
                Integer firstRow = firstRows.putIfAbsent(key, i + 1);
                if (firstRow != null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%1$s行与第%2$s行重复，请修改后重试。",
                        "AbstractEntryFieldUniqueValidator_0", "conc-conbs", new Object[0]), i + 1, firstRow));
                }
            }
        }
    }
}
