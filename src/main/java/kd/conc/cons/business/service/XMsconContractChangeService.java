/*
 * Tells the generic bill-change service which entry grids of the contract change form it handles,
 * returning one settings map per entry keyed by the entry name. Each map names the entry, its
 * toolbar, its add, delete and modify buttons, and the fields holding the change type and source
 * entry id.
 */
package kd.conc.cons.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.msbd.changemodel.business.service.XBillChangeService;

public class XMsconContractChangeService extends XBillChangeService {

	@Override
	public Map<String, Map<String, String>> getXBillEntryAndOp() {
		Map<String, Map<String, String>> result = new HashMap<>();
		// 合同履约安排分录
		Map<String, String> billEntry = new HashMap<>();
		billEntry.put("entity", "performentry");
		billEntry.put("entry_toolbar", "performtoolbarap");
		billEntry.put("btn_add", "bar_newperformentry");
		billEntry.put("btn_delete", "bar_delperformentry");
		billEntry.put("btn_modify", "modifyrow_pre");
		billEntry.put("changetype", "perentrychangetype");
		billEntry.put("srcid", "perentrysrcid");
		// The outer key is read back from the entity setting, so renaming the entry needs only
		// that one put.
		result.put(billEntry.get("entity"), billEntry);
		// 合同范围分录
		Map<String, String> orgScopeEntry = new HashMap<>();
		orgScopeEntry.put("entity", "orgscopeentry");
		orgScopeEntry.put("entry_toolbar", "orgscopeentryapbar");
		orgScopeEntry.put("btn_add", "neworgscopeentryap");
		orgScopeEntry.put("btn_delete", "deleteorgscopeentryap");
		orgScopeEntry.put("btn_modify", "modifyorgscopeentryap");
		orgScopeEntry.put("changetype", "changetype");
		orgScopeEntry.put("srcid", "srcentryid");
		result.put(orgScopeEntry.get("entity"), orgScopeEntry);
		return result;
	}
}
