/*
 * Marked deprecated, and declared as an upload listener and a WebOffice data listener for editing
 * variables on the model contract base-data form. Each overridden callback, including
 * onGetCustomParam, has an empty body, as does the private initSelectedVariable. Form events,
 * bookmark text, checkbox lists and custom parameters from the WebOffice control therefore leave
 * the form unchanged.
 */
package kd.conc.cons.formplugin.basedata;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCustomEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.events.CustomEventArgs;

/**
 *
 * @Description 基础资料-合同模板基础资料编辑 插件
 */
@Deprecated
public class ModelContractOfficeEditVarPlugin extends AbstractBasePlugIn implements UploadListener, WebOfficeDataListener {

	/**
	 * Registers no controls and does not call the base class, so no upload or WebOffice listeners
	 * are attached here.
	 */
	@Override
	public void registerListener(EventObject e) {
	}

	@Override
	public void afterBindData(EventObject e) {
	}

	@Override
	public void afterCreateNewData(EventObject e) {
	}

	/**
	 * 初始化选择的变量
	 */
	private void initSelectedVariable() {
	}

	@Override
	public void customEvent(CustomEventArgs e) {
	}


	/**
	 * Bookmark text sent back by the WebOffice control is not written to any field.
	 */
	@Override
	public void onGetTextByBookmark(WebOfficeBookmarkValueEvent webOfficeBookmarkValueEvent) {
	}

	@Override
	public void onGetAllBookmarks(WebOfficeBookmarkEvent e) {
	}

	@Override
	public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent) {
	}

	@Override
	public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent webOfficeDocChangeEvent) {
	}

	@Override
	public void onGetAllCheckBoxes(WebOfficeCheckboxEvent webOfficeCheckboxEvent) {
	}

	@Override
	public void onIsFieldRevise(WebOfficeIsFieldReviseEvent webOfficeIsFieldReviseEvent) {
	}

	@Override
	public void onSendOpenStatus(WebOfficeOpenStatusEvent webOfficeOpenStatusEvent) {
	}

	/**
	 * Custom parameters from the WebOffice control are received, but no parameter is read.
	 */
	@Override
	public void onGetCustomParam(WebOfficeCustomEvent event) {
	}


}
