/*
 * Exercises the model contract list through the test Driver. Each test resets the in-memory store
 * and seeds records with Driver.put. It then opens a list layout, either behind the licence gate
 * or without the list plug-in, sets the selection on the billlistap control and fires list
 * operations. Results are read back from the view's messages, shown forms and client actions, and
 * from Driver.operationsRun, so an operation the list refuses leaves no run behind.
 */
package kd.conc.cons.formplugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Driver;
import kd.bos.host.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The model contract list (ModelContractListPlugin, behind its gate) and its tree list layout. */
public class ModelContractListTest {
    /**
     * Entity id used as the bill form id of every list layout and as the entity of every seeded
     * template.
     */
    private static final String ENTITY = "mscon_modelcontract";

    @Before
    public void setUp() {
        // Clears stored records, the login and the record of run operations so no test sees
        // another's data or operations.
        Driver.reset();
    }

    /** The template list, behind its licence check. */
    private ListView list() {
        // Driver.showBehindLicence gets past the licence check that Driver.list fails, as
        // theListRefusesToOpenWithoutALicence shows.
        return (ListView) Driver.showBehindLicence(layout("bos_list"));
    }

    /**
     * The form id picks the list layout; the bill form id is always ENTITY, so every layout lists
     * model contracts.
     */
    private static ListShowParameter layout(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(ENTITY);
        return parameter;
    }

    /**
     * Replaces the selection rather than adding to it: select(list, a) after select(list, a, b)
     * leaves exactly one row.
     */
    private static void select(FormView list, Object... pks) {
        BillList billList = list.getControl("billlistap");
        billList.getSelectedRows().clear();
        Arrays.stream(pks).forEach(pk -> billList.getSelectedRows().add(new ListSelectedRow(pk)));
    }

    @Test
    public void theListRefusesToOpenWithoutALicence() {
        // Driver.list opens the list without the licence bypass, so the gate cancels the form.
        assertTrue(Driver.list(ENTITY).isCancelled());
    }

    @Test
    public void historyAndBizchangeNeedExactlyOneRowCopyAuditAndEnableOneRow() {
        // Two templates in status B give the two-row selection below.
        Object a = Driver.put(ENTITY, "number", "MB-1", "status", "B").getPkValue();
        Object b = Driver.put(ENTITY, "number", "MB-2", "status", "B").getPkValue();
        ListView list = list();
        // With nothing selected, showhistoryversion and bizchange each fail. After two rows are
        // chosen, bizchange asks for exactly one, and copy, audit and enable each ask for a single
        // row, which gives the six messages in this order.
        Driver.operate(list, "showhistoryversion");
        Driver.operate(list, "bizchange");
        select(list, a, b);
        Driver.operate(list, "bizchange");
        Driver.operate(list, "copy");
        Driver.operate(list, "audit");
        Driver.operate(list, "enable");
        assertEquals(Arrays.asList("请选择要执行的数据。", "请选择要执行的数据。", "请选择1条要执行的数据。",
            "请选择一行数据。", "请选择一行数据。", "请选择一行数据。"), list.getMessages());
        // None of the refused operations opened a form or ran an operation.
        assertTrue(list.getShownForms().isEmpty());
        assertTrue(Driver.operationsRun().isEmpty());
        // With one row selected, audit goes through and moves the record from B to C.
        select(list, a);
        Driver.operate(list, "audit");
        assertEquals("C", Driver.load(ENTITY, a).getString("status"));
    }

    @Test
    public void showHistoryVersionsOpensTheVersionsOfTheMainTemplateAndThenTheChosenOne() {
        // main has no mainmodelcontractid. v2 points at main and shares its use org, the third
        // version points at main but has no use org, and MB-2 is unrelated, so only main and v2
        // may be listed.
        DynamicObject org = Driver.put("bos_org", "number", "O1", "name", "总部");
        DynamicObject main = Driver.put(ENTITY, "number", "MB-1", "useorg", org.getPkValue(), "createorg", org.getPkValue());
        DynamicObject v2 = Driver.put(ENTITY, "number", "MB-1", "mainmodelcontractid", main.getPkValue(), "useorg", org.getPkValue(), "createorg", org.getPkValue());
        Driver.put(ENTITY, "number", "MB-1", "mainmodelcontractid", main.getPkValue());
        Driver.put(ENTITY, "number", "MB-2", "useorg", org.getPkValue(), "createorg", org.getPkValue());
        ListView list = list();
        // The control filter on useorg.id is what keeps the third version, which has no use org,
        // out of the lookup.
        list.getControlFilters().setFilter("useorg.id", Arrays.asList(org.getPkValue()));
        select(list, v2.getPkValue());
        Driver.operate(list, "showhistoryversion");
        // The lookup is not opened as a child: it hits the licence gate, whose message is checked,
        // and is then reopened behind the licence from the recorded shown form.
        assertTrue(list.getChildren().isEmpty());
        assertTrue(list.getMessages().contains("当前产品许可不包含此功能（mscon_modelcontract），请联系管理员购买许可。"));
        FormView lookup = Driver.showBehindLicence(list, list.getShownForms().get(0));
        ListShowParameter parameter = (ListShowParameter) lookup.getFormShowParameter();
        assertTrue(parameter.isLookUp());
        Set<Object> listed = new HashSet<>();
        // Runs the lookup's own filters against the store to get exactly the records it would
        // list.
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "id",
            parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            listed.add(row.getPkValue());
        }
        assertEquals(new HashSet<>(Arrays.asList(main.getPkValue(), v2.getPkValue())), listed);
        // Picking main in the lookup opens it as the second shown form.
        Driver.pick(lookup, main.getPkValue());
        BaseShowParameter opened = (BaseShowParameter) list.getShownForms().get(1);
        assertEquals(main.getPkValue(), opened.getPkId());
    }

    @Test
    public void copyHandsTheSourceIdToTheNewBill() {
        Object a = Driver.put(ENTITY, "number", "MB-1").getPkValue();
        ListView list = list();
        select(list, a);
        // copy opens a new bill form that carries the selected key in the sourceId custom
        // parameter.
        Driver.operate(list, "copy");
        BillShowParameter copy = (BillShowParameter) list.getShownForms().get(0);
        assertEquals(ENTITY, copy.getFormId());
        assertEquals(a, copy.getCustomParam("sourceId"));
    }

    @Test
    public void newAndAClickOnTheNumberOpenTheBillInTheEditorPage() {
        DynamicObject type = Driver.put("mscon_type", "number", "T1", "name", "采购");
        // Logs in user 0 in org 3; that org id reappears in the URL as orgId 3.
        Driver.login(0L, 3L);
        // Opens the tree list layout without the named list plug-in, so its licence gate does not
        // apply.
        ListView list = (ListView) Driver.showWithout(layout("mscon_modelcontract_treelist"),
            "kd.conc.cons.formplugin.basedata.ModelContractListPlugin");
        // The current tree node becomes the groupId handed to the new bill.
        list.getTreeModel().setCurrentNodeId(String.valueOf(type.getPkValue()));
        Driver.operate(list, "new");
        String url = list.getActions().get(0);
        // New opens the editor page by URL instead of as a form. The URL carries the form id, the
        // ADDNEW status and URL-encoded JSON with orgId 3 and the node id as groupId.
        assertTrue(url, url.startsWith("openUrl ") && url.contains("formId=" + ENTITY) && url.contains("status=ADDNEW")
            && url.contains("%22orgId%22%3A3") && url.contains("%22groupId%22%3A%22" + type.getPkValue()));
        assertTrue(list.getShownForms().isEmpty());

        Object a = Driver.put(ENTITY, "number", "MB-1").getPkValue();
        // A click on the number hyperlink likewise emits a second openUrl action carrying the
        // record key, and no form is shown.
        Driver.hyperlink(list, "number", a);
        assertTrue(list.getActions().get(1).contains("pkId=" + a));
        assertTrue(list.getShownForms().isEmpty());
    }
}
