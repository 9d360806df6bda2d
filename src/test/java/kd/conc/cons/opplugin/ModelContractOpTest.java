/*
 * Tests the save, submit, audit and enable operations of model templates. Versions of one template
 * share a number, and each derived version points to its main version through mainmodelcontractid,
 * with 0 marking a main version. Audit and enable are expected to leave only one enabled audited
 * version per main template. Save and submit are expected to refuse repeated contract types in the
 * applytypeentry rows. Records are created through the Driver store and read back by reloading
 * them.
 */
package kd.conc.cons.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Driver;

public class ModelContractOpTest {
    private static final String ENTITY = "mscon_modelcontract";
    private DynamicObject type;

    @Before
    public void setUp() {
        Driver.reset();
        type = Driver.put("mscon_type", "number", "T01", "name", "采购合同");
    }

    /**
     * Creates and saves a version in one call. status "C" marks it audited and "A" unaudited, and
     * enable is "1" or "0".
     */
    private DynamicObject version(String number, String version, Object mainId, String status, String enable) {
        return Driver.put(ENTITY, "number", number, "version", version, "mainmodelcontractid", mainId,
            "status", status, "enable", enable);
    }

    /**
     * Reloads the record so the check sees the value stored after the operation, not the copy held
     * by the test.
     */
    private String enable(DynamicObject version) {
        return Driver.load(ENTITY, version.getPkValue()).getString("enable");
    }

    @Test
    public void auditSwitchesOffTheOtherActiveVersionsOfTheSameMainTemplate() {
        // The main version has mainmodelcontractid 0; V2, V3 and V4 point to it.
        DynamicObject main = version("MB-001", "V1", 0L, "C", "1");
        DynamicObject v2 = version("MB-001", "V2", main.getPkValue(), "C", "1");
        DynamicObject draft = version("MB-001", "V3", main.getPkValue(), "A", "1");
        // A separate main template with its own number, used to check that audit only touches
        // versions of the same main template.
        DynamicObject other = version("MB-009", "V1", 0L, "C", "1");
        DynamicObject v4 = version("MB-001", "V4", main.getPkValue(), "A", "1");

        OperationResult result = Driver.invoke(ENTITY, "audit", null, v4.getPkValue());

        assertTrue(result.isSuccess());
        assertEquals("C", Driver.load(ENTITY, v4.getPkValue()).getString("status"));
        // Auditing V4 switches off the other audited versions of its group, here the main version
        // and V2.
        assertEquals("0", enable(main));
        assertEquals("0", enable(v2));
        // V3 is still unaudited, so it keeps enable "1".
        assertEquals("1", enable(draft));
        assertEquals("1", enable(other));
    }

    @Test
    public void enablingTheMainVersionSwitchesOffItsDerivedVersions() {
        // The main version starts disabled while its derived V2 is enabled, so enabling the main
        // version must switch V2 off.
        DynamicObject main = version("MB-001", "V1", 0L, "C", "0");
        DynamicObject v2 = version("MB-001", "V2", main.getPkValue(), "C", "1");

        assertTrue(Driver.invoke(ENTITY, "enable", null, main.getPkValue()).isSuccess());

        assertEquals("1", enable(main));
        assertEquals("0", enable(v2));
    }

    @Test
    public void saveAndSubmitRefuseTwoRowsOfTheSameContractType() {
        DynamicObject other = Driver.put("mscon_type", "number", "T02", "name", "销售合同");
        // Both operations run the same row check on a fresh unsaved record each time.
        for (String op : new String[] {"save", "submit"}) {
            DynamicObject bill = Driver.record(ENTITY, "number", "MB-" + op);
            bill.getDynamicObjectCollection("applytypeentry").addNew().set("entrycontype", type);
            bill.getDynamicObjectCollection("applytypeentry").addNew().set("entrycontype", other);
            // Row 3 repeats row 1's type, with a different type between them, so the check must
            // compare rows that are not next to each other.
            bill.getDynamicObjectCollection("applytypeentry").addNew().set("entrycontype", type);

            OperationResult result = Driver.invoke(ENTITY, op, null, bill);

            assertFalse(op, result.isSuccess());
            // The message names the later row first and the earlier row second, with 1-based row
            // numbers: row 3 repeats row 1.
            assertEquals("分录第3行与第1行重复，请修改后重试。", result.getMessage());
        }
    }

    @Test
    public void rowsWithoutAContractTypeAreNotDuplicates() {
        DynamicObject bill = Driver.record(ENTITY, "number", "MB-002");
        // Two rows with no type set count as different rows, not as repeats of each other.
        bill.getDynamicObjectCollection("applytypeentry").addNew();
        bill.getDynamicObjectCollection("applytypeentry").addNew();
        bill.getDynamicObjectCollection("applytypeentry").addNew().set("entrycontype", type);

        assertTrue(Driver.invoke(ENTITY, "save", null, bill).isSuccess());
        // All three rows are stored, so save keeps empty rows and does not drop them.
        assertEquals(3, Driver.load(ENTITY, bill.getPkValue()).getDynamicObjectCollection("applytypeentry").size());
    }
}
