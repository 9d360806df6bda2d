/*
 * Exercises pushes out of mscon_contract through the in-memory Driver, both into a perform ledger
 * and into a renewal through the mscon_contract_renew rule. Every test starts from the contract
 * stored in setUp. That contract owns one attachment row, whose attachment points at a stored file
 * record with uploaded content. Each target is reloaded by its key before the assertions run.
 */
package kd.conc.cons.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.host.Conversion;
import kd.bos.host.Driver;
import kd.bos.host.Files;

public class ContractConvertTest {
    private static final String ENTITY = "mscon_contract";
    private static final String RENEW = "mscon_contract_renew";
    private DynamicObject contract;
    private DynamicObject file;

    @Before
    public void setUp() {
        // Clearing the Driver keeps records and push history from an earlier test out of this one,
        // which matters because a second renewal push is refused.
        Driver.reset();
        String url = Files.STORAGE.upload(new FileItem("正文.pdf", "mscon/正文.pdf",
            new ByteArrayInputStream("合同正文".getBytes(StandardCharsets.UTF_8))));
        // The attachment record holds the storage url returned by the upload, so a copy can later
        // be compared both by key and by file content.
        file = Driver.put("bd_attachment", "name", "正文.pdf", "size", 12, "type", "pdf", "url", url);
        contract = Driver.record(ENTITY, "billno", "HT-001");
        DynamicObject row = contract.getDynamicObjectCollection("attentry").addNew();
        row.set("attachname", "合同正文");
        row.set("ismain", true);
        row.set("attachcomment", "盖章版");
        row.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", file);
        Driver.put(contract);
    }

    @Test
    public void theLedgerTakesThePerformTypeTheHeadStatusAndThePrePayFlag() {
        DynamicObject performType = Driver.put("bos_billtype", "number", "P01", "name", "付款履约", "billformid", "mscon_performledger");
        contract.set("conttype", Driver.put("mscon_type", "number", "T01", "performtype", performType));
        contract.getDynamicObjectCollection("performentry").addNew().set("paynode", "A");
        contract.getDynamicObjectCollection("performentry").addNew().set("paynode", "B");
        Driver.put(contract);

        Object pk = Driver.push("mscon_contract_performledger", null, contract.getPkValue()).targets.get(0).getPkValue();

        DynamicObject ledger = Driver.load("mscon_performledger", pk);
        assertEquals(performType.getPkValue(), ledger.getDynamicObject("performtype").getPkValue());
        DynamicObjectCollection rows = ledger.getDynamicObjectCollection("performentry");
        assertEquals(2, rows.size());
        for (DynamicObject row : rows) {
            assertEquals("A", row.getString("entryresultstatus"));
            assertEquals("A", row.getString("entrysubmitstatus"));
        }
        // Row order follows the source rows: the row with pay node A is flagged as prepaid and the
        // row with pay node B is not.
        assertTrue(rows.get(0).getBoolean("isprepay"));
        assertFalse(rows.get(1).getBoolean("isprepay"));
    }

    @Test
    public void aRenewalGetsTheAttachmentRowsAndTheContractRecordAndIsNotPushedTwice() {
        // The only link between this bd_contract record and the contract is the shared number
        // HT-001, which the renewal is expected to resolve into relatedcont.
        DynamicObject record = Driver.put("bd_contract", "number", "HT-001", "name", "采购合同");

        Object pk = Driver.push(RENEW, null, contract.getPkValue()).targets.get(0).getPkValue();

        DynamicObject renewal = Driver.load(ENTITY, pk);
        assertTrue(renewal.getBoolean("isrenew"));
        assertEquals(record.getPkValue(), renewal.getDynamicObject("relatedcont").getPkValue());
        DynamicObject row = renewal.getDynamicObjectCollection("attentry").get(0);
        assertEquals("合同正文", row.getString("attachname"));
        assertTrue(row.getBoolean("ismain"));
        assertEquals("盖章版", row.getString("attachcomment"));
        DynamicObject copy = row.getDynamicObjectCollection("attachment").get(0).getDynamicObject("fbasedataid");
        // The attachment is copied into a new record rather than shared, yet the new url still
        // reads back the original bytes.
        assertNotEquals(file.getPkValue(), copy.getPkValue());
        assertEquals("合同正文", new String(Files.STORAGE.bytes(copy.getString("url")), StandardCharsets.UTF_8));

        // With a live renewal already pushed, a second push returns no target and carries the
        // refusal text as its message.
        Conversion.Result again = Driver.push(RENEW, null, contract.getPkValue());
        assertTrue(again.targets.isEmpty());
        assertEquals("不允许重复下推。", again.message);
    }

    @Test
    public void aVoidedRenewalDoesNotBlockAnotherAndAContractWithoutRecordGetsNone() {
        Object pk = Driver.push(RENEW, null, contract.getPkValue()).targets.get(0).getPkValue();
        DynamicObject renewal = Driver.load(ENTITY, pk);
        // No bd_contract record numbered HT-001 exists in this test, so relatedcont stays empty.
        assertNull(renewal.get("relatedcont"));
        // Giving the renewal the status stored under this fixed id and name is what lets a later
        // renewal push go through, as the second push shows.
        renewal.set("contstatus", Driver.put("mscon_status", "id", 1748676421221478400L, "name", "变更作废"));
        Driver.put(renewal);

        Conversion.Result again = Driver.push(RENEW, null, contract.getPkValue());

        // A successful push leaves message null, unlike the refused push in the previous test.
        assertNull(again.message);
        assertEquals(1, again.targets.size());
    }
}
