/*
 * Drives the red-term side of the model-contract editor through the Driver's FormView and an
 * in-memory WebOffice. contract() stores a template with red-term grid rows, open() shows it in
 * edit status, and document() loads text and bookmarks into the editor. After any click that talks
 * to the editor, Driver.runOffice must run before its effects can be asserted. The grid
 * redtermentity and the card entry redtermcardentity mirror each other, and the tests check that
 * edits, deletes and filters keep them paired. ModelContractAutoInsertTest reuses OFFICE, open(),
 * office() and document().
 */
package kd.conc.cons.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.WebOffice;
import kd.bos.host.Driver;
import kd.bos.host.FormView;

/** The red-line terms of the model-contract editor (J1-J5, J11). */
public class ModelContractVarPluginTest {
    /**
     * The plug-in class passed to Driver.showWithout when the editor is opened.
     */
    static final String GATED = "kd.conc.cons.formplugin.basedata.ModelContractPlugin";
    /**
     * Key of the WebOffice control, which is also the control that Driver.runOffice processes.
     */
    static final String OFFICE = "webofficeap";

    DynamicObject org;

    @Before
    public void setUp() {
        Driver.reset();
        org = Driver.put("bos_org", "number", "O1", "name", "总部");
    }

    /** A stored model contract with red-term rows {text, bookmark, restricted, red}. */
    static DynamicObject contract(DynamicObject org, Object[]... terms) {
        DynamicObject mc = Driver.record("mscon_modelcontract", "number", "MC1", "name", "采购合同范本", "createorg", org);
        // Each term array is read by position, so it must hold four values in that order.
        for (Object[] term : terms) {
            DynamicObject row = mc.getDynamicObjectCollection("redtermentity").addNew();
            row.set("redterm", term[0]);
            row.set("bookmark", term[1]);
            row.set("isrestrictedit", term[2]);
            row.set("isredterm", term[3]);
        }
        return Driver.put(mc);
    }

    /** Opens the template in its editor, behind the template plug-in's licence check. */
    static FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mscon_modelcontract");
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        return Driver.showWithout(parameter, GATED);
    }

    static WebOffice office(FormView view) {
        return view.getControl(OFFICE);
    }

    static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /** A document whose text holds the terms, each under its bookmark. */
    static void document(FormView view, String text, String... bookmarksAndTexts) {
        WebOffice office = office(view);
        office.setText(text);
        // Arguments come in bookmark-then-text pairs, so an odd count would read past the end;
        // each mark spans the first occurrence of its text, so that text must appear in the
        // document.
        for (int i = 0; i < bookmarksAndTexts.length; i += 2) {
            int start = text.indexOf(bookmarksAndTexts[i + 1]);
            office.putMark(bookmarksAndTexts[i], start, start + bookmarksAndTexts[i + 1].length());
        }
        // Running the editor requests here puts the document in place before the test clicks
        // anything.
        Driver.runOffice(view, OFFICE);
    }

    @Test
    public void selectedTextBecomesRedTerm() {
        FormView view = open(contract(org).getPkValue());
        document(view, "第一条 付款方式：货到付款。");
        // In 第一条 付款方式：货到付款。, indices 4 to 8 select 付款方式, since 第一条 and the space take indices 0 to
        // 3.
        office(view).select(4, 8);
        Driver.clickItem(view, "toolbarap", "term_extract");
        Driver.runOffice(view, OFFICE);

        IDataModel model = view.getModel();
        assertEquals(1, model.getEntryRowCount("redtermentity"));
        assertEquals("付款方式", model.getValue("redterm", 0));
        String bookmark = (String) model.getValue("bookmark", 0);
        // Extraction makes a bookmark with the const_ prefix over the selection, adds a grid row
        // and its card, and updates the count label.
        assertTrue(bookmark.startsWith("const_"));
        assertEquals("付款方式", office(view).getMarks().get(bookmark));
        assertEquals("付款方式", model.getValue("termsummarycard", 0));
        assertEquals("已提取文本(1)", label(view, "cardrowlabel"));

        // An empty selection at 3..3, sent through the second extract button, is refused with a
        // message and adds no row.
        office(view).select(3, 3);
        Driver.click(view, "term_extract1");
        Driver.runOffice(view, OFFICE);
        assertEquals(1, model.getEntryRowCount("redtermentity"));
        assertTrue(view.getMessages().contains("请先选中文本再提取"));
    }

    @Test
    public void cardsAndGridRowsStayPaired() {
        FormView view = open(contract(org, new Object[] {"付款方式", "const_aaaaaa", false, false},
            new Object[] {"违约责任", "const_bbbbbb", true, false}).getPkValue());
        IDataModel model = view.getModel();
        assertEquals(2, model.getEntryRowCount("redtermcardentity"));
        assertEquals("违约责任", model.getValue("termsummarycard", 1));
        assertEquals(true, model.getValue("isrestricteditcard", 1));
        // Filling the cards when the form opens does not count as a data change.
        assertFalse(model.getDataChanged());

        Driver.setValue(view, "isredtermcard", true, 1);
        Driver.setValue(view, "redtermtypecard", "B", 1);
        assertEquals(true, model.getValue("isredterm", 1));
        assertEquals("B", model.getValue("redtermtype", 1));
        Driver.setValue(view, "isredtermcard", false, 1);
        assertEquals(false, model.getValue("isredterm", 1));
        // Unticking the red-term card also clears the red-term type in the grid.
        assertNull(model.getValue("redtermtype", 1));
        Driver.setValue(view, "isrestricteditcard", true, 0);
        assertEquals(true, model.getValue("isrestrictedit", 0));

        model.setEntryCurrentRowIndex("redtermcardentity", 0);
        // Deleting the current card removes the matching grid row, so the remaining term moves to
        // index 0 in both.
        Driver.operate(view, "deletecardrow");
        assertEquals(1, model.getEntryRowCount("redtermentity"));
        assertEquals("违约责任", model.getValue("redterm", 0));
        assertEquals("违约责任", model.getValue("termsummarycard", 0));
        assertEquals("已提取文本(1)", label(view, "cardrowlabel"));
    }

    @Test
    public void termIsLocatedFromGridAndCard() {
        FormView view = open(contract(org, new Object[] {"付款方式", "const_aaaaaa", false, false},
            new Object[] {"违约责任", "const_bbbbbb", false, false}).getPkValue());
        document(view, "一、付款方式。二、违约责任。", "const_aaaaaa", "付款方式", "const_bbbbbb", "违约责任");

        ((CardEntry) view.getControl("redtermcardentity")).cellClick("termsummarycard", 1);
        // A card click and a grid row click each select the bookmarked text only after the editor
        // requests run.
        Driver.runOffice(view, OFFICE);
        assertEquals("违约责任", office(view).getSelectedText());

        ((EntryGrid) view.getControl("redtermentity")).entryRowClick(0);
        Driver.runOffice(view, OFFICE);
        assertEquals("付款方式", office(view).getSelectedText());
    }

    @Test
    public void filterDialogFiltersCardsAndReopensWithLastFilter() {
        FormView view = open(contract(org, new Object[] {"付款方式", "const_aaaaaa", true, false},
            new Object[] {"违约责任", "const_bbbbbb", false, true}, new Object[] {"争议解决", "const_cccccc", false, false})
            .getPkValue());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mscon_redtermfilter");
        view.showForm(parameter);
        FormView dialog = view.getChildren().get(0);
        // On its first opening, the filter dialog shows allowmodifygroup 1.
        assertEquals("1", dialog.getModel().getValue("allowmodifygroup"));

        Driver.setValue(dialog, "allowmodifygroup", "3");
        Driver.setValue(dialog, "redtermgroup", "C");
        Driver.operate(dialog, "confirm");
        assertTrue(dialog.isClosed());
        CardEntry cards = view.getControl("redtermcardentity");
        // With allowmodifygroup 3 and redtermgroup C, only the third term, neither restricted nor
        // red, keeps its card visible, and the label counts visible cards only.
        assertFalse(cards.isChildVisible(0, "cardentryrowap"));
        assertFalse(cards.isChildVisible(1, "cardentryrowap"));
        assertTrue(cards.isChildVisible(2, "cardentryrowap"));
        assertEquals("已提取文本(1)", label(view, "cardrowlabel"));
        // The filter is also pushed to the client as a sendDynamicFormAction.
        assertTrue(view.getActions().stream().anyMatch(a -> a.startsWith("push ") && a.contains("sendDynamicFormAction")));

        view.showForm(parameter);
        FormView again = view.getChildren().get(1);
        // The reopened dialog starts from the last confirmed filter, so that filter is kept on the
        // editor side between openings.
        assertEquals("3", again.getModel().getValue("allowmodifygroup"));
        assertEquals("C", again.getModel().getValue("redtermgroup"));
    }

    @Test
    public void tipBannersClose() {
        FormView view = open(contract(org).getPkValue());
        Driver.operate(view, "closetip");
        Driver.operate(view, "closemanagetip");
        // Together, closetip and closemanagetip hide both tip panels.
        assertFalse(view.isVisible("flexpanelap9"));
        assertFalse(view.isVisible("flexpanelap181"));
    }

    @Test
    public void changedFlagsClearAfterOperationsOfSubmittedTemplateAndOnClose() {
        DynamicObject mc = contract(org, new Object[] {"付款方式", "const_aaaaaa", false, false});
        FormView draft = open(mc.getPkValue());
        Driver.setValue(draft, "isrestrictedit", true, 0);
        Driver.operate(draft, "closetip");
        // On an unsubmitted template an operation leaves the changed flag set; only closing the
        // form clears it.
        assertTrue(draft.getModel().getDataChanged());
        Driver.close(draft);
        assertTrue(draft.isClosed());
        assertFalse(draft.getModel().getDataChanged());

        mc.set("status", "B");
        Driver.put(mc);
        FormView submitted = open(mc.getPkValue());
        Driver.setValue(submitted, "isredtermcard", true, 0);
        assertTrue(submitted.getModel().getDataChanged());
        Driver.operate(submitted, "closetip");
        // Once the template's status is B, an operation such as closetip clears the changed flag.
        assertFalse(submitted.getModel().getDataChanged());
    }
}
