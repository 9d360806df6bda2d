/*
 * Deprecated form plugin for the office control of contract template bookmarks. It declares
 * handlers for hyperlink, tree node click and check, search, entry row, cell and listbox events
 * but does no work in any of them. Each override either only calls the superclass or has an empty
 * body, and no method reads or changes the model or the view.
 */
package kd.conc.cons.formplugin.basedata;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <p>
 * 合同模板标签办公控件操作插件
 * </p>
 */

@Deprecated
public class ModelContractVarOfficeOpPlugin
		extends AbstractFormPlugin
		implements HyperLinkClickListener,
		TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener, RowClickEventListener, CellClickListener, ListboxClickListener {


	/**
	 * Only calls the superclass, so none of the control listeners this class implements are
	 * attached to any control here.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	/**
	 * Empty and without a superclass call, so new data gets no defaults from this plugin.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		
		
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}



	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {	
		super.closedCallBack(evt);
		
	
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		
		
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		
		
		
	}
	
	/**
	 * Private helper whose body is empty; it writes no records.
	 */
	private void saveMarkRecords(String pre, List<Long> varIds,  List<Map<String, String>> checkedNodes) {
	
	}

	@Override
	public void search(SearchEnterEvent e) {
		
		
	}



	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		
		
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {
		

	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		
		
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		
		
	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
		
		
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		
		
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		
		
	}

	@Override
	public void listboxClick(ListboxEvent listboxEvent) {
		
		
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		
		
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		
		
	}

	
	/**
	 * Empty private helper; it changes no entry rows.
	 */
	private void selectedVariableCardCellDelete(String entryKey, int[] rowIndexs) {

		
	}

	/**
	 * Empty without a superclass call, so the base class's closing behaviour is not run from here.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
	
		
	}
}
