/*
 * Small read helpers for contract bill forms: the user's department, the default pre-review flag,
 * the main-contract attachment and the form caption. getMainContractAttachment loads the bill from
 * the cache and finds its main row with getMainContractAttachmentRow. It then takes the first file
 * of that row's attachment field.
 */
package kd.conc.conbs.business.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同实体模板帮助类
 */
public class ConEntityTplHelper {

    /**
     * 用户所属的部门（任职部门）
     *
     * @param user 用户（bos_user）
     */
    public static Collection<Long> getUserDeptIds(DynamicObject user) {
        Set<Long> deptIds = new HashSet<>();
        // The result holds at most one id, and a user without a department gives an empty set.
        if (user.getDynamicObject("dept") != null) {
            deptIds.add(user.getLong("dept"));
        }
        return deptIds;
    }

    /**
     * 默认是否预审：合同形式为C时不预审，否则取合同类型的“合同预审”
     *
     * @param contForm 合同形式
     * @param contType 合同类型（含 contreview）
     */
    public static Boolean getDefaultIsReview(String contForm, DynamicObject contType) {
        // Contract form C always gives false and never reads contType. Any other form needs a
        // non-null contType and returns its contreview flag.
        return !"C".equals(contForm) && contType.getBoolean("contreview");
    }

    /**
     * 合同单据的主合同附件
     *
     * @param entity 合同单据标识
     * @param id     合同单据主键
     * @return 主合同附件，没有时为null
     */
    public static DynamicObject getMainContractAttachment(String entity, Long id) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(id, entity);
        DynamicObject row = bill == null ? null : getMainContractAttachmentRow(bill);
        if (row == null) {
            return null;
        }
        DynamicObjectCollection attachments = row.getDynamicObjectCollection("attachment");
        // When the main row holds several files, only the first one counts.
        return attachments.isEmpty() ? null : attachments.get(0).getDynamicObject("fbasedataid");
    }

    /**
     * 附件分录（attentry）中的主合同行
     *
     * @return 主合同行，没有时为null
     */
    public static DynamicObject getMainContractAttachmentRow(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("attentry")) {
            // If more than one row is flagged ismain, the first such row wins.
            if (row.getBoolean("ismain")) {
                return row;
            }
        }
        return null;
    }

    /**
     * 标题显示合同名称：变更单取变更单名称，合同取合同名称
     */
    public static void initContractNameLabel(IFormView view, IDataModel model) {
        // Only change bills carry changebillname, so whether the entity has that property decides
        // which field supplies the caption.
        String nameKey = model.getDataEntity().containsProperty("changebillname") ? "changebillname" : "billname";
        Object name = model.getValue(nameKey);
        view.getFormShowParameter().setCaption(name == null ? null : name.toString());
    }
}
