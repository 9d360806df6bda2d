/*
 * Reuses the pushed-document check to block un-audit, and supplies only the localized message
 * shown when that check fails.
 */
package kd.conc.cons.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.conc.conbs.validator.ExistPushedValidator;

/**
 * 合同范本存在下游单据时，不允许反审核
 *
 */
public class ModelContractUnAuditValidator extends ExistPushedValidator {
	@Override
	public String message() {
		return ResManager.loadKDString("合同范本已变更，不允许反审核。", "ModelContractUnAuditValidator_0", "conc-cons", new Object[0]);
	}
}
