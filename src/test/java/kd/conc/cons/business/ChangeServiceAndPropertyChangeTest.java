/*
 * Checks the entry setup that the contract change service reports, and the page-cache flag that
 * suspends property-change handling.
 */
package kd.conc.cons.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.host.PageCache;
import kd.conc.cons.business.helper.PropertyChangeHelper;
import kd.conc.cons.business.service.XMsconContractChangeService;
import kd.mpscmm.msbd.changemodel.business.service.XBillChangeService;

public class ChangeServiceAndPropertyChangeTest {

    @Test
    public void theChangeServiceConfiguresThePerformanceAndOrgScopeEntries() {
        XBillChangeService service = new XMsconContractChangeService();

        // The map is keyed by entry and holds two entries; each inner map names that entry's
        // toolbar or add button, its change-type field and the field holding the source entry id.
        Map<String, Map<String, String>> entries = service.getXBillEntryAndOp();

        assertEquals(2, entries.size());
        Map<String, String> perform = entries.get("performentry");
        assertEquals("performtoolbarap", perform.get("entry_toolbar"));
        assertEquals("perentrychangetype", perform.get("changetype"));
        assertEquals("perentrysrcid", perform.get("srcid"));
        Map<String, String> orgScope = entries.get("orgscopeentry");
        assertEquals("neworgscopeentryap", orgScope.get("btn_add"));
        assertEquals("changetype", orgScope.get("changetype"));
        assertEquals("srcentryid", orgScope.get("srcid"));
    }

    @Test
    public void thePropertyChangeStopFlagLivesInThePageCache() {
        // A fresh PageCache reports no stop, stopPropertyChange sets the flag and
        // releasePropertyChange clears it again, so calls are expected to come in
        // stop-then-release pairs.
        PageCache pageCache = new PageCache();
        assertFalse(PropertyChangeHelper.isStopPropertyChange(pageCache));
        PropertyChangeHelper.stopPropertyChange(pageCache);
        assertTrue(PropertyChangeHelper.isStopPropertyChange(pageCache));
        PropertyChangeHelper.releasePropertyChange(pageCache);
        assertFalse(PropertyChangeHelper.isStopPropertyChange(pageCache));
    }
}
