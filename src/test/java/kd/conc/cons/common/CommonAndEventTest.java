/*
 * Checks that the red-term filter kept in the page cache survives a fastjson round trip, and that
 * the supplier monitor event service returns null.
 */
package kd.conc.cons.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.bec.model.KDBizEvent;
import kd.conc.conbs.common.pojo.Pair;
import kd.conc.cons.common.pojo.RedTermFilter;
import kd.conc.cons.event.SupplierMonitorCallbackMsgEventService;

public class CommonAndEventTest {

    @Test
    public void redTermFilterSurvivesTheJsonRoundTripOfThePageCache() {
        RedTermFilter filter = new RedTermFilter();
        filter.setNoLimitRestrict(true);
        filter.setRestrictEditValue(new Pair<>(true, false));
        filter.setRedTermValue(new Pair<>(false, true));

        // Parsing through a TypeReference must restore both Pair fields with their Boolean key and
        // value.
        RedTermFilter back = JSONObject.parseObject(JSON.toJSONString(filter), new TypeReference<RedTermFilter>() {});

        assertTrue(back.isNoLimitRestrict());
        // noLimitRedTerm was never set, so it has to come back false.
        assertFalse(back.isNoLimitRedTerm());
        assertTrue(back.getRestrictEditValue().getKey());
        assertFalse(back.getRestrictEditValue().getValue());
        assertFalse(back.getRedTermValue().getKey());
        assertTrue(back.getRedTermValue().getValue());
    }

    @Test
    public void theSupplierMonitorSubscriberAnswersAnyEventWithNull() {
        // The event is empty; any event gets null back.
        assertNull(new SupplierMonitorCallbackMsgEventService().handleEvent(new KDBizEvent()));
    }
}
