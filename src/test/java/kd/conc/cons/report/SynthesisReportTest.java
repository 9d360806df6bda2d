/*
 * Drives the mscon_synthesisrpt report form as a logged-in user: opening it fills default
 * conditions, the F7 pickers offer base data limited to the chosen orgs and the user's org
 * permission, changing a condition clears the conditions that depend on it, and a query fills the
 * list a billno hyperlink opens from. setUp grants the user org1 and org2 only and logs in on
 * org1, while the other user has no org row until a test grants allorg. All contracts share type1
 * and one status, so org, applicant, date and party A decide what a query or picker returns.
 */
package kd.conc.cons.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportListModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Driver;
import kd.bos.host.FormView;
import kd.bos.host.Reports;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.conc.cons.report.helper.SynthesisRptHelper;

public class SynthesisReportTest {
    private static final String REPORT = "mscon_synthesisrpt";
    /**
     * Status id stored in contstatus of every seeded contract.
     */
    private static final long DRAFT = 1739036353116520448L;
    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject org3;
    private DynamicObject user;
    private DynamicObject other;
    private DynamicObject type1;
    private DynamicObject customer1;
    private DynamicObject ht1;
    private DynamicObject ht2;

    @Before
    public void setUp() {
        Driver.reset();
        org1 = Driver.put("bos_org", "number", "O1", "name", "华东公司");
        org2 = Driver.put("bos_org", "number", "O2", "name", "华南公司");
        org3 = Driver.put("bos_org", "number", "O3", "name", "华北公司");
        user = Driver.put("bos_user", "number", "U1", "name", "张三");
        other = Driver.put("bos_user", "number", "U2", "name", "李四");
        Driver.put("perm_userorg", "user", user, "org", org1);
        Driver.put("perm_userorg", "user", user, "org", org2);
        Driver.login((Long) user.getPkValue(), (Long) org1.getPkValue());
        // Only types whose category entity is mscon_contract are offered; the type under the
        // mscon_other category never shows up.
        DynamicObject category = Driver.put("mscon_category", "name", "采购合同", "entity", "mscon_contract");
        DynamicObject otherCategory = Driver.put("mscon_category", "name", "其他", "entity", "mscon_other");
        type1 = Driver.put("mscon_type", "name", "采购类", "category", category, "createorg", org1);
        Driver.put("mscon_type", "name", "华南采购类", "category", category, "createorg", org2);
        Driver.put("mscon_type", "name", "其他类", "category", otherCategory, "createorg", org1);
        Driver.put("mscon_modelcontract", "name", "采购范本", "createorg", org1);
        Driver.put("mscon_modelcontract", "name", "华南范本", "createorg", org2);
        // This masterid is shared later by customer1v2, which is how the query matches both
        // customer rows.
        customer1 = Driver.put("bd_customer", "name", "客户甲", "masterid", 900001L, "createorg", org1);
        Driver.put("bd_customer", "name", "客户乙", "masterid", 900002L, "createorg", org2);
        Driver.put("bd_supplier", "name", "供应商甲", "createorg", org1);
        Date now = new Date();
        // HT-1 (org1, this user, today, customer party A) is the only contract inside every
        // default condition: HT-2 is in org2, HT-3 is two months old, HT-4 is in org3 and HT-5 was
        // applied for by the other user.
        ht1 = contract("HT-1", org1, user, now, "bd_customer", customer1);
        ht2 = contract("HT-2", org2, user, now, "bos_org", org3);
        contract("HT-3", org1, user, monthsAgo(2), "bos_org", org1);
        contract("HT-4", org3, user, now, "bos_org", org1);
        contract("HT-5", org1, other, now, "bos_org", org1);
    }

    private DynamicObject contract(String billno, DynamicObject org, DynamicObject applicant, Date biztime,
        String patype, DynamicObject parta) {
        // Each contract also gets a bd_contract row with the same number; the billnoid picker
        // offers these rows and the query matches them by number.
        Driver.put("bd_contract", "number", billno, "name", billno);
        return Driver.put("mscon_contract", "billno", billno, "billname", "合同" + billno, "org", org, "user", applicant,
            "biztime", biztime, "contstatus", DRAFT, "conttype", type1, "patype", patype, "parta", parta);
    }

    /**
     * Calendar.add clamps the day to the target month, so one month before 31 March gives the last
     * day of February.
     */
    private static Date monthsAgo(int months) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -months);
        return cal.getTime();
    }

    /**
     * Multi-select base data values are collections whose rows carry the chosen object in
     * fbasedataid; the ids come out in row order.
     */
    private static List<Object> ids(Object collection) {
        List<Object> ids = new ArrayList<>();
        ((DynamicObjectCollection) collection).forEach(row -> ids.add(row.getDynamicObject("fbasedataid").getPkValue()));
        return ids;
    }

    private static List<String> names(List<DynamicObject> offered) {
        List<String> names = new ArrayList<>();
        // Falls back to number for offered objects that have no name.
        offered.forEach(o -> names.add(o.getString("name") == null ? o.getString("number") : o.getString("name")));
        return names;
    }

    private static List<Object> column(FormView report, String field) {
        // Reads one column from the list model behind the report, one value per row in display
        // order.
        ReportListModel model = Reports.list(report).getReportModel();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            values.add(model.getValue(i, field));
        }
        return values;
    }

    @Test
    public void theReportDoesNotOpenWithoutItsLicence() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(REPORT);
        // Showing the form from a bare FormShowParameter is expected to be cancelled with a
        // message naming the form; the other tests open it with Driver.report.
        FormView view = Driver.show(parameter);

        assertTrue(view.isCancelled());
        assertTrue(view.getMessages().get(0).contains(REPORT));
    }

    @Test
    public void theConditionsStartWithThePermittedOrgTheUserTheStatusesAndTheLastMonth() {
        FormView report = Driver.report(REPORT);

        assertEquals(Arrays.asList(org1.getPkValue()), ids(report.getModel().getValue("orgid")));
        assertEquals(Arrays.asList(user.getPkValue()), ids(report.getModel().getValue("applyid")));
        // The default status selection must equal what SynthesisRptHelper.fillInitData returns, in
        // the same order.
        assertEquals(SynthesisRptHelper.fillInitData(), ids(report.getModel().getValue("contstatusid")));
        Calendar start = Calendar.getInstance();
        start.setTime((Date) report.getModel().getValue("startdate"));
        Calendar end = Calendar.getInstance();
        end.setTime((Date) report.getModel().getValue("enddate"));
        // The end date is today at hour 23 and the start date one month earlier at hour 0, e.g. on
        // 15 May the range runs from 15 April at hour 0 to 15 May at hour 23.
        Calendar expected = Calendar.getInstance();
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), end.get(Calendar.DAY_OF_YEAR));
        assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
        expected.add(Calendar.MONTH, -1);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        // Party fields stay hidden until a party type is chosen.
        assertFalse(report.isVisible("pa_customer"));
        assertFalse(report.isVisible("pb_counterpart"));

        // the current org without permission: the first permitted org; all orgs: the current org
        Driver.login((Long) user.getPkValue(), (Long) org3.getPkValue());
        assertEquals(Arrays.asList(org1.getPkValue()), ids(Driver.report(REPORT).getModel().getValue("orgid")));
        // allorg gives the other user every org, so the current org3 is kept as the default.
        Driver.put("perm_userorg", "user", other, "allorg", true);
        Driver.login((Long) other.getPkValue(), (Long) org3.getPkValue());
        assertEquals(Arrays.asList(org3.getPkValue()), ids(Driver.report(REPORT).getModel().getValue("orgid")));
    }

    @Test
    public void thePickersOfferOnlyWhatBelongsToTheChosenOrgs() {
        FormView report = Driver.report(REPORT);

        // The org picker offers the user's permitted orgs; the type, model and customer pickers
        // offer only org1 rows because only org1 is chosen.
        assertEquals(Arrays.asList("华东公司", "华南公司"), names(Driver.f7(report, "orgid", -1)));
        assertEquals(Arrays.asList("采购类"), names(Driver.f7(report, "conttypeid", -1)));
        assertEquals(Arrays.asList("采购范本"), names(Driver.f7(report, "modelcontractid", -1)));
        // The bill-number picker also follows applicant and dates, so of the org1 contracts HT-3
        // (two months old) and HT-5 (other applicant) are left out.
        assertEquals(Arrays.asList("HT-1"), names(Driver.f7(report, "billnoid", -1)));
        assertEquals(Arrays.asList("客户甲"), names(Driver.f7(report, "pa_customer", -1)));
        assertEquals(Arrays.asList("供应商甲"), names(Driver.f7(report, "pb_supplier", -1)));
        assertEquals(Arrays.asList("华东公司", "华南公司"), names(Driver.f7(report, "pa_org", -1)));
        // The applicant picker offers both users.
        assertEquals(2, Driver.f7(report, "applyid", -1).size());
        Driver.setValue(report, "patype", "bd_customer");
        assertEquals(Arrays.asList("HT-1"), names(Driver.f7(report, "billnoid", -1)));

        // With no org chosen, the type picker opens nothing (null) and asks for an org first.
        Driver.setValue(report, "orgid", null);
        assertNull(Driver.f7(report, "conttypeid", -1));
        assertEquals("请选择所属组织。", report.getMessages().get(0));
    }

    @Test
    public void changingAConditionClearsTheOnesThatDependOnItAndShowsThePartyFields() {
        FormView report = Driver.report(REPORT);
        Driver.setValue(report, "patype", "bd_customer");
        assertTrue(report.isVisible("pa_customer"));
        assertFalse(report.isVisible("pa_supplier"));
        Driver.setValue(report, "pa_customer", new Object[] {customer1.getPkValue()});
        Driver.setValue(report, "conttypeid", new Object[] {type1.getPkValue()});

        // Switching party type swaps the visible party field and empties the customer selection
        // made under the old type.
        Driver.setValue(report, "patype", "bd_supplier");
        assertTrue(report.isVisible("pa_supplier"));
        assertFalse(report.isVisible("pa_customer"));
        assertTrue(((DynamicObjectCollection) report.getModel().getValue("pa_customer")).isEmpty());

        // Changing the orgs empties type, applicant and status and resets party type to null,
        // which hides the party fields again.
        Driver.setValue(report, "orgid", new Object[] {org2.getPkValue()});
        for (String key : new String[] {"conttypeid", "applyid", "contstatusid"}) {
            assertTrue(key, ((DynamicObjectCollection) report.getModel().getValue(key)).isEmpty());
        }
        assertNull(report.getModel().getValue("patype"));
        assertFalse(report.isVisible("pa_supplier"));
    }

    @Test
    public void aQueryWithoutOrgOrBothDatesIsRefused() {
        FormView report = Driver.report(REPORT);
        // A missing start date is refused with the required-field message.
        Driver.setValue(report, "startdate", null);
        assertFalse(Driver.query(report));
        assertEquals("请填写必录项。", report.getMessages().get(0));

        Driver.setValue(report, "startdate", monthsAgo(1));
        // Without an org the query is refused and the list stays empty.
        Driver.setValue(report, "orgid", null);
        assertFalse(Driver.query(report));
        assertEquals(0, Reports.list(report).getReportModel().getRowCount());
    }

    @Test
    public void theQueryGivesTheContractsThatMatchTheConditionsWithTheirColumns() {
        FormView report = Driver.report(REPORT);
        // Choosing orgs clears the applicant condition, so HT-5 of the other user is found too;
        // HT-3 is outside the one-month range and HT-4 belongs to org3.
        Driver.setValue(report, "orgid", new Object[] {org1.getPkValue(), org2.getPkValue()});

        assertTrue(Driver.query(report));
        assertEquals(Arrays.asList("HT-1", "HT-2", "HT-5"), column(report, "billno"));

        Driver.setValue(report, "applyid", new Object[] {user.getPkValue()});
        Driver.setValue(report, "patype", "bd_customer");
        Driver.setValue(report, "pa_customer", new Object[] {customer1.getPkValue()});
        assertTrue(Driver.query(report));
        assertEquals(Arrays.asList("HT-1"), column(report, "billno"));
        assertEquals(Arrays.asList("华东公司"), column(report, "org"));
        // The status column shows the status name, while id_c and parta_c hold the contract and
        // party ids.
        assertEquals(Arrays.asList("拟定中"), column(report, "contstatus"));
        assertEquals(Arrays.asList(ht1.getPkValue()), column(report, "id_c"));
        assertEquals(Arrays.asList(customer1.getPkValue()), column(report, "parta_c"));
    }

    @Test
    public void aClickOnABillNumberOpensThatContractForViewing() {
        FormView report = Driver.report(REPORT);
        Driver.setValue(report, "orgid", new Object[] {org2.getPkValue()});
        Driver.query(report);

        // A click on row 0's billno opens that contract modally in view status; the opened form is
        // the report's first child.
        Driver.reportHyperlink(report, "billno", 0);
        BillShowParameter shown = (BillShowParameter) report.getShownForms().get(0);
        assertEquals("mscon_contract", shown.getFormId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("HT-2", report.getChildren().get(0).getModel().getValue("billno"));

        // After the contract is deleted, the same click shows the not-found message instead.
        DeleteServiceHelper.delete("mscon_contract", new QFilter("id", "=", ht2.getPkValue()).toArray());
        Driver.reportHyperlink(report, "billno", 0);
        assertEquals("数据不存在或已被删除。", report.getMessages().get(0));
    }

    @Test
    public void theOrgPickersFollowTheUsersPermission() {
        // The other user has no org permission, so the org condition starts empty and the org
        // pickers offer nothing.
        Driver.login((Long) other.getPkValue(), (Long) org1.getPkValue());
        FormView report = Driver.report(REPORT);
        assertTrue(((DynamicObjectCollection) report.getModel().getValue("orgid")).isEmpty());
        assertTrue(Driver.f7(report, "orgid", -1).isEmpty());
        Driver.setValue(report, "orgid", new Object[] {org1.getPkValue()});
        assertTrue(Driver.f7(report, "pa_org", -1).isEmpty());

        // The permission is read again when a picker opens, so granting allorg now makes all three
        // orgs appear without reopening the report.
        Driver.put("perm_userorg", "user", other, "allorg", true);
        assertEquals(3, Driver.f7(report, "orgid", -1).size());
        assertEquals(3, Driver.f7(report, "pb_org", -1).size());
    }

    @Test
    public void theQueryMatchesPartiesByMasterBillNumbersByNumberAndWholeDays() {
        // A second customer with the same masterid as customer1: the query matches party A by
        // masterid, so choosing customer1 also finds contracts of this row.
        DynamicObject customer1v2 = Driver.put("bd_customer", "name", "客户甲二", "masterid", 900001L, "createorg", org1);
        Calendar morning = Calendar.getInstance();
        morning.set(Calendar.HOUR_OF_DAY, 0);
        morning.set(Calendar.MINUTE, 30);
        // HT-6 is dated 00:30 today, earlier than the start date set to the current time below; it
        // is still found because the range is compared by whole days.
        contract("HT-6", org1, user, morning.getTime(), "bd_customer", customer1v2);
        FormView report = Driver.report(REPORT);
        Driver.setValue(report, "startdate", new Date());
        Driver.setValue(report, "patype", "bd_customer");
        Driver.setValue(report, "pa_customer", new Object[] {customer1.getPkValue()});
        assertTrue(Driver.query(report));
        assertEquals(Arrays.asList("HT-1", "HT-6"), column(report, "billno"));

        // billnoid is set to the bd_contract row of HT-6 and narrows the result to it, matched by
        // number.
        Driver.setValue(report, "billnoid",
            BusinessDataServiceHelper.loadSingle("bd_contract", "id", new QFilter("number", "=", "HT-6").toArray()));
        assertTrue(Driver.query(report));
        assertEquals(Arrays.asList("HT-6"), column(report, "billno"));
    }
}
