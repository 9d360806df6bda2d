/*
 * Runs the contract entity operations: it names the fields each operation loads, attaches
 * validators to submit and bizvalid, and adds post-transaction work for bizvalid and signfinish.
 * One validator instance held in a field is shared across the phases. Its source properties are
 * loaded in onPreparePropertys, it receives a before-save callback in onAddValidators, and
 * afterOfValid later calls its save and status update. A signfinish on contract entities starts a
 * nested bizvalid run and rolls back the field conversion for every entity that run did not
 * accept.
 */
package kd.conc.cons.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.conc.conbs.business.helper.ConPerformTplHelper;
import kd.conc.conbs.business.helper.FieldConvertServiceHelper;
import kd.conc.cons.validator.XConChangePerformValidator;
import kd.conc.cons.validator.XContractSubmitValidator;
import kd.conc.cons.validator.XContractTplSubmitValidator;

public class XContractEntityOp extends AbstractOperationServicePlugIn {

    /** 变更履约校验器 */
    private final XConChangePerformValidator changePerformValidator = new XConChangePerformValidator();

    /** 模板实体标识 */
    private static final String ENTITY_NAME = "mscon_entitytpl";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The event's list may be null, so an empty list is created and set back on the event
        // before keys are appended.
        List<String> fieldKeys = e.getFieldKeys();
        if (fieldKeys == null) {
            fieldKeys = new ArrayList();
            e.setFieldKeys(fieldKeys);
        }
        String key = (String) operateMeta.get("key");
        fieldKeys.add("srcconttype");
        fieldKeys.add("perentrysrcid");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("performentry.perentrychangetype");
        fieldKeys.add("isrenew");
        fieldKeys.add("relatedcont");
        fieldKeys.add("contform");
        fieldKeys.add("modelcontract");
        fieldKeys.add("validstatus");
        fieldKeys.add("changecancelstatus");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("srcconttype");
        fieldKeys.add("valider");
        fieldKeys.add("validdate");
        fieldKeys.add("contstatus");
        // Only the operations that run or trigger the change-perform validator load its source
        // properties and billstatus; signfinish needs them because it leads to a nested bizvalid.
        if ("submit".equals(key) || "bizvalid".equals(key) || "signfinish".equals(key)) {
            fieldKeys.addAll(changePerformValidator.getSrcEntityProperties());
            fieldKeys.add("billstatus");
        }
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        String key = (String) operateMeta.get("key");
        if ("submit".equals(key)) {
            e.addValidator(new XContractSubmitValidator());
            e.addValidator(new XContractTplSubmitValidator());
            e.addValidator(changePerformValidator);
        } else if ("bizvalid".equals(key)) {
            // For bizvalid, the validator is given updatePerformHeadStatus as a callback to run
            // before it saves, so perform plan bills get their head status updated.
            changePerformValidator.addBeforeSaveFunction(this::updatePerformHeadStatus);
            e.addValidator(changePerformValidator);
        }
    }

    private void afterOfSignFinish(DynamicObject[] dataEntities) {
        // An empty batch has no entity type to inspect, so it returns at once.
        if(dataEntities.length <= 0){
            return;
        }
        String name = dataEntities[0].getDataEntityType().getName();
        if(!"mscon_xcontract".equalsIgnoreCase(name)){
            //执行此代码的operateMeta的动态表单是xcontract
            return;
        }
        String message = null;
        try {
            OperateOption operateOption = OperateOption.create();
            // Flags the nested bizvalid as automatically started, so code handling that operation
            // can tell it apart from a manual validation.
            operateOption.setVariableValue("isautovalid", "true");
            OperationResult operationResult = OperationServiceHelper.executeOperate("bizvalid", "mscon_xcontract",
                    dataEntities, operateOption);
            if (!operationResult.isSuccess()) {
                List<DynamicObject> rollBackEntities = new ArrayList<>(dataEntities.length);
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                for (DynamicObject dataEntity : dataEntities) {
                    Object pkValue = dataEntity.getPkValue();
                    // Entities whose primary key is missing from the success list failed bizvalid;
                    // only those are rolled back. For example, with three entities and two
                    // successful keys, one is rolled back.
                    if(!successPkIds.contains(pkValue)) {
                        rollBackEntities.add(dataEntity);
                    }
                }
                message=operationResult.getMessage();
                FieldConvertServiceHelper.rollBack(rollBackEntities,ENTITY_NAME,"signfinish");
            }
        } catch (Exception e) {
            // Any exception rolls back the whole batch, because it is unknown how far the nested
            // operation got, and it is then rethrown as a business exception.
            FieldConvertServiceHelper.rollBack(Arrays.asList(dataEntities),ENTITY_NAME,"signfinish");
            throw new KDBizException(e.getMessage());
        }
        // The failure message is thrown outside the try, so the catch block does not roll back the
        // whole batch a second time.
        if(message!=null){
            throw new KDBizException(message);
        }
    }

    /**
     * Dispatches on the operation key. Both branches run after the operation's transaction, so
     * they act on data that is already committed.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        if("bizvalid".equals(operationKey)){
            afterOfValid();
        }
        else if("signfinish".equals(operationKey)){
            afterOfSignFinish(e.getDataEntities());
        }
    }

    /**
     * 业务校验后置处理
     */
    private void afterOfValid(){
        // 保存单据
        changePerformValidator.save();
        // 更新合同状态
        changePerformValidator.updateContractStatus();
    }

    /**
     * Flattens every list in the map, in the map's iteration order, into one array for a single
     * updatePerformStatus call; an empty map passes an empty array.
     */
    private void updatePerformHeadStatus(Map<String, List<DynamicObject>> performEntityMap) {
        List<DynamicObject> performPlanBillList = new ArrayList(8);
        Iterator<List<DynamicObject>> iterator = performEntityMap.values().iterator();

        while(iterator.hasNext()) {
            List<DynamicObject> performEntities = iterator.next();
            performPlanBillList.addAll(performEntities);
        }
        ConPerformTplHelper.updatePerformStatus(performPlanBillList.toArray(new DynamicObject[0]));
    }

}
