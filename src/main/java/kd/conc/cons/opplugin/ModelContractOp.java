/*
 * This operation plugin handles contract templates in mscon_modelcontract, where versions are
 * grouped under a main template id. It loads date, version and main id fields and adds a save
 * validator for save and submit. On audit or enable, it finds every stored version in the same
 * family that has status C and enable 1, sets enable to 0 on each, and saves them inside the
 * operation's transaction.
 */
package kd.conc.cons.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.conc.cons.validator.ModelContractSaveValidator;

/**
 * 合同范本操作插件
 *
 */
public class ModelContractOp extends AbstractOperationServicePlugIn {
    private static final String ENTITY = "mscon_modelcontract";
    private static final String MAIN_MODEL_ID_KEY = "mainmodelcontractid";

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
            List<String> fieldKeys = e.getFieldKeys();
            fieldKeys.add("effectdate");
            fieldKeys.add("expirydate");
            fieldKeys.add("version");
            fieldKeys.add(MAIN_MODEL_ID_KEY);
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // The key is read from the operation metadata, and only save and submit get the validator.
        final String key = (String) operateMeta.get("key");
        //保存 、提交
        if ("save".equals(key) || "submit".equals(key)) {
            e.addValidator(new ModelContractSaveValidator());
        }
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {

        final String operationKey = e.getOperationKey();
        final DynamicObject[] dataEntities = e.getDataEntities();
        // Audit and enable both switch off the existing enabled versions of the family.
        if ("audit".equals(operationKey)) {
            disableOtherVersion(dataEntities);
        } else if ("enable".equals(operationKey)) {
            disableOtherVersion(dataEntities);
        }

    }

    /**
     * 生效时，获取同主版本的已生效的版本，将其置为不生效
     */
    private void disableOtherVersion(final DynamicObject[] dataEntities) {
        final List<Long> mainModelIds = new ArrayList<>(0);
        // 拿到所有选择的版本的信息，如果主版本的ID是0，说明这个是主版本，取自身ID
        for (final DynamicObject baseData : dataEntities) {
            final Long pkValue = (Long) baseData.getPkValue();
            long mainModelId = baseData.getLong(ModelContractOp.MAIN_MODEL_ID_KEY);
            // A zero main id marks a main template, so its own id stands for the family; for
            // example, main template 100 and its version 105 with main id 100 both give 100.
            if (mainModelId == 0L) {
                mainModelId = pkValue;
            }
            mainModelIds.add(mainModelId);
        }

        if (!mainModelIds.isEmpty()) {
            // 拿到库中所有版本的信息，状态是已审核，并且是已启用的状态 并且id或主id跟所选的匹配的
            final QFilter qFilter = new QFilter("status", "=", "C").and("enable", "=", "1")
                .and(new QFilter(ModelContractOp.MAIN_MODEL_ID_KEY, "in", mainModelIds)
                    .or("id", "in", mainModelIds));
            final DynamicObject[] histories =
                BusinessDataServiceHelper.load(ModelContractOp.ENTITY, "id,status,enable", qFilter.toArray());
            if (histories == null || histories.length == 0) {// 没找到，则不需要处理
                return;
            }
            for (final DynamicObject history : histories) {// 将找到的都不启用
                history.set("enable", "0");
            }
            SaveServiceHelper.update(histories);
        }
    }
}
