/*
 * Operation plugin that cancels contract change bills. Inside the transaction each bill is marked
 * cancelled with the current user and time and an overall status. When the status record can be
 * loaded, the bill also gets that fixed lifecycle status. At the end of the transaction the bills
 * are saved. The original contracts they came from then get their change status recomputed from
 * other valid change bills, and change history rows for these bills with a nonzero change number
 * are deleted.
 */
package kd.conc.cons.opplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.conc.cons.validator.XContractChangeCancelStatusValidator;
import kd.mpscmm.msbd.common.enums.ChangeStatusEnum;

/**
 * 合同变更取消服务插件
 */
public class XContractChangeCancelStatusOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		//变更取消状态
		e.getFieldKeys().add("changecancelstatus");
		//变更取消人
		e.getFieldKeys().add("changecanceler");
		//变更取消日期
		e.getFieldKeys().add("changecanceldate");
		//生命周期状态
		e.getFieldKeys().add("contstatus");
		//整体状态
		e.getFieldKeys().add("billstatus");
		//来源单据实体
		e.getFieldKeys().add("sourcebillentity");
		//来源单据ID
		e.getFieldKeys().add("sourcebillid");
		//有效状态
		e.getFieldKeys().add("validstatus");
		//变更单号
		e.getFieldKeys().add("changebillno");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new XContractChangeCancelStatusValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// One timestamp and one user object are shared by every bill in the batch.
		Date now = new Date();
		//当前登录人
		DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(
				UserServiceHelper.getCurrentUserId(), "bos_user");
		//变更作废状态
		DynamicObject changeBillStatus = BusinessDataServiceHelper.loadSingle(1748676421221478400L,
				"mscon_status");
		for (DynamicObject dataEntity : e.getDataEntities()) {
			//变更取消状态：已取消
			dataEntity.set("changecancelstatus", "B");
			//取消人
			dataEntity.set("changecanceler", currentUserDO);
			//取消时间
			dataEntity.set("changecanceldate", now);
			// If the status record cannot be loaded, the lifecycle status keeps its old value
			// while the other cancel fields are still set.
			if (!ObjectUtils.isEmpty(changeBillStatus)) {
				//生命周期状态
				dataEntity.set("contstatus", changeBillStatus);
			}
			//整体状态
			dataEntity.set("billstatus", "C");
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Saving first stores the cancelled state before the source contracts and history rows are
		// updated.
		super.endOperationTransaction(e);
		//保存变更取消单
		SaveServiceHelper.save(e.getDataEntities());
		//检测原合同是否存在本次之前还有有效的变更单，没有则变更原合同为未变更
		this.writeBackSrcBill(e.getDataEntities());
		//删除本次变更单对应的变更履历数据（当前变更次数不为0）
		this.deleteChangeResumeBill(e.getDataEntities());
	}

	private void deleteChangeResumeBill(DynamicObject[] dataEntities) {
		List<Long> ids = Arrays.stream(dataEntities).map(entity -> entity.getLong("id")).collect(Collectors.toList());
		QFilter xBillFilter = new QFilter("xbillid", "in", ids);
		//当前变更次数
		QFilter changeNumberFilter = new QFilter("currentchangenumber", "!=", 0);

		// Both filters must match: history rows of these bills whose current change number is not
		// zero. Rows with change number zero are kept.
		DeleteServiceHelper.delete("msbd_changeresume", new QFilter[]{xBillFilter, changeNumberFilter});
	}

	private void writeBackSrcBill(DynamicObject[] dataEntities) {
		Map<String, Set<Long>> sourceBillEntityToSrcIdMap = new HashMap<>(16);
		for (DynamicObject dataEntity : dataEntities) {
			String sourceBillEntity = dataEntity.getString("sourcebillentity");
			long sourceBillId = dataEntity.getLong("sourcebillid");
			// getOrDefault supplies a new set for an unseen entity and put stores it, so ids
			// accumulate per entity.
			Set<Long> value = sourceBillEntityToSrcIdMap.getOrDefault(sourceBillEntity, new HashSet<>(16));
			value.add(sourceBillId);
			sourceBillEntityToSrcIdMap.put(sourceBillEntity, value);
		}
		//原合同id不为空，则进行反写
		Set<Long> srcIds = sourceBillEntityToSrcIdMap.get("mscon_contract");
		if (ObjectUtils.isEmpty(srcIds)) {
			return;
		}
		DynamicObject[] srcBills = BusinessDataServiceHelper.load("mscon_contract", "id,changestatus",
				new QFilter[]{new QFilter("id", "in", srcIds)});

		Set<Long> ids = Arrays.stream(dataEntities)
				.map(entity -> entity.getLong("id"))
				.collect(Collectors.toSet());
		// The current bills are excluded so only other change bills decide the status. For
		// example, contract 5 with another valid change bill stays changed; otherwise it returns
		// to unchanged.
		Set<Long> historySrcBillIds = listHistorySrcBillId(ids, srcIds);
		for (DynamicObject srcBill : srcBills) {
			long srcBillId = srcBill.getLong("id");
			ChangeStatusEnum status = ChangeStatusEnum.UNCHANGE;
			//本次取消之前还有变更单存在
			if (historySrcBillIds.contains(srcBillId)) {
				status = ChangeStatusEnum.CHANGED;
			}
			srcBill.set("changestatus", status.getValue());
		}
		SaveServiceHelper.save(srcBills);
	}

	/**
	 * 列出本次变更之前是否还存在有效的变更单
	 *
	 * @param ids    排除数据
	 * @param srcIds 原合同ids
	 * @return 变更原单ids
	 */
	private Set<Long> listHistorySrcBillId(Set<Long> ids, Set<Long> srcIds) {
		// Queries change bills on the given contracts that are outside the excluded ids and have
		// validstatus B, and returns the distinct contract ids they point to.
		DynamicObjectCollection changedBills = QueryServiceHelper.query("mscon_xcontract",
				"id, sourcebillid",
				new QFilter[]{new QFilter("sourcebillid", "in", srcIds),
						new QFilter("id", "not in", ids),
						new QFilter("validstatus", "=", "B")});
		return changedBills.stream()
				.map(bill -> bill.getLong("sourcebillid"))
				.collect(Collectors.toSet());
	}

}
