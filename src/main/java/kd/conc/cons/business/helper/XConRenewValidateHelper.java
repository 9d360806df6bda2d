/*
 * Checks the business date range of a contract change bill against renewed contracts. The changed
 * start must fall after the end of the contract this bill was renewed from. The changed end must
 * fall before the start of any renewal made from this bill's number. Both checks run only for the
 * mscon_xcontract entity, read mscon_contract records, and return a localized message or null.
 * validate collects both results, with the end check first.
 */
package kd.conc.cons.business.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

@Deprecated
public class XConRenewValidateHelper {
	private static final String KEY_BIZTIMEBEGIN = "BizTimeBegin";
	private static final String KEY_BIZTIMEEND = "BizTimeEnd";

	/**
	 * 获取关联单据的单据集合
	 */
	private static Set<String> getSrcBillNoSet(DynamicObject bill, String type) {
		Set<String> srcBillNoSet = new HashSet<>();
		Set<String> curBillNoSet = new HashSet<>();
		String srcEntityName = null;
		srcEntityName = bill.getDataEntityType().getName();
		// 变更
		if ("mscon_xcontract".equals(srcEntityName)) {
			// 原合同由续签生成，是否续签
			boolean isRenew = bill.getBoolean("isrenew");
			DynamicObject contNum = bill.getDynamicObject("relatedcont");
			// The related contract number is collected only when the renewal flag is set, so a
			// non-renewal gives an empty set and the start check is skipped.
			if (isRenew && contNum != null) {
				String number = contNum.getString("number");
				// 原合同编号
				srcBillNoSet.add(number);
			}
			// 变更单的单据编号
			curBillNoSet.add(bill.getString("billno"));
		}
		// Only KEY_BIZTIMEBEGIN picks the source set, and any other type gets the bill's own
		// number. For other entities both sets are empty, which makes the callers skip their
		// checks.
		return type.equals(KEY_BIZTIMEBEGIN) ? srcBillNoSet : curBillNoSet;
	}

	public static List<String> validate(DynamicObject bill) {
		List<String> list = new ArrayList<>();
		String validate_BizTimeEnd =validateBizTimeEnd(bill);
		String validate_BizTimeBegin =validateBizTimeBegin(bill);
		// The list always holds two entries, and an entry is null when its check passes or is
		// skipped, so the list size alone does not signal an error.
		list.add(validate_BizTimeEnd);
		list.add(validate_BizTimeBegin);
		return list;
	}

	public static String validateBizTimeBegin(DynamicObject bill) {
		String tip = null;
		String curEntityName = null;
		// 当前单据
		curEntityName = bill.getDataEntityType().getName();
		// 下游、上游单据
		String downEntityName = "";
		if ("mscon_xcontract".equals(curEntityName)) {
			// 变更
			downEntityName = "mscon_contract";
		}
		// 上游单据号集合
		Set<String> srcBillNoSet = getSrcBillNoSet(bill, KEY_BIZTIMEBEGIN);
		// 获取源单单据，校验规则：任一时，不进行校验
		if (StringUtils.isNotEmpty(downEntityName) && srcBillNoSet.size() > 0) {
			// 当前单据的原合同集合
			DynamicObjectCollection srcContracts = QueryServiceHelper.query(downEntityName,
					"id,billno,biztimebegin,biztimeend", new QFilter("billno", "in", srcBillNoSet).toArray());
			if (srcContracts != null && srcContracts.size() > 0) {
				// 信息对应关系
				Map<String, Map<String, Object>> map = new HashMap<>();
				for (DynamicObject srcContract : srcContracts) {
					// 时间段
					Map<String, Object> dateMap = new HashMap<>();
					// 原单据业务起始日
					dateMap.put("srcbiztimebegin", srcContract.getDate("biztimebegin"));
					// 原单据业务截止日
					dateMap.put("srcbiztimeend", srcContract.getDate("biztimeend"));
					// 原单据编号
					dateMap.put("srcbillno", srcContract.getString("billno"));
					// Keyed by billno, so if two rows share a number the later one wins.
					map.put(srcContract.getString("billno"), dateMap);
				}
				// 业务起始日
				Date bizTimeBegin = bill.getDate("biztimebegin");
				Date bizTimeEnd = bill.getDate("biztimeend");
				// 原合同单号
				DynamicObject relatedcont = bill.getDynamicObject("relatedcont");
				if(relatedcont == null) {
					return null;
				}
				String number = relatedcont.getString("number");
				// 原单据的时间段
				Map<String, Object> dateMap = map.get(number);
				if (dateMap != null) {
					Date srcBizTimeBegin = (Date) dateMap.get("srcbiztimebegin");
					Date srcBizTimeEnd = (Date) dateMap.get("srcbiztimeend");
					String srcBillNo = (String) dateMap.get("srcbillno");
					// If any of the four dates is missing, the check is skipped rather than
					// failed.
					if (bizTimeBegin != null && bizTimeEnd != null && srcBizTimeBegin != null
							&& srcBizTimeEnd != null) {
						// Equality also fails: if the source ends on day D, a change starting on D
						// gets the message, and only a start after D passes. compareTo compares
						// full timestamps, including the time of day.
						if (bizTimeBegin.compareTo(srcBizTimeEnd) <= 0) {
							String formatDate = formatDate(srcBizTimeEnd);
							tip = String.format(ResManager.loadKDString(
									"变更单原合同由“%1$s”续签生成，必须满足变更后的起始日期大于“%2$s”，请修改。",
									"XConRenewValidateHelper_0", "conc-cons", new Object[0]), srcBillNo, formatDate);
						}
					}
				}
			}
		}
		return tip;
	}

	public static String validateBizTimeEnd(DynamicObject bill) {
		String tip = null;
		String curEntityName = null;
		// 当前单据
		curEntityName = bill.getDataEntityType().getName();
		// 下游、上游单据
		String downEntityName = "";
		if ("mscon_xcontract".equals(curEntityName)) {
			// 变更
			downEntityName = "mscon_contract";
		}
		// 下游单据号集合
		Set<String> curBillNoSet = getSrcBillNoSet(bill, KEY_BIZTIMEEND);
		// 获取源单单据，校验规则：任一时，不进行校验
		if (StringUtils.isNotEmpty(downEntityName) && curBillNoSet.size() > 0) {
			// Loads renewal contracts whose related contract number is in this bill's billno set.
			// The result comes back keyed by primary key.
			Map<Object, DynamicObject> renewContracts = BusinessDataServiceHelper.loadFromCache(downEntityName,
					"id,billno,relatedcont,biztimebegin,biztimeend",
					new QFilter("relatedcont.number", "in", curBillNoSet)
							.and(new QFilter("isrenew", "=", Boolean.TRUE)).toArray());
			if (renewContracts != null && renewContracts.size() > 0) {
				// 信息对应关系
				Map<String, Map<String, Object>> map = new HashMap<>(renewContracts.size());
				for (Map.Entry<Object , DynamicObject> entry : renewContracts.entrySet()) {
					DynamicObject downContract = entry.getValue();
					// 时间段
					Map<String, Object> dateMap = new HashMap<>();
					// 下单据业务起始日
					dateMap.put("downbiztimebegin", downContract.getDate("biztimebegin"));
					// 下单据业务截止日
					dateMap.put("downbiztimeend", downContract.getDate("biztimeend"));
					// 下单据编号
					dateMap.put("downbillno", downContract.getString("billno"));
					// 原合同单号
					DynamicObject relatedcont = downContract.getDynamicObject("relatedcont");
					// A single renewal without a related contract ends the whole check with null,
					// even when other renewals would match.
					if(relatedcont == null) {
						return null;
					}
					String number = relatedcont.getString("number");
					// Keyed by related contract number, so when the same bill has several renewals
					// only the last one iterated is compared.
					map.put(number, dateMap);
				}
				// 业务起始日
				Date bizTimeBegin = bill.getDate("biztimebegin");
				Date bizTimeEnd = bill.getDate("biztimeend");
				// 下游单据的时间段
				Map<String, Object> dateMap = map.get(bill.getString("billno"));
				if (dateMap != null) {
					Date downBizTimeBegin = (Date) dateMap.get("downbiztimebegin");
					Date downBizTimeEnd = (Date) dateMap.get("downbiztimeend");
					String downBillNo = (String) dateMap.get("downbillno");
					if (bizTimeBegin != null && bizTimeEnd != null && downBizTimeBegin != null
							&& downBizTimeEnd != null) {
						// Fails when the renewal starts on or before the changed end. A renewal
						// starting on day D means the change must end before D.
						if (downBizTimeBegin.compareTo(bizTimeEnd) <= 0) {
							String formatDate = formatDate(downBizTimeBegin);
							tip = String.format(ResManager.loadKDString(
									"变更单原合同下游存在续签合同“%1$s”，必须满足变更后的截止日期小于“%2$s”，请修改。",
									"XConRenewValidateHelper_1", "conc-cons", new Object[0]), downBillNo, formatDate);
						}
					}
				}
			}
		}
		return tip;
	}

	/**
	 * 日期转字符串
	 */
	private static String formatDate(Date date) {
		// Shows the day only, in the default time zone, so any time of day is dropped from the
		// message.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}
}
