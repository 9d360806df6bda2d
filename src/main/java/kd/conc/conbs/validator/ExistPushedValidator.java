/*
 * Rejects each bill in the batch that already appears as a conversion source, using the subclass's
 * message() as the error text. The batch's keys go into one botp_link query on this entity, and
 * each bill is then checked against the source ids that query returns.
 */
package kd.conc.conbs.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 存在下游单据（由转换生成）的单据不允许操作，提示语由子类给出
 */
public abstract class ExistPushedValidator extends AbstractValidator {

    public abstract String message();

    @Override
    public void validate() {
        Set<Object> ids = new HashSet<>(getDataEntities().length);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            ids.add(dataEntity.getBillPkId());
        }
        // 转换生成单据时记录的关联：源单 -> 目标单
        QFilter filter = new QFilter("srcentity", "=", getEntityKey()).and("srcid", "in", ids);
        Set<Long> pushedIds = new HashSet<>();
        for (DynamicObject link : QueryServiceHelper.query("botp_link", "srcid", filter.toArray())) {
            pushedIds.add(link.getLong("srcid"));
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // The key is cast to Number and widened to long so it matches the Long values read
            // from srcid; a key that is not a Number would throw here.
            if (pushedIds.contains(((Number) dataEntity.getBillPkId()).longValue())) {
                addErrorMessage(dataEntity, message());
            }
        }
    }
}
