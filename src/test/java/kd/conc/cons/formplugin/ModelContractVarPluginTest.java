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
    static final String GATED = "kd.conc.cons.formplugin.basedata.ModelContractPlugin";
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
        for (int i = 0; i < bookmarksAndTexts.length; i += 2) {
            int start = text.indexOf(bookmarksAndTexts[i + 1]);
            office.addMarkInRange(bookmarksAndTexts[i], start, start + bookmarksAndTexts[i + 1].length());
        }
        Driver.runOffice(view, OFFICE);
    }

    @Test
    public void selectedTextBecomesRedTerm() {
        FormView view = open(contract(org).getPkValue());
        document(view, "第一条 付款方式：货到付款。");
        office(view).select(4, 8);
        Driver.clickItem(view, "toolbarap", "term_extract");
        Driver.runOffice(view, OFFICE);

        IDataModel model = view.getModel();
        assertEquals(1, model.getEntryRowCount("redtermentity"));
        assertEquals("付款方式", model.getValue("redterm", 0));
        String bookmark = (String) model.getValue("bookmark", 0);
        assertTrue(bookmark.startsWith("const_"));
        assertEquals("付款方式", office(view).getMarks().get(bookmark));
        assertEquals("付款方式", model.getValue("termsummarycard", 0));
        assertEquals("已提取文本(1)", label(view, "cardrowlabel"));

        office(view).select(3, 3);
        Driver.click(view, "term_extract1");
        Driver.runOffice(view, OFFICE);
        assertEquals(1, model.getEntryRowCount("redtermentity"));
        assertTrue(view.getMessages().contains("请先选中文本再提取"));
    }
}
