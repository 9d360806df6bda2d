/*
 * Backs a contract summary report query form by filling default filters, narrowing each lookup's
 * choices, and handing the chosen filters to the report query. On a new form, afterCreateNewData
 * picks a permitted organisation, the current user as applicant, preset statuses and a one-month
 * date window. beforeF7Select limits each lookup to the current organisation and permissions.
 * propertyChanged keeps the dependent fields consistent, and only one party field per side is left
 * visible. verifyQuery then requires an organisation and both dates, and beforeQuery copies every
 * filter into the query's custom parameters. hyperLinkClick opens the contract behind a clicked
 * bill number.
 */
package kd.conc.cons.report.synthesis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.cons.report.helper.MultiOrgHelper;
import kd.conc.cons.report.helper.SynthesisRptHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class SynthesisReportPlugin extends AbstractReportFormPlugin
		implements HyperLinkClickListener, RowClickEventListener, BeforeF7SelectListener {
	private static final Log log = LogFactory.getLog(SynthesisReportPlugin.class);
	/**
	 * Field keys of the multi-select filter controls, shared by the listener wiring, the lookup
	 * filtering, the change handling and the query parameters.
	 */
	private static final String ORG_ID = "orgid";
	private static final String CONTTYPE_ID = "conttypeid";
	private static final String APPLY_ID = "applyid";
	private static final String CONTSTATUS_ID = "contstatusid";
	private static final String BILLNO_ID = "billnoid";
	private static final String MODELCONTRACT_ID = "modelcontractid";
	
	/**
	 * Runs the license check against this form's id before the form opens, passing the event so
	 * the helper can act on it.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		String entityId = e.getFormShowParameter().getFormId();
		LicenseHelper.licenseCheck(e, entityId,"4B5/JOPV/CGD");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The report grid sends bill number link clicks to hyperLinkClick and row clicks to this
		// plugin.
		ReportList list = (ReportList) this.getControl("reportlistap");
		list.addHyperClickListener(this);
		list.addRowClickListener(this);
		// Every control registered here is cast to MulBasedataEdit, so each key must name a
		// multi-select base data field on the form.
		MulBasedataEdit org = (MulBasedataEdit) this.getView().getControl(ORG_ID);
		org.addBeforeF7SelectListener(this);
		MulBasedataEdit conttype = (MulBasedataEdit) this.getView().getControl(CONTTYPE_ID);
		conttype.addBeforeF7SelectListener(this);
		MulBasedataEdit applicant = (MulBasedataEdit) this.getView().getControl(APPLY_ID);
		applicant.addBeforeF7SelectListener(this);
		MulBasedataEdit contstatus = (MulBasedataEdit) this.getView().getControl(CONTSTATUS_ID);
		contstatus.addBeforeF7SelectListener(this);
		MulBasedataEdit billno = (MulBasedataEdit) this.getView().getControl(BILLNO_ID);
		billno.addBeforeF7SelectListener(this);
		MulBasedataEdit modelcontractid = (MulBasedataEdit) this.getView().getControl(MODELCONTRACT_ID);
		modelcontractid.addBeforeF7SelectListener(this);
		// These eight party fields, four per side, are the keys beforeF7Select handles together in
		// one case group.
		List<String> registerList = Arrays.asList("pa_customer","pa_supplier","pa_org","pa_counterpart","pb_customer","pb_supplier","pb_org","pb_counterpart");
		this.addBeforeF7SelectListener(registerList);

	}
	private void addBeforeF7SelectListener(List<String> list) {
		for(String key : list) {
			MulBasedataEdit edit = (MulBasedataEdit) this.getView().getControl(key);
			edit.addBeforeF7SelectListener(this);
		}
	}
	/**
	 * Fills the defaults for a new form: organisation first, then applicant and status, then the
	 * date range, and finally hides the party fields.
	 */
	public void afterCreateNewData(EventObject e) {
		String formId = this.getView().getFormShowParameter().getFormId();
		// 获取当前用户组织
		Long orgId = RequestContext.get().getOrgId();
		long userID = RequestContext.get().getCurrUserId();// 当前用户id
		// Fetches the organisations the current user may use for this app and form.
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper
		        .getAllPermOrgs(userID, this.getView().getFormShowParameter().getAppId(), formId,"47150e89000000ac");
		// Without full access, the user's current organisation is kept if it is permitted,
		// otherwise the first permitted one is used. If the permitted list is null or empty, no
		// organisation is set at all.
		if (!hasPermOrgResult.hasAllOrgPerm()) {
		    List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
		    if (orgList != null && orgList.size() > 0)
		    	if(orgList.contains(orgId)) {
		    		this.getModel().setValue(ORG_ID, new Object[]{orgId});
		    	}else {
		    		this.getModel().setValue(ORG_ID, new Object[]{orgList.get(0)});
		    	}
		} else {
			// With access to all organisations, the user's current organisation is the default.
			this.getModel().setValue(ORG_ID, new Object[]{orgId});
		}
		// The applicant defaults to the current user. This and the status default come after the
		// organisation, whose change clears them.
		this.getModel().setValue(APPLY_ID, new Object[] { userID });
		this.getModel().setValue(CONTSTATUS_ID,
				SynthesisRptHelper.fillInitData().toArray());

		// 默认查询近一个月（截至今天）的数据
		Object startdate = this.getModel().getValue("startdate");
		Object enddate = this.getModel().getValue("enddate");
		// Dates are filled only when both are still empty, so values already present are kept.
		if(startdate==null&&enddate==null) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 59);
			// The end is today at 23:59:59. The same calendar is then reset to midnight and moved
			// back one month, so a form opened on the 15th runs from midnight on the 15th of the
			// previous month to the end of the 15th.
			this.getModel().setValue("enddate", cal.getTime());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.MONTH, -1);
			this.getModel().setValue("startdate", cal.getTime());
		}
		// With null arguments both sides go down the empty branch, which hides and clears all
		// eight party fields.
		this.handleControlVisiableToPartA(null, null);
		this.handleControlVisiableToPartB(null, null);
	}

	/**
	 * Restricts what each lookup can offer. Every lookup except the organisation one is refused,
	 * with a tip, until an organisation is chosen.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		/*
		 * 越权
		 */
		String name = e.getProperty().getName();
		String formId = this.getView().getFormShowParameter().getFormId();
		DynamicObjectCollection horg = (DynamicObjectCollection) this.getModel().getValue(ORG_ID);
		if (!ORG_ID.equals(name)) {
			if (horg == null || horg.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择所属组织。", "SynthesisReportPlugin_0", "conc-cons", new Object[0]));
				e.setCancel(true);
				return;
			}
		}
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		// This setting is applied to every lookup before the per-field filters are added.
		formShowParameter.setShowApproved(false);
		switch (name) {
		case ORG_ID:
			// Organisation choices are limited to those the user is permitted for this app and
			// form. The filter stays null if the app info or its number is missing, or if the
			// permitted list is null or empty.
			AppInfo appInfo = AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getServiceAppId());
			QFilter filter = null;
			if (appInfo != null) {
				String number = appInfo.getNumber();
				if (StringUtils.isNotEmpty(number)) {
					long userID = RequestContext.get().getCurrUserId();// 当前用户id
					// 获取当前用户有权限的所有组织
					HasPermOrgResult hasPermOrgResult = PermissionServiceHelper
							.getAllPermOrgs(userID, this.getView().getFormShowParameter().getAppId(), formId,"47150e89000000ac");
					if (!hasPermOrgResult.hasAllOrgPerm()) {
						List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
						if (orgList != null && orgList.size() > 0)
							filter = new QFilter("id", "in", orgList);
					} else {
						// A 1=1 filter lets all organisations through for a user who has access to
						// all of them.
						filter = QFilter.of("1=1");
					}
				}
			}
			// A null filter is replaced by 1!=1, so the lookup shows nothing instead of every
			// organisation.
			if (filter == null) {
				formShowParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
			} else
				formShowParameter.getListFilterParameter().getQFilters().add(filter);
			break;
		case CONTTYPE_ID:
			QFilter contTypeFilter = SynthesisRptHelper.getContTypeFilterWithCreateForm(this.getOrgIdList());
			formShowParameter.getListFilterParameter().getQFilters().add(contTypeFilter);
			break;
		case MODELCONTRACT_ID:
			QFilter modelFilter = SynthesisRptHelper.getModelDataInitFilter(this.getOrgIdList());
			formShowParameter.getListFilterParameter().getQFilters().add(modelFilter);
			break;
		case BILLNO_ID:
			// Bill number choices are limited to contracts that match the other filters already
			// entered. The bill number field itself is not part of those filters.
			List<QFilter> filters=this.getGeneralFilter();
		    DynamicObject[] contracts = BusinessDataServiceHelper.load("mscon_contract", "billno", filters.toArray(new QFilter[0]));
		    // Doubling the size makes the set hold every bill number without growing at the
		    // default load factor, and duplicate numbers collapse into one entry.
		    Set<String> set = new HashSet<>(contracts.length << 1);
		    for(DynamicObject contract : contracts) {
		    	set.add(contract.getString("billno"));
		    }
		    // With no matching contract the lookup gets 1!=1 and shows an empty list.
		    if(set.size()>0) {
		    	formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number","in",set));
		    }else {
		    	formShowParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
		    }
			break;
		case "pa_customer":
		case "pa_supplier":
		case "pa_org":
		case "pa_counterpart":
		case "pb_customer":
		case "pb_supplier":
		case "pb_org":
		case "pb_counterpart":
			// The field key is mapped to its entity, so pa_supplier and pb_supplier both look up
			// bd_supplier.
			Map<String, String> map = this.initCombKeyEntity("");
			String entityId = map.get(name);
			QFilter partFilter;
			long userId = RequestContext.get().getCurrUserId();// 当前用户id
			// Organisation parties are limited by the user's permissions. Customer, supplier and
			// counterpart parties are limited by the chosen report organisations.
			if("bos_org".equals(entityId)) {
				partFilter= SynthesisRptHelper.getAllHasPermDataFilter(userId, entityId);// 组织类型需要获取当前用户有权限的所有组织
			}else{
				List<Long> orgList = MultiOrgHelper.getBaseDataIds(horg);
				partFilter = MultiOrgHelper.getBaseDataFilter(entityId, orgList);
			}
			formShowParameter.getListFilterParameter().getQFilters().add(partFilter);
			break;
		}
	}

	/**
	 * Reads the primary key of each selected organisation from its fbasedataid entry. No selection
	 * gives an empty list.
	 */
	private List<Long> getOrgIdList() {
		MulBasedataDynamicObjectCollection orgCollection = (MulBasedataDynamicObjectCollection) this.getModel()
				.getValue(ORG_ID);
		if (orgCollection == null)
			return Collections.emptyList();
		List<Long> orgIds = new ArrayList<>(orgCollection.size());
		for (DynamicObject dynamicObject : orgCollection) {
			orgIds.add((Long) dynamicObject.getDynamicObject("fbasedataid").getPkValue());
		}
		return orgIds;
	}

	/**
	 * Builds the contract filters from the current form values, used only to limit the bill number
	 * lookup. Each condition is added only when its field has a value, so an empty form yields an
	 * empty list, which matches every contract.
	 */
	private List<QFilter> getGeneralFilter() {
		IDataModel model=this.getModel();
		List<QFilter> list = new ArrayList<>();
		DynamicObjectCollection org = (DynamicObjectCollection) model.getValue(ORG_ID);
		// 组织
		if (org != null && !org.isEmpty()) {
			List<Object> ids = MultiOrgHelper.getBaseDataIds(org);
			list.add(new QFilter("org", "in", ids));
		}
		DynamicObjectCollection conttypeid = (DynamicObjectCollection) model.getValue(CONTTYPE_ID);
		if (conttypeid != null && !conttypeid.isEmpty()) {
			List<Object> conttypeids = MultiOrgHelper.getBaseDataIds(conttypeid);
			list.add(new QFilter("conttype", "in", conttypeids));
		}
		
		DynamicObjectCollection modelcontractid = (DynamicObjectCollection) model.getValue(MODELCONTRACT_ID);
		if (modelcontractid != null && !modelcontractid.isEmpty()) {
			List<Object> modelcontractids = MultiOrgHelper.getBaseDataIds(modelcontractid);
			list.add(new QFilter("modelcontract", "in", modelcontractids));
		}
		
		// A party type always adds a type condition. The party ids are added only when the visible
		// field for that type, for example pa_customer for bd_customer, has entries.
		String patype = (String) model.getValue("patype");
		if (patype != null && !"".equals(patype.trim())) {
			list.add(new QFilter("patype", "=", patype));
			Map<String, String> map = this.initCombEntityKey("patype");
			String key = map.get(patype);
			// A party condition is added only when a party is selected in the field the type maps
			// to.
			if (key != null) {
				DynamicObjectCollection partaCollection = (DynamicObjectCollection) model.getValue(key);
				List<Object> partaIds = MultiOrgHelper.getBaseDataIds(partaCollection);
				if (!partaIds.isEmpty()) {
					list.add(new QFilter("parta", "in", partaIds));
				}
			}
		}
		
		String pbtype = (String) model.getValue("pbtype");
		if (pbtype != null && !"".equals(pbtype.trim())) {
			list.add(new QFilter("pbtype", "=", pbtype));
			Map<String, String> map = this.initCombEntityKey("pbtype");
			String key = map.get(pbtype);
			if (key != null) {
				DynamicObjectCollection partbCollection = (DynamicObjectCollection) model.getValue(key);
				List<Object> partbIds = MultiOrgHelper.getBaseDataIds(partbCollection);
				if (!partbIds.isEmpty()) {
					list.add(new QFilter("partb", "in", partbIds));
				}
			}
		}

		DynamicObjectCollection applyid = (DynamicObjectCollection) model.getValue(APPLY_ID);// 申请人
		if (applyid != null && !applyid.isEmpty()) {
			List<Object> applyids = MultiOrgHelper.getBaseDataIds(applyid);
			list.add(new QFilter("user", "in", applyids));
		}

		DynamicObjectCollection contstatusid = (DynamicObjectCollection) model.getValue(CONTSTATUS_ID);// 单据状态
		if (contstatusid != null && !contstatusid.isEmpty()) {
			List<Object> contstatusids = MultiOrgHelper.getBaseDataIds(contstatusid);
			list.add(new QFilter("contstatus", "in", contstatusids));
		}
		
		// The biztime range is inclusive at both ends and is applied only when both dates are set.
		// The raw form dates are used here, unlike beforeQuery, which first passes them through
		// the helper.
		Date startdate = (Date) model.getValue("startdate");
		Date enddate = (Date) model.getValue("enddate");
		if (startdate != null && enddate!=null) {
			list.add(new QFilter("biztime",">=",startdate).and(new QFilter("biztime","<=",enddate)));
		}
		return list;
	}

	/**
	 * Only the first entry of the change set is checked, and unchanged values are ignored.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if(!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
			return;
		}
		Object newValue = e.getChangeSet()[0].getNewValue();
		String propName = e.getProperty().getName();//执行动作的字段标识
		switch (propName) {
		// A new organisation clears every filter that depends on it. Clearing patype and pbtype
		// reaches this method again with a null value, which does nothing, so the party fields are
		// hidden here directly.
		case ORG_ID: 
			this.getModel().setValue(CONTTYPE_ID, null);
			this.getModel().setValue(MODELCONTRACT_ID, null);
			this.getModel().setValue("patype", null);
			this.getModel().setValue("pbtype", null);
			this.getModel().setValue(APPLY_ID, null);
			this.getModel().setValue(CONTSTATUS_ID, null);
			this.getModel().setValue(BILLNO_ID, null);
			this.handleControlVisiableToPartA(null,null);
			this.handleControlVisiableToPartB(null,null);
			break;
		case "patype": //合同方
			// Clearing a type does not hide its party field, because a null value is skipped here.
			if (newValue != null) {
				this.handleControlVisiableToPartA(propName,(String)newValue);
			}
			break;
		case "pbtype": //合同方
			if (newValue != null) {
				this.handleControlVisiableToPartB(propName,(String)newValue);
			}
			break;
		}
	}
	/**
	 * Shows only the party-A field that matches the chosen type and hides the rest. For example,
	 * bd_org shows pa_org and hides pa_customer, pa_supplier and pa_counterpart.
	 */
	private void handleControlVisiableToPartA(String name, String val) {
		Map<String, String> map = this.initCombEntityKey(name);
		List<String> list = new ArrayList<String>(Arrays.asList("pa_customer","pa_supplier","pa_org","pa_counterpart"));
		if(val!=null&&!"".equals(val.trim())) {
			String nowKey = map.get(val);
			list.remove(nowKey);
			this.getView().setVisible(true, nowKey);
			this.getView().setVisible(false, list.toArray(new String[0]));
		}else {
			this.getView().setVisible(false, list.toArray(new String[0]));
		}
		// Only hidden fields are cleared, so a value typed into the visible field survives a
		// repeat of the same type.
		for(String key : list) {
			this.getModel().setValue(key, null);
		}
	}
	/**
	 * Works like the party-A version on the pb_ keys, and is called with pbtype so that the
	 * mapping yields pb_ names.
	 */
	private void handleControlVisiableToPartB(String name, String val) {
		Map<String, String> map = this.initCombEntityKey(name);
		List<String> list = new ArrayList<String>(Arrays.asList("pb_customer","pb_supplier","pb_org","pb_counterpart"));
		if(val!=null&&!"".equals(val.trim())) {
			String nowKey = map.get(val);
			list.remove(nowKey);
			this.getView().setVisible(true, nowKey);
			this.getView().setVisible(false, list.toArray(new String[0]));
		}else {
			this.getView().setVisible(false, list.toArray(new String[0]));
		}
		for(String key : list) {
			this.getModel().setValue(key, null);
		}
	}
	
	// 合同方实体标识 -> 甲方（patype）或乙方对应的字段标识
	private Map<String, String> initCombEntityKey(String name) {
		// Any name other than patype, null included, gives the party-B prefix. For example,
		// bd_supplier maps to pa_supplier under patype and to pb_supplier under pbtype.
		String partyLetter = "a";
		if(!"patype".equals(name)) {
			partyLetter = "b";
		}
		HashMap<String,String> map=new HashMap<String,String>();
        map.put("bd_customer", "p"+partyLetter+"_customer");
        map.put("bd_supplier", "p"+partyLetter+"_supplier");
        map.put("bos_org", "p"+partyLetter+"_org");
        map.put("mscon_counterpart", "p"+partyLetter+"_counterpart");
        return map;
	}
	/**
	 * Reverse of initCombEntityKey for both sides at once, from each party field key to the entity
	 * it looks up.
	 */
	private Map<String, String> initCombKeyEntity(String name) {
		HashMap<String,String> map=new HashMap<String,String>();
        map.put("pa_customer", "bd_customer");
        map.put("pa_supplier", "bd_supplier");
        map.put("pa_org", "bos_org");
        map.put("pa_counterpart", "mscon_counterpart");
        
        map.put("pb_customer", "bd_customer");
        map.put("pb_supplier", "bd_supplier");
        map.put("pb_org", "bos_org");
        map.put("pb_counterpart", "mscon_counterpart");
        return map;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	/**
	 * Blocks the query with a tip unless an organisation is chosen and both dates are set.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		IDataModel model = this.getModel();
		DynamicObject data = model.getDataEntity();
		DynamicObjectCollection horg = data.getDynamicObjectCollection(ORG_ID);
		Date startdate = data.getDate("startdate");
		Date enddate = data.getDate("enddate");
		if (horg == null || horg.isEmpty() || startdate == null || enddate == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写必录项。", "SynthesisReportPlugin_1", "conc-cons", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Copies each filter into the query's custom parameters under its own key, with empty
	 * collections passed as they are.
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		IDataModel model = this.getModel();
		Map<String, Object> customParam = queryParam.getCustomParam();
		DynamicObject data = model.getDataEntity();

		DynamicObjectCollection horg = data.getDynamicObjectCollection(ORG_ID);// 所属组织
		customParam.put(ORG_ID,horg);

		DynamicObjectCollection conttype_id = data.getDynamicObjectCollection(CONTTYPE_ID);// 合同类型
		customParam.put(CONTTYPE_ID, conttype_id);

		DynamicObjectCollection modelcontract_id = data.getDynamicObjectCollection(MODELCONTRACT_ID);// 合同模型
		customParam.put(MODELCONTRACT_ID, modelcontract_id);
		
		String patype = data.getString("patype");// 甲方模式
		customParam.put("patype", patype);
		// parta carries the collection from the field that matches the chosen type. It is null
		// when the type is blank or not one of the four mapped entities.
		if (patype != null && !"".equals(patype.trim())) {
			Map<String, String> map = this.initCombEntityKey("patype");
			String key = map.get(patype);
			if (key != null) {// 甲方模式不为空
				DynamicObjectCollection partaCollection = data.getDynamicObjectCollection(key);
				customParam.put("parta", partaCollection);
			} else {
				customParam.put("parta", null);
			}
		}else {
			customParam.put("parta", null);
		}
		
		String pbtype = data.getString("pbtype");// 乙方模式
		customParam.put("pbtype", pbtype);
		if (pbtype != null && !"".equals(pbtype.trim())) {
			Map<String, String> map = this.initCombEntityKey("pbtype");
			String key = map.get(pbtype);
			if (key != null) {// 乙方模式不为空
				DynamicObjectCollection partbCollection = data.getDynamicObjectCollection(key);
				customParam.put("partb", partbCollection);
			} else {
				customParam.put("partb", null);
			}
		}else {
			customParam.put("partb", null);
		}
		
		DynamicObjectCollection applyId = data.getDynamicObjectCollection(APPLY_ID);// 申请人
		customParam.put(APPLY_ID, applyId);

		DynamicObjectCollection contstatusid = data.getDynamicObjectCollection(CONTSTATUS_ID); // 单据状态
		customParam.put(CONTSTATUS_ID, contstatusid);
		
		DynamicObjectCollection billnoid = data.getDynamicObjectCollection(BILLNO_ID); // 合同号
		customParam.put(BILLNO_ID, billnoid);

		// The dates go through the helper before they are stored: false for the start of the range
		// and true for the end.
		Date startdate = data.getDate("startdate");
		customParam.put("startdate", SynthesisRptHelper.getStartOrEndDate(startdate, false));// 起始日期

		Date enddate = data.getDate("enddate");
		customParam.put("enddate", SynthesisRptHelper.getStartOrEndDate(enddate, true)); // 截至日期
	}

	/**
	 * Only clicks in the billno column do anything. The bill number is read from the clicked
	 * report row and used to find the contract.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {

		String fieldName = evt.getFieldName();
		int rowIndex = evt.getRowIndex();// 获取正在点击的行
		if ("billno".equals(fieldName)) {
			// 合同号 根据合同号billno字段 打开合同查看页面
			BillShowParameter param = new BillShowParameter();
			ReportList list = (ReportList) this.getControl("reportlistap");
			String billno = (String) list.getReportModel().getValue(rowIndex, "billno");// 获取点击行的合同号
			// Only the contract id is queried by bill number. If several contracts share the
			// number, the first one returned is opened.
			DynamicObjectCollection contract = QueryServiceHelper.query("mscon_contract", "id",
					new QFilter("billno", "=", billno).toArray());
			// A match opens the contract read-only in a modal window. Otherwise a tip says the
			// record is gone.
			if (contract != null && contract.size() > 0) {
				param.setPkId(contract.get(0).getLong("id"));
				param.setStatus(OperationStatus.VIEW);
				param.getOpenStyle().setShowType(ShowType.Modal);
				param.setFormId("mscon_contract");
				this.getView().showForm(param);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("数据不存在或已被删除。", "SynthesisReportPlugin_2", "conc-cons", new Object[0]));
			}
		}
	}

}
