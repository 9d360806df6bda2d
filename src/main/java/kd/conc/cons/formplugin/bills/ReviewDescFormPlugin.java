/*
 * Opinion dialog for a review task. The opener passes a "type" (pass or reject) and a
 * "reviewTaskId" as custom params. On new data a localized default opinion is filled in and only
 * the matching button is shown. A click on either button checks that the task still exists and
 * that the current user may still review it, then requires a non-blank opinion. Finally it returns
 * the opinion and the type to the parent and closes.
 */
package kd.conc.cons.formplugin.bills;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ReviewTaskHelper;

public class ReviewDescFormPlugin extends AbstractFormPlugin implements ClickListener {
	private static final Log logger = LogFactory.getLog(ReviewDescFormPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		// Type is compared case-insensitively. A missing or unknown value leaves description empty
		// and button visibility as the layout sets it.
		String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
		if (null != type) {
			if ("pass".equalsIgnoreCase(type)) {
				this.getModel().setValue("description", ResManager.loadKDString("同意。", "ReviewDescFormPlugin_0", "conc-cons", new Object[0]));
				this.getView().setVisible(false, new String[] { "btn_reject" });
				this.getView().setVisible(true, new String[] { "btnok" });
			} else if ("reject".equalsIgnoreCase(type)) {
				this.getModel().setValue("description", ResManager.loadKDString("不同意。", "ReviewDescFormPlugin_1", "conc-cons", new Object[0]));
				this.getView().setVisible(true, new String[] { "btn_reject" });
				this.getView().setVisible(false, new String[] { "btnok" });
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Both buttons share one click handler. getControl results are not null-checked, so a
		// layout missing either button throws here.
		Button button = getControl("btnok");
		button.addClickListener(this);

		Button buttonReject = getControl("btn_reject");
		buttonReject.addClickListener(this);
	}

	@Override
	public void click(EventObject e) {
		super.click(e);

		Control control = (Control) e.getSource();
		if ("btnok".equalsIgnoreCase(control.getKey())
				|| "btn_reject".equalsIgnoreCase(control.getKey())) {
			// canReview has already shown its own error, so the click just ends.
			if (!canReview()) {
				return;
			}

			HashMap<String, Object> returnMap = new HashMap<>();
			String description = (String) this.getModel().getValue("description");
			// A null or whitespace-only opinion shows a tip and keeps the dialog open.
			if (description == null || StringUtils.isEmpty(description.trim())) {
				this.getView().showTipNotification(ResManager.loadKDString("请录入意见。", "ReviewDescFormPlugin_2", "conc-cons", new Object[0]));
				return;
			}
			returnMap.put("data", description);
			// The type is returned exactly as the opener passed it, beside the opinion under
			// "data".
			Object type = this.getView().getFormShowParameter().getCustomParam("type");
			returnMap.put("type", type);
			this.getView().returnDataToParent(returnMap);
			this.getView().close();
		}
	}

	private boolean canReview() {
		// 校验是否可以进行预审操作
		Object reviewTaskId = this.getView().getFormShowParameter().getCustomParam("reviewTaskId");
		long currUserId = RequestContext.get().getCurrUserId();
		if(reviewTaskId instanceof Long) {
			DynamicObject reviewTask = null;
			try {
				// Any exception while loading the task or checking the user is reported as a
				// deleted task and logged at info level.
				reviewTask = BusinessDataServiceHelper.loadSingle(reviewTaskId, "mscon_reviewtask");
				boolean canReview = ReviewTaskHelper.canReview(reviewTask, currUserId);
				DynamicObject initiator = reviewTask.getDynamicObject("initiator");
				// The initiator's name goes into the removal message, or an empty string when
				// there is no initiator.
				String initiatorName = initiator == null? "": initiator.getString("name");
				if(!canReview) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("您已被移除，如需继续参与预审，请联系发起人“%1$s”将您添加至预审人员列表。",
							"ReviewDescFormPlugin_3", "conc-cons", new Object[0])
							, initiatorName));
					return false;
				}
			} catch(Exception e) {
				this.getView().showErrorNotification(ResManager.loadKDString("预审任务已被删除，无法操作。", "ReviewDescFormPlugin_4", "conc-cons", new Object[0]));
				logger.info("预审任务已被删除:" + e.getMessage(), e);
				return false;
			}

			if(reviewTask == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("预审任务已被删除，无法操作。", "ReviewDescFormPlugin_4", "conc-cons", new Object[0]));
				return false;
			}

		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("预审任务已被删除，无法操作。", "ReviewDescFormPlugin_4", "conc-cons", new Object[0]));
			return false;
		}

		return true;
	}
}
