/*
 * After the bizchange operation's transaction ends, each selected contract is matched to one saved
 * change bill in mscon_xcontract that points back to it through sourcebillid and is not marked as
 * cancelled or with change status D. Missing values on that change bill are filled in: contract
 * type and preview flag from the source contract, plus creation type, contract status and change
 * property. It then gets a change bill number built from the source bill number and a count of the
 * contract's other change bills. onPreparePropertys loads conttype and contform on the source
 * contracts because this later step reads them, and all updated change bills are saved together in
 * one call at the end.
 */
package kd.conc.cons.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.enums.ContractStatus;
import kd.conc.conbs.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.enums.StatusEnum;

/**
 * 进行业务变更的操作
 */
public class ContractBizChangeOp extends AbstractOperationServicePlugIn {

    public static Log logger = LogFactory.getLog(ContractBizChangeOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Without these keys the source contracts would not carry conttype and contform, so the
        // type copy and the contform check below would have nothing to read.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("conttype");
        fieldKeys.add("contform");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if ("bizchange".equals(e.getOperationKey())) {
            if(!CommonUtils.isNull(e.getDataEntities())){
                DynamicObject[] bills = e.getDataEntities();
                if(!CommonUtils.isNull(bills)){
                    logger.info("bills.length : " + bills.length);
                    long beginTime = System.currentTimeMillis();
                    logger.info("bizchange begin :" + new Date(beginTime));
                    // Change bills are collected here and written in one batch after the loop; 8
                    // is only the starting capacity.
                    List<DynamicObject> xBills = new ArrayList<>(8);
                    for (DynamicObject bill : bills) {
                        // 查找该合同未撤销的暂存变更单
                        QFilter srcBillFilter = new QFilter("sourcebillid","=",bill.getPkValue());
                        QFilter billStatusFilter = new QFilter("billstatus","=", StatusEnum.SAVE.getValue());
                        QFilter cancelStatusFilter = new QFilter("changecancelstatus","!=", "B");
                        QFilter changeStatusFilter = new QFilter("changestatus","!=", "D");
                        // Only the listed fields are loaded, so only these fields can be read or
                        // changed before the batch update.
                        DynamicObject xBill = BusinessDataServiceHelper.loadSingle("mscon_xcontract",
                                "id,conttype,billcretype,contstatus,changebillno,changeconmprop,ispreview,contform",
                                new QFilter[]{srcBillFilter,billStatusFilter,cancelStatusFilter,changeStatusFilter});
                        // A contract with no matching change bill is skipped and adds nothing to
                        // the batch.
                        if(xBill != null){
                            // 合同类型
                            DynamicObject xContType = xBill.getDynamicObject("conttype");
                            // The type is filled in only when the change bill has none; it takes
                            // the source type's relconttype, which may itself be null, and
                            // ispreview is then left false.
                            if(xContType == null && bill.containsProperty("conttype")){
                                DynamicObject contType = bill.getDynamicObject("conttype");
                                if(contType != null && contType.containsProperty("relconttype")){
                                    DynamicObject relContType = contType.getDynamicObject("relconttype");
                                    xBill.set("conttype", relContType);
                                    // The review flag starts false and takes contreview from the
                                    // related type, which is read through the cache.
                                    Boolean isReview = Boolean.FALSE;
                                    if(relContType != null && relContType.getPkValue() != null){
                                        DynamicObject contTypeDetail = BusinessDataServiceHelper.loadSingleFromCache(relContType.getPkValue(), "mscon_type");
                                        if(contTypeDetail != null){
                                            isReview = contTypeDetail.getBoolean("contreview");
                                        }
                                    }
                                    String contForm = bill.getString("contform");
                                    // A source contract with contform C forces the preview flag to
                                    // false, whatever the type says.
                                    if ("C".equals(contForm)) {
                                        isReview = Boolean.FALSE;
                                    }
                                    xBill.set("ispreview", isReview);
                                }
                            }


                            // 单据创建类型
                            String billCreType = xBill.getString("billcretype");
                            // A null or empty creation type is defaulted to 0.
                            if(billCreType == null || StringUtils.isEmpty(billCreType)){
                                xBill.set("billcretype","0");
                            }
                            // 合同状态
                            DynamicObject contStatus = xBill.getDynamicObject("contstatus");
                            if(contStatus == null){
                                // The status is stored as the numeric id of the drafting status.
                                xBill.set("contstatus",Long.valueOf(ContractStatus.DRAFTING.getId()));
                            }
                            // 合同变更性质
                            String changeConmprop = xBill.getString("changeconmprop");
                            if(StringUtils.isEmpty(changeConmprop)){
                                xBill.set("changeconmprop","A");
                            }

                            //  编号
                            //  - 合同编号 + "_" + 变更次数
                            QFilter countSrcFilter = new QFilter("sourcebillid", "=", bill.getPkValue());
                            QFilter countStatusFilter = new QFilter("changestatus", "!=", "D");
                            QFilter otherBillFilter = new QFilter("id","!=", xBill.getPkValue());
                            // All other change bills of the same contract are counted, whatever
                            // their billstatus, except those with changestatus D; this change bill
                            // is excluded by its own id.
                            DynamicObjectCollection otherXBills = QueryServiceHelper.query("mscon_xcontract",
                                    "id", new QFilter[]{countSrcFilter, countStatusFilter, otherBillFilter});
                            // The sequence is one more than that count; for example, two other
                            // change bills give 3, and none gives 1.
                            int version = 1;
                            if (otherXBills != null && otherXBills.size() > 0) {
                                version = otherXBills.size() + 1;
                            }

                            Boolean isNotUpdateVersion = Boolean.FALSE;
                            // 变更类型ID
                            if (StringUtils.isNotEmpty(getOption().getVariableValue("changemodel"))) {
                                // The changemodel option value must be a number, or Long.parseLong
                                // throws NumberFormatException and the operation fails.
                                Long changemodelId = Long.parseLong(getOption().getVariableValue("changemodel"));
                                DynamicObject changeModel = BusinessDataServiceHelper.loadSingle(changemodelId, "plat_changemodel");
                                if (changeModel != null) {
                                    isNotUpdateVersion = changeModel.getBoolean("isnotupdateversion");
                                }
                            }
                            String billNo = bill.getString("billno");
                            String srcVersion = bill.getString("version");
                            // With billno HT001, source version 2 and sequence 3, the result is
                            // HT001_2_3 when the change model skips version updates, and HT001_3
                            // otherwise.
                            if (isNotUpdateVersion) {
                                xBill.set("changebillno", billNo +"_" + srcVersion+ "_" + version);
                            } else {
                                xBill.set("changebillno", billNo + "_" + version);
                            }
                            xBills.add(xBill);
                        }
                    }
                    // The update runs only when at least one change bill was found.
                    if (!xBills.isEmpty()) {
                        SaveServiceHelper.update(xBills.toArray(new DynamicObject[0]));
                    }
                }
            }

        }
    }
}
