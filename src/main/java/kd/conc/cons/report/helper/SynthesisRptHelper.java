/*
 * Static helpers for the contract reports: they build QFilter conditions scoped by organization or
 * permission, pull keys or numbers out of multi-select base-data collections, and move a Date to
 * the start or end of its day in the system time zone. When there is nothing to restrict by, each
 * filter method falls back to "1=1" or "1!=1", chosen per method.
 */
package kd.conc.cons.report.helper;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SynthesisRptHelper {
    
   public static final String F_BASEDATAID = "fbasedataid";

	public static QFilter getContTypeFilterWithCreateForm(List<Long> orgIds) {
		//取生成合同单据的合同类别
		QFilter qFilter = new QFilter("entity.id", "=", "mscon_contract");
		// Loads, through the cache and keyed by id, every mscon_category record whose entity is
		// mscon_contract; with none found the method returns the always-false filter, so no
		// contract type matches.
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
				"mscon_category", "id", new QFilter[]{qFilter});
		if(map==null || map.isEmpty()){
			return QFilter.of("1!=1");
		}
		QFilter orgFilter;
		String baseEntityId="mscon_type";
		QFilter contTypeFilter = new QFilter("category", "in", map.keySet());
		// Given organizations scope the mscon_type filter; with null or empty input the current
		// request's organization is used instead. A null org filter leaves only the category
		// condition.
		if(orgIds!=null && !orgIds.isEmpty()){
			orgFilter = BaseDataServiceHelper.getBaseDataFilter(baseEntityId, orgIds, true);
		}else{
			orgFilter = BaseDataServiceHelper.getBaseDataFilter(baseEntityId, RequestContext.get().getOrgId());
		}
		if(orgFilter!=null) {
			contTypeFilter.and(orgFilter);
		}
		return contTypeFilter;
	}

	private static RowMeta getRowMeta() {
		List<Field> fields = new ArrayList<>();

		fields.add(new Field("id", DataType.LongType));
		fields.add(new Field("entryId", DataType.LongType));
		fields.add(new Field("numerator", DataType.IntegerType));
		fields.add(new Field("denominator", DataType.IntegerType));

		RowMeta rowMeta = new RowMeta(fields.toArray(new Field[fields.size()]));
		return rowMeta;
	}
	
	/**
	 * Example: a Date at 14:30 becomes 00:00:00.000 of that same day, or with isEnd 23:59:59.999,
	 * because Date keeps only the milliseconds of LocalTime.MAX; both conversions use the system
	 * default zone.
	 */
	public static Date getStartOrEndDate(Date date, boolean isEnd) {
		if (isEnd) {
			return localDateTime2Date(getEndOfDay(date2LocalDateTime(date)));
		} else {
			return localDateTime2Date(getStartOfDay(date2LocalDateTime(date)));
		}
	}

	/**
	 * 取模型数据初始化的默认数据范围
	 */
	public static QFilter getModelDataInitFilter(List<Long> orgIds) {
		QFilter result;
		String baseEntityId = "mscon_modelcontract";
		if(orgIds!=null && !orgIds.isEmpty()){
			result = BaseDataServiceHelper.getBaseDataFilter(baseEntityId, orgIds, true);
		}else{
			result = BaseDataServiceHelper.getBaseDataFilter(baseEntityId, RequestContext.get().getOrgId());
		}
		// Unlike the contract-type filter, a null result here becomes always-true, so every model
		// contract is in range.
		if(result==null) {
			result = QFilter.of("1=1");
		}
		return result;
	}

	/**
	 * 初始化数据的单据ID
	 */
	public static List<Long> fillInitData(){
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
		return Arrays.asList(
				1739036353116520448L,
				1739036356589403136L,
				1739036356597792768L,
				1739036356597791744L,
				1739036356606181376L,
				1746464395430580224L,
				1746464520815104000L,
				1748676337922600960L,
				1748676421221478400L,
				1739036356606180352L,
				1739036356614569984L,
				1746464604441137152L
		);
	}


	/**
	 * 获取基础资料编号列表
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getBaseDataIdsForBillNo(DynamicObjectCollection dys){
		List<T> ids = new ArrayList<>(20);
	   if(dys!=null) {
		   for (DynamicObject dy: dys) {
			   // Rows that are null or lack a fbasedataid reference are skipped; the rest
			   // contribute the referenced record's number string rather than its key.
			   if (dy!=null && dy.getDynamicObject(F_BASEDATAID)!=null)
			   ids.add((T) dy.getDynamicObject(F_BASEDATAID).getString("number"));
		   }
	   }
	   return ids;
	}
	   
	/**
	 * 获取所有有权限数据的过滤条件
	 */
	public static QFilter getAllHasPermDataFilter(long userID, String formId) {
		QFilter filter = null;
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formId);
		String appId = entityType.getAppId();
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, appId,
		        formId, "47150e89000000ac");

		// Full permission yields always-true; partial permission with no organizations yields
		// always-false.
		if(!hasPermOrgResult.hasAllOrgPerm()) {
		    List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
		    if(orgList != null && orgList.size() > 0) {
		    	// For the organization entity itself the permitted ids are the records' own ids,
		    	// so a plain id filter is built; other entities go through the base-data filter
		    	// for those organizations.
		    	if("bos_org".equals(formId)) {
					filter=new QFilter("id", "in", orgList);
				}else {
					filter = MultiOrgHelper.getBaseDataFilter(formId, orgList);
				}
		    	return filter;
		    }
		    return QFilter.of("1!=1");
		}
		return QFilter.of("1=1");
	}

	private static LocalDateTime date2LocalDateTime(Date date) {
		return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}

	private static Date localDateTime2Date(LocalDateTime localDateTime) {
		return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	private static LocalDateTime getStartOfDay(LocalDateTime localDateTime) {
		return LocalDateTime.of(localDateTime.toLocalDate(), LocalTime.MIN);
	}

	private static LocalDateTime getEndOfDay(LocalDateTime localDateTime) {
		return LocalDateTime.of(localDateTime.toLocalDate(), LocalTime.MAX);
	}

    

}
