/*
 * Tests the mscon_frame_contract rule, which makes mscon_contract bills from framework-agreement
 * contracts both by push and by draw into a target bill. frame() stores a source with conmprop B,
 * its own party records numbered after the bill number, and one org-scope row. target() builds an
 * unsaved target that carries the shared org from setUp, so the scope and party tests depend on
 * that org.
 */
package kd.conc.cons.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Conversion;
import kd.bos.host.Driver;

public class FrameConvertTest {
    private static final String ENTITY = "mscon_contract";
    private static final String RULE = "mscon_frame_contract";
    private DynamicObject org;
    private DynamicObject type;
    private DynamicObject frame;

    @Before
    public void setUp() {
        Driver.reset();
        org = Driver.put("bos_org", "number", "O1", "name", "华东公司");
        type = Driver.put("mscon_type", "number", "T01", "name", "采购合同", "contreview", true);
        frame = frame("KJ-001", "A", org);
    }

    /**
     * Each party field gets its own record numbered from billno, so copies into a target can be
     * told apart by key.
     */
    private DynamicObject frame(String billno, String contform, DynamicObject scopeOrg) {
        DynamicObject bill = Driver.record(ENTITY, "billno", billno, "conmprop", "B", "contform", contform, "conttype", type,
            "org", Driver.put("bos_org", "number", billno, "name", "集团"), "dept", Driver.put("bos_org", "number", "D-" + billno),
            "user", Driver.put("bos_user", "number", "U-" + billno), "selfposition", "A",
            "parta", Driver.put("bos_org", "number", "A-" + billno), "paacrmlink", "甲方联系人",
            "pbtype", "bos_user", "partb", Driver.put("bos_user", "number", "B-" + billno), "pbacrmlink", "乙方联系人");
        bill.getDynamicObjectCollection("orgscopeentry").addNew().set("scopeorg", scopeOrg);
        return Driver.put(bill);
    }

    private DynamicObject target(Object... nameValues) {
        // The target is only built, not stored; Driver.draw receives it together with the source
        // keys.
        DynamicObject bill = Driver.record(ENTITY, nameValues);
        bill.set("org", org);
        return bill;
    }

    @Test
    public void drawIsRefusedIntoAFrameAndTakesOnlySourcesOfTheSameForm() {
        DynamicObject other = frame("KJ-002", "B", org);
        DynamicObject record = Driver.put("bd_contract", "number", "KJ-002");

        // A target whose own conmprop is B makes the whole draw fail with a message and no
        // targets.
        Conversion.Result refused = Driver.draw(RULE, target("conmprop", "B"), frame.getPkValue());
        assertEquals("合同属性等于框架协议时，不支持拉式生成。", refused.message);
        assertTrue(refused.targets.isEmpty());

        // Drawing from two frames, with forms A and B, into a form-B target yields a bill whose
        // srcbillnumber is KJ-002, the form-B source, and whose relatedcont is the bd_contract
        // record sharing that number.
        DynamicObject bill = Driver.draw(RULE, target("contform", "B"), frame.getPkValue(), other.getPkValue()).targets.get(0);
        DynamicObject stored = Driver.load(ENTITY, bill.getPkValue());
        assertEquals("KJ-002", stored.getString("srcbillnumber"));
        assertTrue(stored.getBoolean("ispreview"));
        assertEquals(record.getPkValue(), stored.getDynamicObject("relatedcont").getPkValue());
    }

    @Test
    public void formCIsNeverPreviewed() {
        DynamicObject offline = frame("KJ-003", "C", org);

        // When a form-C frame is pushed, the bill keeps form C and has ispreview false, unlike the
        // form-B draw above.
        DynamicObject bill = Driver.push(RULE, null, offline.getPkValue()).targets.get(0);

        assertEquals("C", bill.getString("contform"));
        assertFalse(bill.getBoolean("ispreview"));
    }

    @Test
    public void aDrawOffersOnlyTheFramesWhoseScopeCoversTheTargetAndIsMarked() {
        DynamicObject elsewhere = frame("KJ-004", "A", Driver.put("bos_org", "number", "O2"));
        // The draw marker is keyed per global session and is checked to be absent before either
        // draw runs.
        String key = "con_draw_" + RequestContext.get().getGlobalSessionId();
        assertNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mscon").get(key));

        // The frame whose only scope org is O2 is not offered to a target in org O1, so that draw
        // returns nothing.
        assertTrue(Driver.draw(RULE, target(), elsewhere.getPkValue()).targets.isEmpty());
        DynamicObject bill = Driver.draw(RULE, target(), frame.getPkValue()).targets.get(0);

        assertEquals("KJ-001", Driver.load(ENTITY, bill.getPkValue()).getString("srcbillnumber"));
        assertEquals("true", CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mscon").get(key));
    }

    @Test
    public void thePartiesComeFromTheSourceUnlessADrawTargetHasItsOwnParty() {
        // A push has no target of its own, so every party field and contact comes from the frame.
        DynamicObject pushed = Driver.push(RULE, null, frame.getPkValue()).targets.get(0);
        for (String field : new String[] {"org", "dept", "user", "parta", "partb"}) {
            assertEquals(field, frame.getDynamicObject(field).getPkValue(), pushed.getDynamicObject(field).getPkValue());
        }
        assertEquals("bos_user", pushed.getString("pbtype"));
        assertEquals("甲方联系人", pushed.getString("paacrmlink"));

        DynamicObject own = Driver.put("bos_org", "number", "A-OWN");
        // In a draw the target keeps its own org, its own party A and that party's contact, and
        // gets no user; only party B and its contact still come from the frame.
        DynamicObject drawn = Driver.draw(RULE, target("parta", own, "paacrmlink", "本方联系人"), frame.getPkValue()).targets.get(0);

        assertEquals(org.getPkValue(), drawn.getDynamicObject("org").getPkValue());
        assertNull(drawn.getDynamicObject("user"));
        assertEquals(own.getPkValue(), drawn.getDynamicObject("parta").getPkValue());
        assertEquals("本方联系人", drawn.getString("paacrmlink"));
        assertEquals(frame.getDynamicObject("partb").getPkValue(), drawn.getDynamicObject("partb").getPkValue());
        assertEquals("乙方联系人", drawn.getString("pbacrmlink"));
    }
}
