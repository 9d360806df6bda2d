/*
 * Copies fields from source bills into their downstream performance bills and saves them. validate
 * finds, for each source, the performance bills whose srcbillid is the source's contract id, loads
 * them and copies fields in place, keeping the results in performEntities and srcEntities. save
 * and updateContractStatus work on that stored state, so they must run after validate in the same
 * instance. validate clears the state first, so each run starts fresh.
 */
package kd.conc.conbs.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 履约同步：校验时装载源单（如合同变更单）的下游履约单，并把源单字段同步到履约单；save 时经履约单操作保存，
 * updateContractStatus 再按履约单的履约状态更新其来源合同。
 * 字段同步到履约单的同名字段及映射的字段，映射到 null 的字段不同步；"分录.字段" 为履约分录字段，
 * 源单分录行与履约分录行按来源分录 id（履约分录的 performentrysrcid）对应，没有对应行时新增。
 */
public abstract class AbstractSyncPerformValidator extends AbstractValidator {

    /**
     * The entry key on both sides: the source property with this name drives row sync, and mapping
     * keys with this prefix point at performance rows.
     */
    private static final String PERFORM_ENTRY = "performentry";

    /**
     * Matched against getPerformEntrySrcId to pair each source row with its existing performance
     * row.
     */
    private static final String PERFORM_ENTRY_SRC_ID = "performentrysrcid";

    /** 履约单的来源单据（合同） */
    private static final String SRC_BILL_ID = "srcbillid";

    /**
     * Entity of the contract a performance bill came from; updateContractStatus groups contracts
     * by it.
     */
    private static final String SRC_BILL_ENTITY = "srcbillentity";

    /**
     * Read from each performance bill and written onto its contract.
     */
    private static final String PERFORM_STATUS = "performstatus";

    /** 源字段 -> 履约单字段（null 为不同步） */
    private final Map<String, String> propertyMappings = new LinkedHashMap<>();

    /**
     * Run in the order they were added, just before the performance bills are saved.
     */
    private final List<Consumer<Map<String, List<DynamicObject>>>> beforeSaveFunctions = new ArrayList<>();

    /** 履约单实体标识 -> 履约单id -> 履约单 */
    private final Map<String, Map<Long, DynamicObject>> performEntities = new LinkedHashMap<>();

    /** 履约单id -> 源单 */
    private final Map<Long, ExtendedDataEntity> srcEntities = new HashMap<>();

    /** 源单对应的来源合同id（履约单的 srcbillid） */
    protected abstract long getPerformSrcId(DynamicObject dataEntity);

    /** 源单分录行对应的履约分录来源id */
    protected abstract long getPerformEntrySrcId(DynamicObject row);

    /** 新增的履约分录行记下其来源 */
    protected abstract void setPerformEntrySrcId(DynamicObject srcRow, DynamicObject targetRow);

    /**
     * A blank result makes validate skip that source bill.
     */
    protected abstract String getPerformEntityNumber(DynamicObject dataEntity);

    /** 保存履约单时执行的操作 */
    protected abstract String getPerformOperationKey();

    /**
     * A non-null target adds a second target besides the same-named field; a null target stops the
     * field from syncing. Adding the same source key again replaces the earlier target.
     */
    protected void addChangePropertyMapping(String srcKey, String tgtKey) {
        propertyMappings.put(srcKey, tgtKey);
    }

    /**
     * 参与同步的源单字段
     */
    public Collection<String> getSrcEntityProperties() {
        // Only mapped keys with a non-null target are listed; same-named fields that sync without
        // a mapping are not included.
        List<String> properties = new ArrayList<>();
        propertyMappings.forEach((src, tgt) -> {
            if (tgt != null) {
                properties.add(src);
            }
        });
        return properties;
    }

    /**
     * 保存前执行，参数为履约单实体标识 -> 待保存的履约单
     */
    public void addBeforeSaveFunction(Consumer<Map<String, List<DynamicObject>>> function) {
        beforeSaveFunctions.add(function);
    }

    /**
     * 履约单是为哪张源单装载的
     */
    protected ExtendedDataEntity getSrcExtendedEntity(DynamicObject performEntity) {
        // Keyed by performance bill id; returns null for a bill not loaded in the last validate.
        return srcEntities.get(performEntity.getLong("id"));
    }

    /**
     * 同步前调用，子类可从中移除不同步的履约单
     */
    protected void beginOfValid(Map<String, Map<Long, DynamicObject>> conPerformEntities) {
    }

    /**
     * Copies the raw value by default; a subclass can override this to convert values between
     * fields.
     */
    protected void changeField(DynamicObject sourceEntity, DynamicProperty sourceProperty, DynamicObject targetEntity,
            DynamicProperty targetProperty) {
        targetProperty.setValue(targetEntity, sourceProperty.getValue(sourceEntity));
    }

    @Override
    public void validate() {
        // State from an earlier run is dropped so save and status updates cover only this batch.
        performEntities.clear();
        srcEntities.clear();
        // 履约单实体标识 -> 来源合同id -> 源单
        Map<String, Map<Long, ExtendedDataEntity>> srcByEntity = new LinkedHashMap<>();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            String entity = getPerformEntityNumber(dataEntity.getDataEntity());
            if (StringUtils.isBlank(entity)) {
                continue;
            }
            // Sources are grouped by performance entity and keyed by contract id; two sources with
            // the same contract id under one entity keep only the later one.
            srcByEntity.computeIfAbsent(entity, k -> new HashMap<>())
                    .put(getPerformSrcId(dataEntity.getDataEntity()), dataEntity);
        }
        srcByEntity.forEach((entity, srcs) -> {
            // One id query per entity finds the performance bills of all grouped contracts; the
            // full bills are then loaded by those ids.
            Object[] ids = QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter(SRC_BILL_ID, "in", srcs.keySet())})
                    .stream().map(row -> row.get("id")).toArray();
            Map<Long, DynamicObject> performs = new LinkedHashMap<>();
            for (DynamicObject perform : BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity))) {
                performs.put(perform.getLong("id"), perform);
                // Each loaded bill is linked back to its source through its srcbillid.
                srcEntities.put(perform.getLong("id"), srcs.get(perform.getLong(SRC_BILL_ID)));
            }
            performEntities.put(entity, performs);
        });
        // Runs before any copying, so a bill removed here is neither synced, saved nor used to
        // update a contract.
        beginOfValid(performEntities);
        for (Map<Long, DynamicObject> performs : performEntities.values()) {
            for (DynamicObject perform : performs.values()) {
                sync(getSrcExtendedEntity(perform).getDataEntity(), perform);
            }
        }
    }

    private void sync(DynamicObject src, DynamicObject perform) {
        // Header properties are walked in the source's own order; collections other than
        // performentry are skipped.
        for (DynamicProperty property : src.getDataEntityType().getProperties()) {
            if (PERFORM_ENTRY.equals(property.getName())) {
                syncRows(src.getDynamicObjectCollection(PERFORM_ENTRY), perform);
            } else if (!property.isCollection()) {
                copy(src, property, perform, null, property.getName());
            }
        }
    }

    private void syncRows(DynamicObjectCollection srcRows, DynamicObject perform) {
        DynamicObjectCollection targetRows = perform.getDynamicObjectCollection(PERFORM_ENTRY);
        // Existing performance rows are indexed by source row id; if two rows share an id, the
        // later one wins.
        Map<Long, DynamicObject> rowsBySrcId = new HashMap<>();
        for (DynamicObject row : targetRows) {
            rowsBySrcId.put(row.getLong(PERFORM_ENTRY_SRC_ID), row);
        }
        for (DynamicObject srcRow : srcRows) {
            long srcId = getPerformEntrySrcId(srcRow);
            // A source id of 0 never matches, so such a row always gets a new performance row.
            DynamicObject targetRow = srcId == 0L ? null : rowsBySrcId.get(srcId);
            if (targetRow == null) {
                targetRow = targetRows.addNew();
                // The new row records its source so the next sync updates it instead of adding
                // another.
                setPerformEntrySrcId(srcRow, targetRow);
            }
            for (DynamicProperty property : srcRow.getDataEntityType().getProperties()) {
                // Row keys carry the "performentry." prefix, so mappings for row fields are
                // written with that prefix.
                copy(srcRow, property, perform, targetRow, PERFORM_ENTRY + "." + property.getName());
            }
        }
    }

    private void copy(DynamicObject source, DynamicProperty sourceProperty, DynamicObject perform,
            DynamicObject targetRow, String srcKey) {
        String name = sourceProperty.getName();
        // id and seq are never copied, so keys and row order on the performance side stay as they
        // are.
        if ("id".equals(name) || "seq".equals(name) || propertyMappings.containsKey(srcKey) && propertyMappings.get(srcKey) == null) {
            return;
        }
        // The set holds the same-named key and the mapped key, with duplicates removed; "amount"
        // mapped to "performamount" writes both fields, while an unmapped key writes only itself.
        Set<String> targetKeys = new LinkedHashSet<>(Arrays.asList(srcKey, propertyMappings.getOrDefault(srcKey, srcKey)));
        for (String targetKey : targetKeys) {
            // The prefix picks row or header as the target. A header field mapped to a row key
            // finds targetRow null and is skipped.
            boolean toRow = targetKey.startsWith(PERFORM_ENTRY + ".");
            DynamicObject target = toRow ? targetRow : perform;
            DynamicProperty targetProperty = target == null ? null
                    : target.getDataEntityType().getProperty(toRow ? targetKey.substring(PERFORM_ENTRY.length() + 1) : targetKey);
            // 履约单没有的字段不同步
            if (targetProperty != null && !targetProperty.isCollection()) {
                changeField(source, sourceProperty, target, targetProperty);
            }
        }
    }

    /**
     * 执行保存前函数，再经履约单操作保存同步后的履约单
     */
    public void save() {
        // Entities with no loaded bills are left out, so no empty operation is run.
        Map<String, List<DynamicObject>> changed = new LinkedHashMap<>();
        performEntities.forEach((entity, performs) -> {
            if (!performs.isEmpty()) {
                changed.put(entity, new ArrayList<>(performs.values()));
            }
        });
        // Functions get the map itself and may change the lists or entries before anything is
        // saved.
        beforeSaveFunctions.forEach(function -> function.accept(changed));
        for (Map.Entry<String, List<DynamicObject>> entry : changed.entrySet()) {
            // One operation call per entity, using the subclass's operation key.
            OperationResult result = OperationServiceHelper.executeOperate(getPerformOperationKey(), entry.getKey(),
                    entry.getValue().toArray(new DynamicObject[0]), OperateOption.create());
            if (!result.isSuccess()) {
                // The first failed entity throws with the operation message, and the entities
                // after it are not processed.
                throw new KDBizException(result.getMessage());
            }
        }
    }

    /**
     * 更新合同状态：履约单来源合同的履约状态取其履约单的履约状态，各单不一致时为履约中
     */
    public void updateContractStatus() {
        // 合同实体标识 -> 合同id -> 履约状态
        Map<String, Map<Long, String>> contractStatus = new HashMap<>();
        for (Map<Long, DynamicObject> performs : performEntities.values()) {
            for (DynamicObject perform : performs.values()) {
                // Statuses are merged per contract: a contract with bills in "C" and "C" gets "C",
                // while "C" and "D" give "B".
                contractStatus.computeIfAbsent(perform.getString(SRC_BILL_ENTITY), k -> new HashMap<>())
                        .merge(perform.getLong(SRC_BILL_ID), perform.getString(PERFORM_STATUS), (a, b) -> a.equals(b) ? a : "B");
            }
        }
        contractStatus.forEach((entity, statuses) -> {
            // Only id and performstatus are loaded, so the update writes back just the status.
            DynamicObject[] contracts = BusinessDataServiceHelper.load(entity, "id," + PERFORM_STATUS,
                    new QFilter[]{new QFilter("id", "in", statuses.keySet())});
            for (DynamicObject contract : contracts) {
                contract.set(PERFORM_STATUS, statuses.get(contract.getLong("id")));
            }
            SaveServiceHelper.update(contracts);
        });
    }
}
