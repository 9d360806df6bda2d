/*
 * On submit, checks that a changed contract does not overlap a renewal contract made from it. It
 * collects the billno of every mscon_xcontract bill in the batch. It then loads the mscon_contract
 * records flagged isrenew whose relatedcont number is one of those billnos, and indexes each
 * renewal's dates by that number. Every bill whose billno has a renewal must end strictly before
 * the renewal begins, or it gets an error. Other operations or entities skip the check.
 */
package kd.conc.cons.validator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class XContractTplSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {

        Set<String> curBillNoSet = new HashSet<>();
        String srcEntityName = null;
        String curEntityName = null;

        String operateKey = this.getOperateKey();

        // 如果不是提交操作，则不用校验
        if ("submit".equalsIgnoreCase(operateKey)) {

            for (ExtendedDataEntity data : dataEntities) {
                DynamicObject bill = data.getDataEntity();
                srcEntityName = bill.getDataEntityType().getName();
                curEntityName = bill.getDataEntityType().getName();

                if ("mscon_xcontract".equals(srcEntityName)) {
                    boolean isRenew = bill.getBoolean("isrenew");
                    DynamicObject contNum = bill.getDynamicObject("relatedcont");
                    if (isRenew && contNum != null) {
                        // 原始合同编号
                        String number = contNum.getString("number");
                    }
                    // 当前合同的编码
                    String billno = bill.getString("billno");
                    // The own billno of every mscon_xcontract bill is collected, renewal or not,
                    // because the lookup searches for renewals that point at these bills.
                    curBillNoSet.add(billno);
                }
            }

            // 获取下游合同
            String downEntityName = "";
            if ("mscon_xcontract".equals(curEntityName)) {
                downEntityName = "mscon_contract";
            }
            if (StringUtils.isNotEmpty(downEntityName) && curBillNoSet.size() > 0) {
                // The filter combines the related contract's number with the isrenew flag, so only
                // renewals of this batch's bills are loaded.
                Map<Object, DynamicObject> renewContracts = BusinessDataServiceHelper.loadFromCache(downEntityName,
                        "id,billno,relatedcont,biztimebegin,biztimeend",
                        new QFilter("relatedcont.number", "in", curBillNoSet).and(new QFilter("isrenew", "=", Boolean.TRUE)).toArray());

                if (renewContracts == null) {// 下游续签合同不存在
                    return;
                } else {
                    if (renewContracts == null || renewContracts.size() <= 0) {
                        return;
                    }
                }


                // The map is keyed by the original contract's number, so when one bill has two
                // renewals, only the one iterated last is kept.
                Map<String, Map<String, Object>> map = new HashMap<>(renewContracts.size());
                // 原合同编码-下游续签合同开始结束日期
                for (Map.Entry<Object, DynamicObject> entry : renewContracts.entrySet()) {
                    DynamicObject downContract = entry.getValue();
                    Map<String, Object> dateMap = new HashMap<>();
                    dateMap.put("downbiztimebegin", downContract.getDate("biztimebegin"));
                    dateMap.put("downbiztimeend", downContract.getDate("biztimeend"));
                    dateMap.put("downbillno", downContract.getString("billno"));

                    DynamicObject relatedcont = downContract.getDynamicObject("relatedcont");
                    if (relatedcont == null){
                        return;
                    }

                    String number = relatedcont.getString("number");

                    map.put(number, dateMap);
                }

                for (ExtendedDataEntity extend : dataEntities) {
                    DynamicObject bill = extend.getDataEntity();
                    Date bizTimeBegin = bill.getDate("biztimebegin");
                    Date bizTimeEnd = bill.getDate("biztimeend");
                    String billno = bill.getString("billno");

                    // 根据合同编码进行匹配，获取到下游单据的时间
                    Map<String, Object> dateMap = map.get(billno);

                    if (dateMap != null) {
                        Date downBizTimeBegin = (Date) dateMap.get("downbiztimebegin");
                        Date downBizTimeEnd = (Date) dateMap.get("downbiztimeend");
                        String downBillNo = (String) dateMap.get("downbillno");

                        // 判断当前单据和下游单据的时间是否合法
                        if (bizTimeBegin != null && bizTimeEnd != null) {
                            if (downBizTimeBegin != null && downBizTimeEnd != null) {
                                // 1、下游续签合同的开始日期<=变更单中履行结束日期时，则校验不通过，反之则不提示
                                if (downBizTimeBegin.compareTo(bizTimeEnd) <= 0) {
                                    // Equal dates fail too: the bill's end date must be strictly
                                    // before the renewal's begin date, which the message shows in
                                    // yyyy-MM-dd form.
                                    String formatDate = formatDate(downBizTimeBegin);
                                    String tip = String.format(ResManager
                                            .loadKDString("变更单原合同下游存在续签合同“%1$s”，必须满足变更后的截止日期小于“%2$s”，请修改。",
                                                    "XContractTplSubmitValidator_0", "conc-cons"), downBillNo, formatDate);
                                    // The message is added at Error level against this bill, and
                                    // the loop goes on to the remaining bills.
                                    addMessage(extend, tip, ErrorLevel.Error);
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    private String formatDate(Date date) {
        // A new SimpleDateFormat is built per call because instances of that class are not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }
}
