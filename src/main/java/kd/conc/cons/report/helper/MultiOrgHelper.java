/*
 * Builds a base-data filter for an entity over given organizations, and collects the primary keys
 * referenced by a multi-select base-data collection.
 */
package kd.conc.cons.report.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 多基础资料过滤条件
 */
public class MultiOrgHelper {
    
   public static final String F_BASEDATAID = "fbasedataid";
   
   /**
    * 获取基础资料过滤条件
    */
   public static QFilter getBaseDataFilter(String entityID,List<Long> orgIdList) {
	   return BaseDataServiceHelper.getBaseDataFilter(entityID, orgIdList,true);
   }
   
   /**
    * 获取基础资料列表，获取所有基础资料的Pkvalue
    */
   @SuppressWarnings("unchecked")
   public static <T> List<T> getBaseDataIds(DynamicObjectCollection dys){
	   // A null collection yields an empty list; each row contributes the primary key of its
	   // fbasedataid reference, cast unchecked to the caller's element type.
	   List<T> ids = new ArrayList<>(20);
	       if(dys!=null) {
		       for (DynamicObject dy: dys) {
		    	   ids.add((T) dy.getDynamicObject(F_BASEDATAID).getPkValue()); 
		       }
	       }
	   return ids;
   }
   

}
