/*
 * Drives the contract change bill form and its list through Driver. bill() stores a bill that is
 * drafting, in form "A", with fixed number and name, and can take extra field pairs. Tests open
 * it, check which toolbar items and fields are visible, and run operations, uploads and date
 * edits. Results are read from the view, its messages, confirms and shown forms, or from the
 * store. Dates come from day(), relative to now, so the date rules are checked against the current
 * day.
 */
package kd.conc.cons.formplugin.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Driver;
import kd.bos.host.FormView;
import kd.conc.conbs.common.enums.ContractStatus;

public class XContractFormsTest {
    private static final String XBILL = "mscon_xcontract";
    private DynamicObject user;

    @Before
    public void setUp() {
        Driver.reset();
        user = Driver.put("bos_user", "number", "U0", "name", "王五");
        Driver.login((Long) user.getPkValue(), 0L);
    }

    /**
     * Status ids are stored as Long values, the same form the forms compare against.
     */
    private static Long status(ContractStatus status) {
        return Long.valueOf(status.getId());
    }

    /**
     * Stores the default bill after applying the name/value pairs in order. A later pair for the
     * same field wins, and an odd count makes nameValues[i + 1] read past the end of the array.
     */
    private DynamicObject bill(Object... nameValues) {
        DynamicObject bill = Driver.record(XBILL, "changebillno", "BG-001", "changebillname", "采购合同变更", "contform", "A",
            "contstatus", status(ContractStatus.DRAFTING));
        for (int i = 0; i < nameValues.length; i += 2) {
            bill.set((String) nameValues[i], nameValues[i + 1]);
        }
        return Driver.put(bill);
    }

    private static Date day(int offset) {
        // Shifts today by offset days and keeps the current time of day.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return cal.getTime();
    }

    @Test
    public void toolbarFollowsContractStatusFormAndType() {
        FormView drafting = Driver.edit(XBILL, bill().getPkValue());
        assertTrue(drafting.isVisible("bar_xreview"));
        assertTrue(drafting.isVisible("bar_upchangefile"));
        assertFalse(drafting.isVisible("bar_xsignstart"));

        // An approved bill with signmodel "C" shows the sign-finish button and neither sign-start
        // nor review.
        FormView offline = Driver.edit(XBILL, bill("contstatus", status(ContractStatus.APPROVED), "signmodel", "C").getPkValue());
        assertTrue(offline.isVisible("bar_xsignfinish"));
        assertFalse(offline.isVisible("bar_xsignstart"));
        assertFalse(offline.isVisible("bar_xreview"));

        DynamicObject filing = Driver.put("mscon_type", "number", "T1", "enablefiling", true);
        // A type with enablefiling, at FILING status, shows filing-finish instead of filing-start.
        FormView filed = Driver.edit(XBILL, bill("contstatus", status(ContractStatus.FILING), "conttype", filing).getPkValue());
        assertTrue(filed.isVisible("bar_xfilingfinish"));
        assertFalse(filed.isVisible("bar_xfilingstart"));
    }

    @Test
    public void contractFormCHidesTemplateFieldsOthersGetABlankWordDocument() {
        // Form "C" hides the template fields and forces ispreview to false although the stored
        // bill had it true. It also sets no new-file type for the office control.
        FormView free = Driver.edit(XBILL, bill("contform", "C", "ispreview", true).getPkValue());
        assertFalse(free.isVisible("modelcontract"));
        assertFalse(free.isVisible("srcispreview"));
        assertEquals(Boolean.FALSE, free.getModel().getValue("ispreview"));
        assertNull(((WebOffice) free.getControl("webofficeap")).getNewFileType());

        FormView templated = Driver.edit(XBILL, bill().getPkValue());
        assertTrue(templated.isVisible("modelcontract"));
        // The default form "A" gets a blank Word document type.
        assertEquals(WebOfficeFileType.word, ((WebOffice) templated.getControl("webofficeap")).getNewFileType());
    }

    @Test
    public void changeFileNameFollowsTheNameOrTheNumber() {
        FormView view = Driver.edit(XBILL, bill("changebillname", "A.B-C").getPkValue());
        // Dots and hyphens are dropped from the name, so "A.B-C" gives "ABC.docx".
        assertEquals("ABC.docx", view.getPageCache().get("fileName"));
        Driver.setValue(view, "changebillname", "");
        // An empty name falls back to the change bill number.
        assertEquals("BG-001.docx", view.getPageCache().get("fileName"));
        Driver.setValue(view, "changebillname", "租赁合同变更");
        assertEquals("租赁合同变更.docx", view.getPageCache().get("fileName"));
        // The caption follows the new name too.
        assertEquals("租赁合同变更", view.getFormShowParameter().getCaption());
    }

    @Test
    public void startReviewPassesNumberAndNameAndAutoValidationIsQuiet() {
        // Links the source contract to a perform ledger through the type's bill type, so the
        // review check finds a ledger record.
        DynamicObject type = Driver.put("mscon_type", "performtype", Driver.put("bos_billtype", "billformid", "mscon_performledger"));
        DynamicObject contract = Driver.put("mscon_contract", "billno", "HT-001", "changestatus", "B");
        Driver.put("mscon_performledger", "srcbillentity", "mscon_contract", "srcbillid", contract.getPkValue(), "changestatus", "A");
        FormView view = Driver.edit(XBILL, bill("sourcebillentity", "mscon_contract", "sourcebillid", contract.getPkValue(),
            "srcconttype", type).getPkValue());
        OperateOption option = OperateOption.create();
        view.invokeOperation("newreview", option);
        // newreview passes the change bill number and name as option variables contractno and
        // contractname.
        assertEquals("BG-001", option.getVariableValue("contractno"));
        assertEquals("采购合同变更", option.getVariableValue("contractname"));

        OperateOption auto = OperateOption.create();
        auto.setVariableValue("isautovalid", "true");
        // With isautovalid "true", bizvalid runs without showing a message. The same operation
        // called plainly does show one.
        assertFalse(view.invokeOperation("bizvalid", auto).isShowMessage());
        assertTrue(view.invokeOperation("bizvalid").isShowMessage());
    }

    @Test
    public void changeHistoryOpensAfterConfirmOrSaysThereIsNone() {
        DynamicObject bill = bill();
        FormView view = Driver.edit(XBILL, bill.getPkValue());
        Driver.clickItem(view, "tbmain", "bar_bizchangeresume");
        // With no stored change history, the button only shows a message.
        assertEquals("没有实际录入变更数据，暂未记录变更履历信息。", view.getMessages().get(0));

        Driver.put("msbd_changeresume", "xbillid", bill.getPkValue(), "currentchangenumber", 1, "srcbillid", 77L, "srcbillno", "HT-001");
        Driver.clickItem(view, "tbmain", "bar_bizchangeresume");
        // A bill that is not yet audited asks for confirmation first. Answering Yes opens the
        // history form with the source bill id.
        assertEquals("请确认是否已保存。", view.getConfirms().get(0).message);
        Driver.answer(view, "bizchangeresume", MessageBoxResult.Yes);
        assertEquals("msbd_changeresumeform", view.getShownForms().get(0).getFormId());
        assertEquals(77L, (long) view.getShownForms().get(0).getCustomParam("srcbillid"));

        // Stores the bill again to open a fresh view, then sets billstatus "C" only in that view's
        // entity, not in the store.
        FormView audited = Driver.edit(XBILL, Driver.put(Driver.load(XBILL, bill.getPkValue())).getPkValue());
        audited.getModel().getDataEntity().set("billstatus", "C");
        Driver.clickItem(audited, "tbmain", "bar_bizchangeresume");
        // An audited bill opens the history straight away, with no confirmation, and passes the
        // bill's own id.
        assertTrue(audited.getConfirms().isEmpty());
        assertEquals(bill.getPkValue(), audited.getShownForms().get(0).getCustomParam("xbillid"));
    }

    /**
     * Builds the map an upload panel receives for one file: uid, name and a temp-cache URL holding
     * real bytes.
     */
    private static Map<String, Object> uploaded(String name) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
            .saveAsFullUrl(name, new ByteArrayInputStream("变更正文".getBytes()), 60);
        Map<String, Object> file = new HashMap<>();
        file.put("uid", "u1");
        file.put("name", name);
        file.put("url", url);
        return file;
    }

    @Test
    public void uploadedChangeFileBecomesTheMainAttachment() {
        DynamicObject old = Driver.put("bd_attachment", "name", "旧.docx");
        // Starts from a bill with modiflevel "3" and an existing main attachment, so the upload
        // can be seen to replace both.
        DynamicObject bill = Driver.load(XBILL, bill("modiflevel", "3").getPkValue());
        DynamicObject row = bill.getDynamicObjectCollection("attentry").addNew();
        row.set("ismain", true);
        row.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", old);
        Driver.put(bill);
        FormView view = Driver.edit(XBILL, bill.getPkValue());

        Driver.clickItem(view, "tbmain", "bar_upchangefile");
        // The upload is confirmed first and then opens a dialog as the first child view.
        Driver.answer(view, "uploadChangeFile", MessageBoxResult.Yes);
        FormView dialog = view.getChildren().get(0);
        Driver.upload(dialog, "attachmentpanelap", uploaded("新变更.docx"));
        Driver.click(dialog, "btnok");

        assertTrue(dialog.isClosed());
        DynamicObject stored = Driver.load(XBILL, bill.getPkValue());
        // After the upload modiflevel is cleared and a single main row remains. It has the new
        // name and the current user as uploader.
        assertNull(stored.getString("modiflevel"));
        assertEquals(1, stored.getDynamicObjectCollection("attentry").size());
        DynamicObject main = stored.getDynamicObjectCollection("attentry").get(0);
        assertTrue(main.getBoolean("ismain"));
        assertEquals("新变更.docx", main.getString("attachname"));
        assertEquals(user.getPkValue(), main.get("uploader_id"));
        // The replaced attachment record is deleted from the store.
        assertNull(Driver.load("bd_attachment", old.getPkValue()));
    }

    @Test
    public void upFileDialogFollowsTheUploadAndReturnsFilesAndFlag() {
        FormView dialog = Driver.show("mscon_upchangefile");
        // inteldraw stays disabled until a file is uploaded. Pressing OK with no file is refused.
        assertFalse(dialog.isEnabled("inteldraw"));
        Driver.click(dialog, "btnok");
        assertEquals("请上传文件。", dialog.getMessages().get(0));

        Driver.upload(dialog, "attachmentpanelap", uploaded("a.docx"));
        assertTrue(dialog.isEnabled("inteldraw"));
        Driver.setValue(dialog, "inteldraw", true);
        Driver.removeUploads(dialog, "attachmentpanelap");
        assertFalse(dialog.isEnabled("inteldraw"));
        // Removing all uploads disables inteldraw again and resets it to false.
        assertEquals(Boolean.FALSE, dialog.getModel().getValue("inteldraw"));

        Driver.upload(dialog, "attachmentpanelap", uploaded("b.docx"));
        Driver.setValue(dialog, "inteldraw", true);
        Driver.click(dialog, "btnok");
        // OK returns a JSON string under "data" carrying the inteldraw flag as extractFiled and
        // the uploaded files.
        Map<?, ?> data = JSON.parseObject((String) ((Map<?, ?>) dialog.getReturnData()).get("data"));
        assertEquals(Boolean.TRUE, data.get("extractFiled"));
        assertEquals("b.docx", ((Map<?, ?>) ((List<?>) data.get("attachmentList")).get(0)).get("name"));
        assertTrue(dialog.isClosed());
    }

    @Test
    public void dateChecksPutBackADateThatBreaksTheRules() {
        // The business date is today and the begin date tomorrow. An end date of yesterday breaks
        // both rules, so one message lists both, and the end is put back to its previous empty
        // value.
        FormView view = Driver.edit(XBILL, bill("changebizdate", day(0), "changebiztimebegin", day(1)).getPkValue());
        Driver.setValue(view, "changebiztimeend", day(-1));
        assertTrue(view.getMessages().get(0).contains("“变更单日期”小于等于“变更单截止日期”"));
        assertTrue(view.getMessages().get(0).contains("“变更单起始日期”小于等于“变更单截止日期”"));
        assertNull(view.getModel().getValue("changebiztimeend"));
        Date end = day(5);
        // A date after both the others passes and stays.
        Driver.setValue(view, "changebiztimeend", end);
        assertEquals(end, view.getModel().getValue("changebiztimeend"));
    }

    @Test
    public void aDateAlreadyOutOfOrderIsPutBackOnce() {
        Date stored = day(-1);
        // The stored end is already before the business date. Setting an earlier one gives exactly
        // one message, so putting back the stored value does not trigger the check a second time.
        FormView view = Driver.edit(XBILL, bill("changebizdate", day(0), "changebiztimeend", stored).getPkValue());
        Driver.setValue(view, "changebiztimeend", day(-2));
        assertEquals(1, view.getMessages().size());
        assertEquals(stored, view.getModel().getValue("changebiztimeend"));
    }

    @Test
    public void renewalDatesAreCheckedEachForItsOwnRule() {
        // HT-001 ends on 2023-12-31. HT-002 renews BG-001 and begins on 2025-01-01, which limits
        // how late this bill's end may be.
        Driver.put("mscon_contract", "billno", "HT-001", "biztimebegin", java.sql.Date.valueOf("2023-01-01"),
            "biztimeend", java.sql.Date.valueOf("2023-12-31"));
        Driver.put("mscon_contract", "billno", "HT-002", "isrenew", true, "relatedcont", Driver.put("bd_contract", "number", "BG-001"),
            "biztimebegin", java.sql.Date.valueOf("2025-01-01"), "biztimeend", java.sql.Date.valueOf("2025-12-31"));
        // The bill BG-001 renews HT-001, so its begin date must be after HT-001's end.
        FormView view = Driver.edit(XBILL, bill("billno", "BG-001", "isrenew", true,
            "relatedcont", Driver.put("bd_contract", "number", "HT-001"),
            "biztimebegin", java.sql.Date.valueOf("2024-01-01"), "biztimeend", java.sql.Date.valueOf("2025-06-30")).getPkValue());
        // 2023-12-31 is not after HT-001's end, so one message is shown and the begin date goes
        // back to 2024-01-01.
        Driver.setValue(view, "biztimebegin", java.sql.Date.valueOf("2023-12-31"));
        assertEquals(1, view.getMessages().size());
        assertTrue(view.getMessages().get(0).contains("起始日期大于“2023-12-31”"));
        assertEquals(java.sql.Date.valueOf("2024-01-01"), view.getModel().getValue("biztimebegin"));

        Driver.setValue(view, "biztimebegin", java.sql.Date.valueOf("2024-02-01"));
        assertEquals(java.sql.Date.valueOf("2024-02-01"), view.getModel().getValue("biztimebegin"));
        // 2025-07-31 is not before HT-002's begin of 2025-01-01, so the end date goes back to
        // 2025-06-30.
        Driver.setValue(view, "biztimeend", java.sql.Date.valueOf("2025-07-31"));
        assertTrue(view.getMessages().get(1).contains("截止日期小于“2025-01-01”"));
        assertEquals(java.sql.Date.valueOf("2025-06-30"), view.getModel().getValue("biztimeend"));
    }

    @Test
    public void closingAValidBillRefreshesTheParentList() {
        // Opens a bill with validstatus "B" from the list, then closes it.
        DynamicObject bill = bill("validstatus", "B");
        FormView list = Driver.list(XBILL);
        Driver.hyperlink(list, "billno", bill.getPkValue());
        FormView opened = list.getChildren().get(0);
        opened.close();
        // Closing refreshes the list and sends a form action addressed to the list's page id.
        assertTrue(list.getActions().contains("operation refresh"));
        assertTrue(opened.getActions().contains("sendFormAction " + list.getPageId()));
    }

    @Test
    public void listQuickFilterOffersEveryStatusButTheHiddenOne() {
        FormView list = Driver.list(XBILL);
        CommonBaseDataFilterColumn column = (CommonBaseDataFilterColumn) list.getFilterColumns().get(0);
        List<String> values = column.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
        // The first quick-filter column lists contract statuses except this one id, and DRAFTING
        // is among them.
        assertFalse(values.contains("1746464604441137152"));
        assertTrue(values.contains(ContractStatus.DRAFTING.getId()));
        // Opening the list and reading its filter runs no operations.
        assertEquals(Driver.operationsRun().size(), 0);
    }
}
