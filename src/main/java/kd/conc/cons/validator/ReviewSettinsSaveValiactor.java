/*
 * On save, rejects a review setting when another stored setting has the same promoter, department
 * and all-types flag, and either both apply to all types or they share an applicable contract
 * type. For each bill, validate builds a filter list, queries the settings entity once, and then
 * reports each conflicting setting number or shared type. getEntryInfoForBaseData supplies the
 * bill's own type keys, which narrow the query.
 */
package kd.conc.cons.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 保存预审设置数据时，不允许存在发起人和适用合同类型相同的数据
 *
 */
public class ReviewSettinsSaveValiactor extends AbstractValidator {

    /**
     * This is the entry-qualified type field. It is used for loading, filtering and selecting, and
     * in the select it is aliased to "entrycontype" so result rows read it by that short name.
     */
    private static final String CONTTYPE_KEY = "applytypeentry.entrycontype";
    @Override
    public Set<String> preparePropertys() {
        // Adds the type entry field and promoter to whatever the base class asks to load. A null
        // base set is replaced by a new one sized 16.
        Set<String> propertys = super.preparePropertys();
        if (propertys == null) {
            propertys = new HashSet<String>(16);
        }
        propertys.add(CONTTYPE_KEY);
        propertys.add("promoter");
        return propertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity :dataEntities){
            DynamicObject data = dataEntity.getDataEntity();
            //获取发起人
            DynamicObject promoter = data.getDynamicObject("promoter");
            //获取发起部门
            DynamicObject dept = data.getDynamicObject("dept");
            // A bill without a department skips every check, including the query.
            if(dept==null)continue;
            //构建过滤条件
            List<QFilter> list = new ArrayList<>();
            //获取当前的单据主键
            Object pkValue = data.getPkValue();
            //添加发起人过滤条件，发起人为空时按0过滤
            if(promoter == null){
                // A bill without a promoter is compared only with settings whose promoter value is
                // 0.
                list.add(new QFilter("promoter","=",0L));
            }else{
                list.add(new QFilter("promoter","=",promoter.getPkValue()));
            }
            //添加适用全部合同类型的过滤条件
            boolean suitalltype = data.getBoolean("suitalltype");
            // Settings match only when their all-types flag equals this bill's flag, so an
            // all-types setting is never compared with a listed-types one.
            list.add(new QFilter("suitalltype", "=", suitalltype));
            //添加同发起部门的过滤条件
            list.add(new QFilter("dept", "=", dept.getPkValue()));
            //添加不等于当前单据
            if (pkValue != null) {
                if(!data.equals(0L))
                list.add(new QFilter("id", "!=", pkValue));
            }
            //获取本单据的适用合同类型分录
            Set<Long> entryTypeSet = getEntryInfoForBaseData(data, "applytypeentry", "entrycontype");
            // With no own types, the query is not narrowed by type. In the listed-types branch, no
            // message can follow, because the bill has no type rows to match.
            if(entryTypeSet.size()>0){
                //加入适用合同类型过滤条件
                list.add(new QFilter((CONTTYPE_KEY),"in",entryTypeSet));
            }
            // The result is flat rows, one per matching setting and type pair, carrying id, number
            // and the type key under the alias entrycontype.
            DynamicObjectCollection sameSettings = QueryServiceHelper.query("mscon_rerviewsettings","id,number,"+CONTTYPE_KEY + " " + "entrycontype", list.toArray(new QFilter[list.size()]));
            // When both sides apply to all types, any match is a conflict regardless of type rows.
            if(suitalltype&&sameSettings.size()>0){
                // A setting can come back in several rows, so numbers are gathered in a set to
                // report each conflicting setting once.
                Set<String> numbers = new HashSet<>();
                for(DynamicObject row :sameSettings){
                    String number = row.getString("number");
                    numbers.add(number);
                }
                for(String number:numbers){
                    if(promoter == null){
                        addMessage(dataEntity,String.format(ResManager.loadKDString("发起部门“%1$s”和适用全部合同类型，与预审设置“%2$s”重复，请修改后重试。","ReviewSettinsSaveValiactor_0","conc-cons",new Object[0]),dept.get("name"),number));
                    }else{
                        addMessage(dataEntity,String.format(ResManager.loadKDString("发起人员“%1$s”、发起部门“%2$s”和适用全部合同类型，与预审设置“%3$s”重复，请修改后重试。","ReviewSettinsSaveValiactor_1","conc-cons",new Object[0]),promoter.get("name"),dept.get("name"),number));
                    }
                }
            }else{
                //查询适用合同类型范围有交集的数据
                Set<Long> querySet =new HashSet<>();
                //存储number和适用合同类型的Map集合
                Map<Long,String> applyInfoMap = new HashMap<>();
                // Builds the set of type keys used by the matching settings, plus a map from type
                // key to setting number. When two settings share a type, the later row's number
                // overwrites the earlier one, so one number is named per type.
                for(DynamicObject row :sameSettings){
                    Long contype = row.getLong("entrycontype");
                    if(contype != null){
                        querySet.add(contype);
                        applyInfoMap.put(contype,row.getString("number"));
                    }
                }
                // No typed rows came back, so there is no overlap to report for this bill.
                if(querySet.size()<=0)continue;
                //查询本数据的分录集合
                DynamicObjectCollection applytypeentry = data.getDynamicObjectCollection("applytypeentry");
                // Each of this bill's own type rows found in querySet adds one message. For
                // example, own types {5,7} and a setting S-01 returning type 7 give querySet {7}
                // and map {7:"S-01"}; the row with type 7 is reported against S-01, and the row
                // with type 5 passes.
                for(DynamicObject dynamicObject:applytypeentry){
                    DynamicObject entrycontype = dynamicObject.getDynamicObject("entrycontype");
                    if(entrycontype!=null){
                        Long value =(Long) entrycontype.getPkValue();
                        if(querySet.contains(value)){
                            if(promoter == null){
                                addMessage(dataEntity,String.format(ResManager.loadKDString("发起部门“%1$s”和适用合同类型“%2$s”，与预审设置“%3$s”重复，请修改后重试。","ReviewSettinsSaveValiactor_2","conc-cons",new Object[0]),dept.get("name"),entrycontype.get("name"),applyInfoMap.get(value)));
                            }else{
                                addMessage(dataEntity,String.format(ResManager.loadKDString("发起人员“%1$s”、发起部门“%2$s”和适用合同类型“%3$s”，与预审设置“%4$s”重复，请修改后重试。","ReviewSettinsSaveValiactor_3","conc-cons",new Object[0]),promoter.get("name"),dept.get("name"),entrycontype.get("name"),applyInfoMap.get(value)));
                            }
                        }
                    }
                }
            }

        }
    }
    /**
     * 获取当前单据分录中的适用合同类型主键集合
     * @param data           当前单据
     * @param entryNumber      分录标识
     * @param baseDataPropertyName      适用合同类型的属性key值
     * @return                   适用合同类型主键集合
     */
    private Set<Long> getEntryInfoForBaseData(DynamicObject data, String entryNumber, String baseDataPropertyName) {
        // Rows without a type are skipped, and repeated types collapse in the set; an empty entry
        // yields an empty set.
        Set<Long> nowEntryType =new HashSet<>();
        data.getDynamicObjectCollection(entryNumber).forEach(x->{
            //获取适用合同类型
            DynamicObject contype = x.getDynamicObject(baseDataPropertyName);
            if(contype != null){
                Long pkval = (Long)contype.getPkValue();
                nowEntryType.add(pkval);
            }
        });
        return nowEntryType;
    }

    /**
     * 按单据主键封装各单据分录中的适用合同类型主键集合
     * @param info           单据数组
     * @param entryNumber      分录标识
     * @param baseDataPropertyName      适用合同类型的属性key值
     * @return                   单据主键与适用合同类型主键集合的Map
     */
    private Map<Long,Set<Long>> handleEntryInfo(DynamicObject[] info, String entryNumber, String baseDataPropertyName) {
        Map<Long,Set<Long>> entryMap = new HashMap<>(info.length);
        Set<Long> entryInfo = new HashSet<>();
        for(DynamicObject data:info){
            entryInfo = new HashSet<>();
            //取出单据的分录数据
            DynamicObjectCollection collection = data.getDynamicObjectCollection(entryNumber);
            for(DynamicObject object :collection){
                //获取适用合同类型
                DynamicObject contype = object.getDynamicObject(baseDataPropertyName);
                if(contype != null){
                    Long pkval = (Long)contype.getPkValue();
                    entryInfo.add(pkval);
                }
            }
            entryMap.put((Long)data.getPkValue(),entryInfo);
        }
        return entryMap;
    }

}
