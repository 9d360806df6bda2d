/*
 * Marked deprecated, and declared as both an upload listener and a WebOffice data listener for the
 * model contract base-data edit form. Every overridden form, upload and WebOffice callback here
 * has an empty body, so bookmarks, checkbox lists, revise checks, open status and uploaded files
 * pass through without any action or change to the form.
 */
package kd.conc.cons.formplugin.basedata;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.events.CustomEventArgs;

/**
 *
 * @Description 基础资料-合同模板基础资料编辑 插件
 */
@Deprecated
public class ModelContractOfficeEditPlugin extends AbstractBasePlugIn implements UploadListener, WebOfficeDataListener {
	/**
	 * 绑定事件
	 */
	@Override
	public void registerListener(EventObject e) {
	}

	/**
	 * 当单据被成功创建之后该方法会被触发
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
	}

	/**
	 * 当表单绑定数据完成后
	 */
	@Override
	public void afterBindData(EventObject e) {
	}

	/**
	 * 自定义事件
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
	}

	/**
	 * An upload finishing leaves the form's data as it was.
	 */
	@Override
	public void afterUpload(UploadEvent evt) {
	}

	/**
	 * The bookmark list returned by the WebOffice control is not stored or shown.
	 */
	@Override
	public void onGetAllBookmarks(WebOfficeBookmarkEvent webOfficeBookmarkEvent) {
	}

	@Override
	public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent) {
	}

	@Override
	public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent webOfficeDocChangeEvent) {
	}

	@Override
	public void onGetTextByBookmark(WebOfficeBookmarkValueEvent webOfficeBookmarkValueEvent) {
	}

	@Override
	public void onGetAllCheckBoxes(WebOfficeCheckboxEvent webOfficeCheckboxEvent) {
	}

	@Override
	public void onIsFieldRevise(WebOfficeIsFieldReviseEvent webOfficeIsFieldReviseEvent) {
	}

	/**
	 * The document's open status is received but does not change the form state.
	 */
	@Override
	public void onSendOpenStatus(WebOfficeOpenStatusEvent webOfficeOpenStatusEvent) {
	}

}
