/*
 * Converts a frame agreement into a contract. When pulling, it rejects targets whose contract
 * property is frame agreement and narrows candidate sources to the target's contract form. After
 * conversion, buildConTypeMapAndContractMap first batch-loads the contract types and contract
 * archives that all targets need. The per-bill loop then only reads those two maps, so it runs no
 * queries of its own. For each target it sets ispreview from the type's review default and links
 * the archive whose number equals the source billno.
 */
package kd.conc.cons.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.common.enums.ContractPropEnum;

/**
 * 框架单据单据创建
 */
public class ContFrameConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
        super.afterBuildDrawFilter(e);
        DynamicObject targetBill = (DynamicObject) e.getTargetDataEntity();
        String contform = targetBill.getString("contform");
        String conmprop = targetBill.getString("conmprop");
        // This check runs before any filter is touched, so a frame-agreement target stops the draw
        // with a business exception before a source filter is set up.
        if (ContractPropEnum.FRAMEAGREEMENT.getValue().equalsIgnoreCase(conmprop)) {
            throw new KDBizException(ResManager.loadKDString("合同属性等于框架协议时，不支持拉式生成。", "ContFrameConvertPlugin_0", "conc-cons", new Object[0]));

        }
        // A null contform leaves the draw filter as it is; otherwise only sources with the same
        // contform qualify, ANDed onto any filter already set.
        if (contform != null) {
            QFilter qFilter = new QFilter("contform", "=", contform);
            QFilter plugFilter = e.getPlugFilter();
            if (plugFilter == null) {
                e.setPlugFilter(qFilter);
            } else {
                e.getPlugFilter().and(qFilter);
            }
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        BillEntityType tgtMainType = this.getTgtMainType();
        ExtendedDataEntitySet tgt = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = tgt.FindByEntityKey(tgtMainType.toString());
        /**
         * 合同类型信息map
         * <p>
         * key-合同类型id,value-合同类型信息
         */
        Map<Object, DynamicObject> idAndConTypeMap = new HashMap<>();
        /**
         * 合同档案单据编号➤合同档案单据信息map
         * <p>
         * key-合同编号，value-合同档案单据信息
         */
        Map<String, DynamicObject> numberAndBdContractMap = new HashMap<>();
        //参数初始化
        buildConTypeMapAndContractMap(e, entities, idAndConTypeMap, numberAndBdContractMap);

        //下推数据过程
        for (ExtendedDataEntity entity : entities) {
            DynamicObject nowBill = entity.getDataEntity();
            List<DynamicObject> srcRows = (List<DynamicObject>) entity.getValue("ConvertSource");
            // Only the first source row is used, matching how buildConTypeMapAndContractMap
            // collected the lookup keys.
            DynamicObject srcRow = srcRows.get(0);
            //获取框架单号(编号)
            String billNo = (String) e.getFldProperties().get("billno").getValue(srcRow);
            //合同形式
            String contForm = (String) e.getFldProperties().get("contform").getValue(srcRow);
            //获取合同类型
            DynamicProperty conType = e.getFldProperties().get("conttype");
            // When conttype is not among the mapped fields, or the type was not loaded, ispreview
            // is left untouched.
            if (conType != null) {
                Object contTypeId = conType.getValue(srcRow);
                if (contTypeId != null) {
                    DynamicObject conTypeInfo = idAndConTypeMap.get(contTypeId);
                    if (conTypeInfo != null) {
                        Boolean defaultIsReview = ConEntityTplHelper.getDefaultIsReview(contForm, conTypeInfo);
                        //合同形式为C时不赋值是否预览
                        DynamicProperty contFormInfo = e.getFldProperties().get("contform");
                        // The default is computed for every contract form but is written only when
                        // the source contform is present and is not C, compared
                        // case-insensitively; a C contract keeps its mapped ispreview.
                        if (contFormInfo != null && !"C".equalsIgnoreCase((String) contFormInfo.getValue(srcRow))) {
                            nowBill.set("ispreview", defaultIsReview);
                        }
                    }
                }
            }
            //合同档案
            if (StringUtils.isNotEmpty(billNo)) {
                // Lookup is by billno; a frame number with no matching archive leaves relatedcont
                // as mapped.
                DynamicObject bdContract = numberAndBdContractMap.get(billNo);
                if (bdContract != null) {
                    nowBill.set("relatedcont", bdContract);
                }
            }
        }
    }

    /**
     * 参数准备，供下推数据过程要用，作用：提升性能
     */
    private void buildConTypeMapAndContractMap(AfterConvertEventArgs e, ExtendedDataEntity[] entities, Map<Object, DynamicObject> idAndConTypeMap, Map<String, DynamicObject> numberAndBdContractMap) {
        //框架编号集合
        List<String> billNoList = new ArrayList<>(8);
        //合同类型ID集合
        List<Object> contTypeIdList = new ArrayList<>(8);
        // Collects one billno per target and, when the field exists, one contract type id per
        // target, nulls included, so each loader below runs once for all bills.
        for (ExtendedDataEntity entity : entities) {
            List<DynamicObject> srcRows = (List<DynamicObject>) entity.getValue("ConvertSource");
            DynamicObject srcRow = srcRows.get(0);
            billNoList.add((String) e.getFldProperties().get("billno").getValue(srcRow));
            //获取合同类型
            DynamicProperty conType = e.getFldProperties().get("conttype");
            if (conType != null) {
                contTypeIdList.add(conType.getValue(srcRow));
            }
        }
        //加载合同类型
        QFilter contTypeFilter = new QFilter("id", "in", contTypeIdList);
        // Only id and contreview are loaded, which is all getDefaultIsReview receives; the
        // returned map is keyed by type id.
        idAndConTypeMap.putAll(BusinessDataServiceHelper.loadFromCache("mscon_type", "id,contreview", new QFilter[]{contTypeFilter}));
        //加载合同
        QFilter bdContractFilter = new QFilter("number", "in", billNoList);
        Map<Object, DynamicObject> idAndBdContractMap = BusinessDataServiceHelper.loadFromCache("bd_contract", "id,number", new QFilter[]{bdContractFilter});
        // The archive map comes back keyed by id, so it is re-keyed by number; null objects and
        // empty numbers are skipped, and a later archive with the same number replaces an earlier
        // one.
        for (Map.Entry<Object, DynamicObject> entry : idAndBdContractMap.entrySet()) {
            DynamicObject bdContract = entry.getValue();
            if (bdContract == null) {
                continue;
            }
            String number = bdContract.getString("number");
            if (StringUtils.isNotEmpty(number)) {
                numberAndBdContractMap.put(number, bdContract);
            }
        }
    }

}
