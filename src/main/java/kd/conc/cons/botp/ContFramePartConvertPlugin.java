/*
 * Copies header fields and the A to D party fields, each with its type and contact, from the first
 * source row onto every target bill after field mapping. afterBuildQueryParemeter adds all these
 * fields to the source query so that the later srcRow reads find them. Some fields are left out on
 * a pull: when both bills share the same selfposition and the target already holds a different
 * self-party organisation. The header fields and that party's fields then keep their target
 * values. In every other case all fields are copied.
 */
package kd.conc.cons.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.util.StringUtils;

/**
 * 表头及甲乙丙丁字段（含联系人acrmlink）的下推处理
 */
public class ContFramePartConvertPlugin extends AbstractConvertPlugIn {
    /**
     * Suffix appended to reference fields, so the copied source value is written to the field's id
     * property.
     */
    private static final String _ID = "_id";

    private static final List<String> headFieldList = new ArrayList<>(Arrays.asList("org", "dept", "user"));
    private static final List<String> partAFieldList = new ArrayList<>(Arrays.asList("parta", "patype", "paacrmlink"));
    private static final List<String> partBFieldList = new ArrayList<>(Arrays.asList("partb", "pbtype", "pbacrmlink"));
    private static final List<String> partCFieldList = new ArrayList<>(Arrays.asList("partc", "pctype", "pcacrmlink"));
    private static final List<String> partDFieldList = new ArrayList<>(Arrays.asList("partd", "pdtype", "pdacrmlink"));

    /**
     * Reference fields among the lists; their values go to name plus _id, while type and contact
     * fields are written under their own names.
     */
    private static final List<String> dynamicObjectFieldList = new ArrayList<>(Arrays.asList("org", "dept", "user",
            "parta", "partb", "partc", "partd"));

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        List<String> allFieldList = getAllFieldList();
        for (String fieldStr : allFieldList) {
            e.addSrcField(fieldStr);
        }
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        // The target entity name is the key for finding target bills in the extended data set.
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        for (ExtendedDataEntity billDataEntity : billDataEntities) {
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Each target takes its values only from its first source row.
            DynamicObject srcRow = srcRows.get(0);
            setDefFields(srcRow, fldProperties, dataEntity);
        }
    }

    /**
     * 获取所有字段名称集合，含表头甲乙丙丁
     *
     * @return 表头甲乙丙丁
     */
    private List<String> getAllFieldList() {
        List<String> list = new ArrayList<>(headFieldList);
        list.addAll(partAFieldList);
        list.addAll(partBFieldList);
        list.addAll(partCFieldList);
        list.addAll(partDFieldList);
        return list;
    }

    /**
     * 处理所有值
     */
    private void setDefFields(DynamicObject srcRow, Map<String, DynamicProperty> fldProperties, DynamicObject dataEntity) {
        List<String> allFieldList = getAllFieldList();
        // A working copy, so handlePartFieldList can remove entries while allFieldList stays whole
        // for the other branches.
        List<String> partFieldList = new ArrayList<>(allFieldList);
        if (isDraw()) {
            //需要根据本方角色筛选甲乙丙丁
            String selfPosition = dataEntity.getString("selfposition");
            // An empty selfposition means no self party can be picked out, so every field is
            // copied.
            if (StringUtils.isEmpty(selfPosition)) {
                //所有字段
                setDefFields(allFieldList, srcRow, fldProperties, dataEntity);
            } else {//本方 = 来源单的本方？
                // The source selfposition is read through its mapped property; if it differs from
                // the target's, every field is copied.
                if (selfPosition.equals(srcRow.get(fldProperties.get("selfposition")))) {
                    // Example: selfposition B on both bills, with target partb differing from
                    // source partb, leaves out org, dept, user, partb, pbtype and pbacrmlink, so 9
                    // of the 15 fields are copied; values outside A to D match no case and all 15
                    // are copied.
                    switch (selfPosition) {
                        case "A":
                            //获取自己组织
                            handlePartFieldList(partFieldList, srcRow, fldProperties, dataEntity, "parta", partAFieldList);
                            break;
                        case "B":
                            handlePartFieldList(partFieldList, srcRow, fldProperties, dataEntity, "partb", partBFieldList);
                            break;
                        case "C":
                            handlePartFieldList(partFieldList, srcRow, fldProperties, dataEntity, "partc", partCFieldList);
                            break;
                        case "D":
                            handlePartFieldList(partFieldList, srcRow, fldProperties, dataEntity, "partd", partDFieldList);
                            break;
                    }
                    setDefFields(partFieldList, srcRow, fldProperties, dataEntity);
                } else {
                    setDefFields(allFieldList, srcRow, fldProperties, dataEntity);
                }
            }
        } else {
            //甲乙丙丁
            setDefFields(allFieldList, srcRow, fldProperties, dataEntity);
        }
    }

    /**
     * 本方组织与来源单不同时，从字段值集合中移除表头和本方字段
     *
     * @param partFieldList     字段值集合
     * @param CurrentPartPrefix 本方字段名
     * @param partCurrentFields 本方字段集合
     */
    private void handlePartFieldList(List<String> partFieldList, DynamicObject srcRow, Map<String, DynamicProperty> fldProperties, DynamicObject dataEntity, String CurrentPartPrefix, List<String> partCurrentFields) {
        DynamicObject selfOrg = dataEntity.getDynamicObject(CurrentPartPrefix);
        // With no self-party organisation on the target, nothing is removed and the source
        // overwrites the header and that party.
        if (selfOrg == null) {
            return;
        }
        // Compares the target party's primary key with the raw source value; equal values keep the
        // header and party fields in the list.
        if (!selfOrg.getPkValue().equals(srcRow.get(fldProperties.get(CurrentPartPrefix)))) {
            partFieldList.removeAll(headFieldList);
            partFieldList.removeAll(partCurrentFields);
        }
    }

    /**
     * 将字段对应的值赋值到新单据上
     *
     * @param fieldList     字段集合
     * @param srcRow        源单据行
     * @param fldProperties 字段名称--键值，map
     * @param dataEntity    目标单据
     */
    private void setDefFields(List<String> fieldList, DynamicObject srcRow, Map<String, DynamicProperty> fldProperties, DynamicObject dataEntity) {
        for (String field : fieldList) {
            if (dynamicObjectFieldList.contains(field)) {
                dataEntity.set(field + _ID, srcRow.get(fldProperties.get(field)));
            } else {
                dataEntity.set(field, srcRow.get(fldProperties.get(field)));
            }
        }
    }

    /**
     * 操作类型值为3或4时视为拉式
     *
     * @return true=拉式；否则false
     */
    private Boolean isDraw() {
        boolean isDraw = false;
        ConvertOpType opType = this.getOpType();
        // The op type values are compared as numbers; both the Draw value and 4 count as a pull.
        if (opType.getValue() == ConvertOpType.Draw.getValue() || opType.getValue() == 4) {
            isDraw = true;
        }
        return isDraw;
    }
}
