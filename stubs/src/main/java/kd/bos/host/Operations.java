// Stand-in host: runs an operation as the platform does: the plug-ins and validators bound in the
// metadata, the field values it sets ("set", as the platform's status-change operation does), the
// operation's own effect, the transaction rolled back on an error; every run is recorded.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;

public final class Operations {
    /** One operation run: its key, entity and the pks it was handed. */
    public static final class Run {
        public final String key;
        public final String entity;
        public final List<Object> pks;

        Run(String key, String entity, List<Object> pks) {
            this.key = key;
            this.entity = entity;
            this.pks = pks;
        }

        @Override
        public String toString() {
            return key + " " + entity + " " + pks;
        }
    }

    private static final List<Run> RUNS = new ArrayList<>();

    private Operations() {
    }

    public static List<Run> runs() {
        return RUNS;
    }

    public static OperationResult run(String opKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.find(entity, pk);
            if (obj != null) {
                objs.add(obj);
            }
        }
        if (Metadata.find(entity) == null) {
            RUNS.add(new Run(opKey, entity, Arrays.asList(pks)));
            OperationResult result = new OperationResult();
            result.getSuccessPkIds().addAll(Arrays.asList(pks));
            return result;
        }
        return run(opKey, entity, objs.toArray(new DynamicObject[0]), option);
    }

    @SuppressWarnings("unchecked")
    public static OperationResult run(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : objs) {
            pks.add(obj.getPkValue());
        }
        RUNS.add(new Run(opKey, entity, pks));
        OperationResult result = new OperationResult();
        MainEntityType type = Metadata.find(entity);
        Map<String, Object> meta = type == null ? null : type.getOperation(opKey);
        if (meta == null) {
            if (type != null) {
                return fail(result, String.format("实体%s没有操作%s。", entity, opKey));
            }
            result.getSuccessPkIds().addAll(pks);
            return result;
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object name : (List<Object>) meta.getOrDefault("plugins", new ArrayList<>())) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) instance(name.toString());
            plugin.initialize(type, meta, option, result);
            plugins.add(plugin);
        }
        List<String> fieldKeys = new ArrayList<>();
        plugins.forEach(p -> p.onPreparePropertys(new PreparePropertysEventArgs(fieldKeys)));
        List<AbstractValidator> validators = new ArrayList<>();
        for (Object name : (List<Object>) meta.getOrDefault("validators", new ArrayList<>())) {
            validators.add((AbstractValidator) instance(name.toString()));
        }
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
        plugins.forEach(p -> p.onAddValidators(addValidators));

        ExtendedDataEntity[] extended = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            extended[i] = new ExtendedDataEntity(objs[i], i, 0);
        }
        Set<Object> failed = new HashSet<>();
        List<String> messages = new ArrayList<>();
        for (AbstractValidator validator : validators) {
            validator.setEntityKey(entity);
            validator.setOperateKey(opKey);
            validator.setOption(option);
            validator.setDataEntities(extended);
            validator.preparePropertys();
            validator.validate();
            result.getValidateResult().getValidateErrors().add(validator.getValidateResult());
            for (OperateInfo info : validator.getValidateResult().getAllErrorInfo()) {
                if (info.getLevel() != ErrorLevel.Warning) {
                    failed.add(String.valueOf(info.getPkValue()));
                    messages.add(info.getMessage());
                }
            }
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject obj : objs) {
            if (!failed.contains(String.valueOf(obj.getPkValue()))) {
                valid.add(obj);
            }
        }
        if (!messages.isEmpty()) {
            fail(result, String.join("\n", messages));
        }
        if (valid.isEmpty()) {
            return result;
        }
        DynamicObject[] data = valid.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, data);
        // A failure is undone by swapping in copies of the tables taken before the plug-ins run,
        // not by rolling back a database transaction as the platform does; only the stored records
        // go back.
        Map<String, Map<Long, DynamicObject>> snapshot = Store.snapshot();
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    return fail(result, before.getCancelMessage());
                }
            }
            plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, data)));
            for (DynamicObject obj : data) {
                ((Map<String, Object>) meta.getOrDefault("set", new HashMap<>())).forEach(obj::set);
            }
            effect(meta.get("type").toString(), data);
            plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(opKey, data)));
        } catch (KDBizException e) {
            Store.restore(snapshot);
            return fail(result, e.getMessage());
        }
        for (DynamicObject obj : data) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        try {
            plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, data)));
        } catch (KDBizException e) {
            fail(result, e.getMessage());
        }
        return result;
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    /** A new plug-in (or validator) of the class the metadata names. */
    static Object instance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }

    /** The operation's own effect: save and update store; submit, audit, unaudit set the status B, C, A;
     * delete removes; enable and disable set enable 1 and 0. */
    private static void effect(String type, DynamicObject[] data) {
        String status = null;
        switch (type) {
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
                status = "A";
                break;
            case "enable":
            case "disable":
                for (DynamicObject obj : data) {
                    obj.set("enable", "enable".equals(type) ? "1" : "0");
                }
                break;
            case "delete":
                for (DynamicObject obj : data) {
                    Store.delete(obj.getDataEntityType().getName(), obj.getPkValue());
                }
                return;
            case "save":
            case "update":
                break;
            default:
                return;
        }
        for (DynamicObject obj : data) {
            if (status != null) {
                obj.set(obj.containsProperty("billstatus") ? "billstatus" : "status", status);
            }
            Store.save(obj);
        }
    }
}
