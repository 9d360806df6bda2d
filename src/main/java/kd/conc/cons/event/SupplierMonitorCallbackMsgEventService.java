/*
 * Receives business events through the event-service plugin interface, and handleEvent returns
 * null for every event it is given.
 */
package kd.conc.cons.event;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 供应商监控回调插件
 */
public class SupplierMonitorCallbackMsgEventService implements IEventServicePlugin {
	private static final Log LOGGER = LogFactory.getLog(SupplierMonitorCallbackMsgEventService.class);
	private static final String NOT_INCLUDED_CONTRACT_TYPE_PARAM = "notIncludedContractType";

	@Override
	public Object handleEvent(KDBizEvent evt) {
		// The caller receives null as the result object, whatever the event holds.
		return null;
	}
}
