/*
 * Reuses the shared entry-uniqueness check so that, on save, no two rows of entry applytypeentry
 * hold the same entrycontype value.
 */
package kd.conc.cons.validator;

import java.util.List;

import kd.conc.conbs.validator.AbstractEntryFieldUniqueValidator;

/**
 * 合同范本保存时校验适用合同类型分录中的合同类型唯一
 */
public class ModelContractSaveValidator extends AbstractEntryFieldUniqueValidator {
	@Override
	protected String getEntryNumber(){
		return "applytypeentry";
	}

	@Override
	protected void prepareEntryUniqueFields(List<String> entryUniqueProperties){
		// 设置唯一性校验字段的分录属性，即需要同时考虑的多个属性
		entryUniqueProperties.add("entrycontype");
	}
}
