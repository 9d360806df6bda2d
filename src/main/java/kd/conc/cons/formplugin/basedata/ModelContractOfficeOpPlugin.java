/*
 * Marked deprecated, and serves as the operation plugin for the model contract base-data form.
 * Most overrides have empty bodies. registerListener, afterDoOperation and beforeClosed only pass
 * on to the base class, and itemClick reads the item key without branching on it.
 */
package kd.conc.cons.formplugin.basedata;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 *
 * @Description 基础资料-合同模板基础资料 插件
 */
@Deprecated
public class ModelContractOfficeOpPlugin extends AbstractBasePlugIn {

	/**
	 * 绑定事件
	 */
	@Override
	public void registerListener(EventObject e) {
		// Keeps the base class registration and adds no controls of its own.
		super.registerListener(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {

	}

	/**
	 * 表单数据绑定完成后
	 */
	@Override
	public void afterBindData(EventObject e) {
	}

	@Override
	public void customEvent(CustomEventArgs e) {
	}

	@Override
	public void afterCopyData(EventObject e) {
	}

	/**
	 * Operations go ahead with no checks or cancellation added here.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		evt.getItemKey();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Post-operation handling is left to the base class.
		super.afterDoOperation(args);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
	}

	private void uploadModelCloseCallBack(Object returnData) {

	}
}
