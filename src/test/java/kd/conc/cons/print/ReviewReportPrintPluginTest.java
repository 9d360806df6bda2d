/*
 * Prints the mscon_reviewreport form for one task through Printing.run, which returns the printed
 * rows as lists of cell strings, and checks for whole rows. setUp links the task to a contract
 * through reviewsourceentity and reviewsourceid, so party names, currency sign and amount come
 * from that contract, and it fills two AI term rows.
 */
package kd.conc.cons.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Printing;

public class ReviewReportPrintPluginTest {
    private DynamicObject contract;
    private DynamicObject task;

    @Before
    public void setUp() {
        Driver.reset();
        // amtprecision 2 makes the amount 1234.5 print as "¥1234.50", with the currency sign in
        // front.
        DynamicObject cny = Driver.put("bd_currency", "number", "CNY", "sign", "¥", "amtprecision", 2);
        DynamicObject buyer = Driver.put("bos_org", "number", "O1", "name", "采购公司");
        DynamicObject seller = Driver.put("bos_org", "number", "O2", "name", "供应公司");
        contract = Driver.put("mscon_contract", "billno", "HT-001", "parta", buyer, "partb", seller,
            "settlecurrency", cny, "signallamount", new BigDecimal("1234.5"));
        // similarity 87.5 prints with two decimals and a percent sign as "87.50%"; modiflevel "4"
        // is expected to print as the last cell of the model-source row.
        task = Driver.record("mscon_reviewtask", "connumber", "HT-001", "reviewsourceentity", "mscon_contract",
            "reviewsourceid", contract.getPkValue(), "modiflevel", "4", "similarity", new BigDecimal("87.5"));
        // Each triple fills termtype, termname and termresult, and prints as one three-cell row in
        // that order.
        for (String[] term : new String[][] {{"红线条款", "付款条款", "已修改"}, {"风险", "违约责任", "缺失"}}) {
            DynamicObject row = task.getDynamicObjectCollection("aitermentry").addNew();
            row.set("termtype", term[0]);
            row.set("termname", term[1]);
            row.set("termresult", term[2]);
        }
        Driver.put(task);
    }

    private List<List<String>> print() {
        return Printing.run(null, "mscon_reviewreport", Collections.singletonList(task.getPkValue()));
    }

    @Test
    public void theReportPrintsTheContractFactsAndTheAiTermsAndDropsAnEmptyPartyC() {
        List<List<String>> rows = print();

        assertTrue(rows.contains(Arrays.asList("甲方", "采购公司")));
        assertTrue(rows.contains(Arrays.asList("乙方", "供应公司")));
        assertTrue(rows.contains(Arrays.asList("项目", "", "合同金额", "¥1234.50")));
        assertTrue(rows.contains(Arrays.asList("范本来源", "", "范本相似度", "87.50%", "范本修改程度", "修改红线条款")));
        assertTrue(rows.contains(Arrays.asList("红线条款", "付款条款", "已修改")));
        assertTrue(rows.contains(Arrays.asList("风险", "违约责任", "缺失")));
        // With a source contract an empty party-C row is dropped, while the party-D row is still
        // printed.
        assertFalse(rows.stream().anyMatch(row -> row.get(0).equals("丙方")));
        assertTrue(rows.stream().anyMatch(row -> row.get(0).equals("丁方")));
    }

    @Test
    public void aTaskWithoutASourcePrintsTheTermsAloneAndKeepsPartyC() {
        // Id 0L leaves the task without a source, so party cells print empty and the party-C row
        // is kept.
        task.set("reviewsourceid", 0L);
        Driver.put(task);

        List<List<String>> rows = print();

        assertTrue(rows.contains(Arrays.asList("甲方", "")));
        assertTrue(rows.contains(Arrays.asList("丙方", "")));
        assertTrue(rows.contains(Arrays.asList("红线条款", "付款条款", "已修改")));
    }
}
