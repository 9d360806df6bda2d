/*
 * List plugin for review tasks. A licence check runs before the list opens. A hyperlink click on a
 * review task row opens the mscon_reviewtask_dynamic form for that task in place of the default
 * bill page, as a modal or a new main tab depending on the displaymode parameter.
 */
package kd.conc.cons.formplugin.bills;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;

public class ReviewTaskListPlugin extends AbstractListPlugin {
	private static final Log logger = LogFactory.getLog(ReviewTaskListPlugin.class);

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// 校验表单是否授权
		FormShowParameter sp = e.getFormShowParameter();
		String formId = sp.getFormId();
		// Passes the event, the mscon_reviewtask form id and a fixed code string to
		// LicenseHelper.licenseCheck.
		LicenseHelper.licenseCheck(e, "mscon_reviewtask", "4B5/JOPV/CGD");
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);

		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		String formId = billList.getBillFormId();

		// 预审任务
		if ("mscon_reviewtask_layout".equals(formId)) {
			// Cancels the default hyperlink handling so that only the form built below opens.
			args.setCancel(true);

			BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
			ListSelectedRow currentRow = linkClickEvent.getCurrentRow();
			Object pkId = null;
			// With no current row, the first selected row is used; if nothing is selected, pkId
			// stays null.
			if (currentRow == null) {
				// 缺省获取第一条
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				if (!selectedRows.isEmpty()) {
					pkId = selectedRows.get(0).getPrimaryKeyValue();
				}
			} else {
				pkId = currentRow.getPrimaryKeyValue();
			}

			// 预审任务可能已被删除
			try {
				// Loads only the id field as an existence check. Any exception shows a "refresh"
				// error and stops before a form opens.
				BusinessDataServiceHelper.loadSingle(pkId, "mscon_reviewtask", "id");
			} catch (Exception e) {
				String msg = ResManager.loadKDString("预审任务已被删除，请刷新页面。",
						"ReviewTaskListPlugin_0", "conc-cons", new Object[0]);
				this.getView().showErrorNotification(msg);
				logger.info("预审任务已被删除:" + e.getMessage(), e);
				return;
			}

			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("mscon_reviewtask_dynamic");

			// 按显示模式参数决定弹窗或新页签打开
			String displayMode = (String) ParamSettingsInfoHelper
					.getDefineParameter("displaymode");
			// A missing parameter or "A" opens a modal; any other value opens a new main tab.
			if (displayMode == null || "A".equals(displayMode)) {
				parameter.getOpenStyle().setShowType(ShowType.Modal);
			} else {
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			}

			// 设置自定义参数
			parameter.setStatus(OperationStatus.EDIT);
			// The task id goes to the form as "reviewtaskid", and the form opens in edit status.
			parameter.setCustomParam("reviewtaskid", pkId);
			this.getView().showForm(parameter);
		}
	}
}
