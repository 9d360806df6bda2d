// Stand-in host: the driver that does the host's part of a job and no more: records into the store,
// operations invoked as the platform invokes them, and what comes back read from the store and the runs.
package kd.bos.host;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Driver {
    private Driver() {
    }

    /** Empties the store, the files, the app caches and the record of operations run. */
    public static void reset() {
        Store.clear();
        Files.clear();
        CacheFactory.getCommonCacheFactory().clearDistributeSessionlessCaches();
        Operations.runs().clear();
        login(0L, 0L);
    }

    public static void login(long userId, long orgId) {
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setOrgId(orgId);
    }

    /** A new, unsaved record of the entity with the given name/value pairs. */
    public static DynamicObject record(String entity, Object... nameValues) {
        DynamicObject obj = new DynamicObject(Metadata.get(entity));
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    /** Stores the record as it is, and gives it back with its id. */
    public static DynamicObject put(DynamicObject obj) {
        Store.save(obj);
        return obj;
    }

    public static DynamicObject put(String entity, Object... nameValues) {
        return put(record(entity, nameValues));
    }

    public static DynamicObject load(String entity, Object pk) {
        return Store.find(entity, pk);
    }

    public static OperationResult invoke(String entity, String opKey, OperateOption option, Object... pks) {
        return Operations.run(opKey, entity, pks, option == null ? OperateOption.create() : option);
    }

    public static OperationResult invoke(String entity, String opKey, OperateOption option, DynamicObject... objs) {
        return Operations.run(opKey, entity, objs, option == null ? OperateOption.create() : option);
    }

    /** Pushes the source bills by the conversion rule; the targets come back saved. */
    public static Conversion.Result push(String ruleId, OperateOption option, Object... srcPks) {
        return Conversion.push(ruleId, option == null ? OperateOption.create() : option, srcPks);
    }

    /** Draws the source bills into the target bill by the conversion rule; the target comes back saved. */
    public static Conversion.Result draw(String ruleId, DynamicObject target, Object... srcPks) {
        return Conversion.draw(ruleId, target, srcPks);
    }

    public static List<Operations.Run> operationsRun() {
        return Operations.runs();
    }
}
