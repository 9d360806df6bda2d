/*
 * On submit, checks that a renewed contract's change begins after the original contract ends. The
 * first pass collects the relatedcont numbers of mscon_xcontract bills flagged isrenew. Those
 * numbers are looked up as billno in mscon_contract, and each match's dates are stored under its
 * billno. The second pass compares each bill whose relatedcont number is in that lookup and adds
 * an error when its biztimebegin is not later than the original's biztimeend. Any other operation
 * or entity skips the check.
 */
package kd.conc.cons.validator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class XContractSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {

        Set<String> srcBillNoSet = new HashSet<>();
        String srcEntityName = null;
        String curEntityName = null;

        String operateKey = this.getOperateKey();

        // 如果不是提交操作，则不用校验
        if (!"submit".equalsIgnoreCase(operateKey)) {
            return;
        }

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // Both names come from the same entity type. After the loop, curEntityName holds the
            // last bill's type, which decides the lookup target below.
            srcEntityName = bill.getDataEntityType().getName();
            curEntityName = bill.getDataEntityType().getName();

            if ("mscon_xcontract".equals(srcEntityName)) {
                boolean isRenew = bill.getBoolean("isrenew");
                DynamicObject contNum = bill.getDynamicObject("relatedcont");
                // 判断当前合同是否为续签生成的合同，如果是的话，则存储其原始合同编号，据此再获取其原始合同的最大结束日期进行比对。
                if (isRenew && contNum != null) {
                    // 原始合同编号
                    String number = contNum.getString("number");
                    srcBillNoSet.add(number);
                }
            }
        }

        // 获取原始合同
        String downEntityName = "";
        if ("mscon_xcontract".equals(curEntityName)) {
            downEntityName = "mscon_contract";
        }
        // No query runs unless the bills are mscon_xcontract and at least one of them is a renewal
        // with a related contract.
        if (StringUtils.isNotEmpty(downEntityName) && srcBillNoSet.size() > 0) {
            DataSet srcContracts = QueryServiceHelper.queryDataSet("query_contract_date", downEntityName,
                    "id,billno,biztimebegin,biztimeend",
                    new QFilter("billno", "in", srcBillNoSet).toArray(), "");

            if (srcContracts == null) {// 原始合同不存在
                return;
            } else {
                // An empty result set is closed before returning so the DataSet is released.
                if (!srcContracts.hasNext()) {
                    srcContracts.close();
                    return;
                }
            }

            Map<String, Map<String, Object>> map = new HashMap<>();
            // 原始合同编码-开始结束日期
            for (Row srcContract : srcContracts) {
                Map<String, Object> dateMap = new HashMap<>();
                dateMap.put("srcbiztimebegin", srcContract.getDate("biztimebegin"));
                dateMap.put("srcbiztimeend", srcContract.getDate("biztimeend"));
                dateMap.put("srcbillno", srcContract.getString("billno"));

                map.put(srcContract.getString("billno"), dateMap);
            }
            // The DataSet is read once and closed here; the second pass only reads the map.
            srcContracts.close();

            for (ExtendedDataEntity extend : dataEntities) {
                DynamicObject bill = extend.getDataEntity();
                Date bizTimeBegin = bill.getDate("biztimebegin");
                Date bizTimeEnd = bill.getDate("biztimeend");

                DynamicObject relatedcont = bill.getDynamicObject("relatedcont");
                // A bill without relatedcont has nothing to compare against.
                if (relatedcont == null){
                    continue;
                }

                String number = relatedcont.getString("number");

                // 根据合同编码进行匹配，获取到来源单据的时间
                Map<String, Object> dateMap = map.get(number);

                if (dateMap != null) {
                    Date srcBizTimeBegin = (Date) dateMap.get("srcbiztimebegin");
                    Date srcBizTimeEnd = (Date) dateMap.get("srcbiztimeend");
                    String srcBillNo = (String) dateMap.get("srcbillno");

                    // 判断当前单据和源单据的时间是否合法
                    if (bizTimeBegin != null && bizTimeEnd != null) {
                        if (srcBizTimeBegin != null && srcBizTimeEnd != null) {
                            // 1、变更单中履行开始日期<=原单据履行结束日期时，则校验不通过，反之则不提示
                            if (bizTimeBegin.compareTo(srcBizTimeEnd) <= 0) {
                                // Equal dates also fail, because compareTo returns zero and the
                                // test is <= 0. The begin date must be strictly later than the
                                // original's end date.
                                String formatDate = formatDate(srcBizTimeEnd);
                                String tip = String.format(ResManager.loadKDString(
                                        "变更单原合同由“%1$s”续签生成，必须满足变更后的起始日期大于“%2$s”，请修改。",
                                        "XContractSubmitValidator_0", "conc-cons"), srcBillNo, formatDate);
                                // The message is added at Error level against this bill only, and
                                // the loop goes on to check the remaining bills.
                                addMessage(extend, tip, ErrorLevel.Error);
                            }
                        }
                    }
                }
            }

        }
    }

    private String formatDate(Date date) {
        // A new SimpleDateFormat is built per call because instances of that class are not
        // thread-safe. The date is formatted as yyyy-MM-dd for the message.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }
}
