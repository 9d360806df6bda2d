/*
 * Tests the model contract edit form. It first checks that the licence gate refuses the form and
 * that preOpenForm picks the open style from the displaymode parameter. Then, opening behind the
 * licence, it covers the default type row, the version lookup, the variable settings written on
 * save and submit, attachment row filling and type row locking. Each test starts from an empty
 * store with user 7 logged in to org O1, whose record is kept in org.
 */
package kd.conc.cons.formplugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.host.Driver;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The model contract's edit form (ModelContractPlugin): the gate, then its jobs on a layout without the gate. */
public class ModelContractPluginTest {
    private static final String ENTITY = "mscon_modelcontract";
    /**
     * Org created in setUp; its key is the login org and the use and create org of seeded
     * templates.
     */
    private DynamicObject org;

    @Before
    public void setUp() {
        Driver.reset();
        Driver.put("bos_user", "id", 7L, "number", "u7", "name", "张三");
        org = Driver.put("bos_org", "number", "O1", "name", "总部");
        Driver.login(7L, (Long) org.getPkValue());
    }

    /** The template's form, behind its licence check. */
    private FormView open(Object pk) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(ENTITY);
        parameter.setPkId(pk);
        // No key means a new template in ADDNEW; otherwise the stored template opens in EDIT.
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return Driver.showBehindLicence(parameter);
    }

    @Test
    public void theFormRefusesToOpenWithoutALicenceAndOpensModalPerDisplayMode() {
        DynamicObject model = Driver.put(ENTITY, "number", "MB-1", "status", "A");
        // Driver.edit opens without the licence bypass, so the form is cancelled with a licence
        // message.
        FormView refused = Driver.edit(ENTITY, model.getPkValue());
        assertTrue(refused.isCancelled());
        assertTrue(refused.getMessages().get(0).contains("许可"));

        FormShowParameter parameter = new BillShowParameter();
        parameter.setFormId(ENTITY);
        // preOpenForm is called on a fresh plug-in. With no displaymode parameter stored the form
        // opens modal; with displaymode B it opens in a new main tab.
        new ModelContractPlugin().preOpenForm(new PreOpenFormEventArgs(this, parameter));
        assertEquals(ShowType.Modal, parameter.getOpenStyle().getShowType());
        Driver.put("mscon_paramsettings", "number", "displaymode", "value", "B");
        parameter = new BillShowParameter();
        new ModelContractPlugin().preOpenForm(new PreOpenFormEventArgs(this, parameter));
        assertEquals(ShowType.MainNewTabPage, parameter.getOpenStyle().getShowType());
    }

    @Test
    public void aNewTemplatesFirstTypeRowIsTheDefault() {
        DynamicObject type = Driver.put("mscon_type", "number", "T1", "name", "采购");
        FormView view = open(null);
        // A new template starts with one type row already marked default, choosing a type keeps
        // that mark, and a row added later is not default.
        assertEquals(1, view.getModel().getEntryRowCount("applytypeentry"));
        assertTrue((Boolean) view.getModel().getValue("isdefaulttype", 0));
        Driver.setValue(view, "entrycontype", type.getPkValue(), 0);
        assertTrue((Boolean) view.getModel().getValue("isdefaulttype", 0));
        view.getModel().createNewEntryRow("applytypeentry");
        assertFalse((Boolean) view.getModel().getValue("isdefaulttype", 1));
    }

    @Test
    public void tdaAndTdaHistoryAreRefusedWithoutTheAiLicence() {
        FormView view = open(Driver.put(ENTITY, "number", "MB-1", "status", "A").getPkValue());
        // Both AI operations fail and each leaves a message naming ICAG, hence at least two
        // messages.
        for (String op : new String[] {"tda", "tdahistory"}) {
            assertFalse(view.invokeOperation(op).isSuccess());
        }
        assertTrue(view.getMessages().size() >= 2);
        assertTrue(view.getMessages().stream().allMatch(m -> m.contains("ICAG")));
    }

    @Test
    public void bizchangeKeepsTheUseOrg() {
        FormView view = open(Driver.put(ENTITY, "number", "MB-1", "status", "C", "useorg", org.getPkValue(), "createorg", org.getPkValue()).getPkValue());
        // bizchange puts the create org key, as a string, in the page cache under createOrg.
        view.invokeOperation("bizchange");
        assertEquals(String.valueOf(org.getPkValue()), view.getPageCache().get("createOrg"));
    }

    @Test
    public void showHistoryVersionsListsTheMainTemplateAndItsVersionsAndOpensTheChosenOne() {
        // Same shape as in the list test: version 3 lacks a use org and MB-2 is a different
        // template, so only main and v2 match.
        DynamicObject main = Driver.put(ENTITY, "number", "MB-1", "version", "1", "useorg", org.getPkValue(), "createorg", org.getPkValue());
        DynamicObject v2 = Driver.put(ENTITY, "number", "MB-1", "version", "2", "mainmodelcontractid", main.getPkValue(),
            "useorg", org.getPkValue(), "createorg", org.getPkValue());
        Driver.put(ENTITY, "number", "MB-1", "version", "3", "mainmodelcontractid", main.getPkValue());
        Driver.put(ENTITY, "number", "MB-2", "useorg", org.getPkValue(), "createorg", org.getPkValue());
        FormView view = open(v2.getPkValue());
        view.invokeOperation("showhistoryversion");
        assertTrue(view.getChildren().isEmpty());
        assertTrue(view.getMessages().contains("当前产品许可不包含此功能（mscon_modelcontract），请联系管理员购买许可。"));
        // The lookup is first refused by the gate and then reopened behind the licence; it uses
        // the bos_listf7 form.
        FormView lookup = Driver.showBehindLicence(view, view.getShownForms().get(0));
        ListShowParameter parameter = (ListShowParameter) lookup.getFormShowParameter();
        assertEquals("bos_listf7", parameter.getFormId());
        Set<Object> listed = new HashSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "id",
            parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            listed.add(row.getPkValue());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(main.getPkValue(), v2.getPkValue())), listed);
        Driver.pick(lookup, main.getPkValue());
        // Picking main opens it as a bill form, the second shown form.
        BillShowParameter opened = (BillShowParameter) view.getShownForms().get(1);
        assertEquals(main.getPkValue(), opened.getPkId());
    }

    @Test
    public void saveAndSubmitKeepTheTextVariableMustSettings() {
        FormView view = open(Driver.put(ENTITY, "number", "MB-1", "status", "A").getPkValue());
        // Adds a text variable row marked must before save; before submit the mark is changed to
        // false.
        DynamicObject row = view.getModel().getEntryEntity("selectedtextcardentry").addNew();
        row.set("textbookmarknumber", "var_text_party");
        row.set("textbookmarkismust", true);
        view.invokeOperation("save");
        view.getModel().getEntryEntity("selectedtextcardentry").get(0).set("textbookmarkismust", false);
        view.invokeOperation("submit");
        // After save and submit there is exactly one settings record for the template, in
        // billstatus C, and its JSON holds the latest markIsMust value, false.
        DynamicObject[] settings = BusinessDataServiceHelper.load("mscon_modelcontract_var", "setting_tag",
            new QFilter("modelcontract", "=", view.getModel().getDataEntity().getPkValue()).toArray());
        assertEquals(1, settings.length);
        assertEquals("C", settings[0].getString("billstatus"));
        assertEquals("false", JSON.parseObject(settings[0].getString("setting_tag")).getJSONArray("var_text")
            .getJSONObject(0).getString("markIsMust"));
    }

    @Test
    public void aRefusedSaveOfANewTemplateWritesNoVariableSettings() {
        DynamicObject type = Driver.put("mscon_type", "number", "T1", "name", "采购");
        FormView view = open(null);
        view.getModel().setValue("number", "MB-2");
        view.getModel().createNewEntryRow("applytypeentry");
        Driver.setValue(view, "entrycontype", type.getPkValue(), 0);
        // Both type rows get the same type and the save is refused; no variable settings record is
        // written at all.
        Driver.setValue(view, "entrycontype", type.getPkValue(), 1);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(0, BusinessDataServiceHelper.load("mscon_modelcontract_var", "modelcontract", new QFilter[0]).length);
    }

    @Test
    public void attachmentRowsGetNamesTimeAndUploader() {
        DynamicObject file = Driver.put("bd_attachment", "name", "附件一.pdf");
        FormView view = open(null);
        view.getModel().createNewEntryRow("entryentity");
        // Setting the attachment field fills the name, the upload time and the logged-in user 7 as
        // uploader.
        Driver.setValue(view, "attachment", new Object[] {file.getPkValue()}, 0);
        assertEquals("附件一.pdf", view.getModel().getValue("attachname", 0));
        assertNotNull(view.getModel().getValue("uploadtime", 0));
        assertEquals(7L, ((DynamicObject) view.getModel().getValue("uploader", 0)).getPkValue());
    }

    @Test
    public void oneDefaultTypeAndNonLeafTypesAreLockedWithIncludeSubtypes() {
        DynamicObject leaf = Driver.put("mscon_type", "number", "T1", "name", "采购");
        // isleaf false makes T0 a non-leaf type.
        DynamicObject group = Driver.put("mscon_type", "number", "T0", "name", "全部类型", "isleaf", false);
        FormView view = open(null);
        view.getModel().batchCreateNewEntryRow("applytypeentry", 3);
        Driver.setValue(view, "entrycontype", leaf.getPkValue(), 0);
        Driver.setValue(view, "entrycontype", group.getPkValue(), 1);
        // A non-leaf type switches on include-subtypes and locks that row's default checkbox.
        assertTrue((Boolean) view.getModel().getValue("isincludesubtype", 1));
        assertFalse(view.isEnabled("isdefaulttype", 1));
        // Only one row may be default: marking row 0 after row 2 clears row 2.
        Driver.setValue(view, "isdefaulttype", true, 2);
        Driver.setValue(view, "isdefaulttype", true, 0);
        assertFalse((Boolean) view.getModel().getValue("isdefaulttype", 2));
        assertTrue((Boolean) view.getModel().getValue("isdefaulttype", 0));
    }
}
