/*
 * Exercises the template-variable panels of the model contract form through the in-memory Driver
 * host. setUp seeds base data: an org, a variable group, four variables of types A and B, and
 * three terms. Each test then opens a template with the helpers shared from
 * ModelContractVarPluginTest, loads text and marks into the office control with document, and
 * drives clicks, searches and operations on the form. Every assertion on the editor's text, marks
 * or selection comes after a Driver.runOffice call with OFFICE, which lets the editor carry out
 * what the form asked of it. The insert view, the selected-variables cards and the older tree
 * panel are each checked for both inserting and removing.
 */
package kd.conc.cons.formplugin;

import static kd.conc.cons.formplugin.ModelContractVarPluginTest.OFFICE;
import static kd.conc.cons.formplugin.ModelContractVarPluginTest.document;
import static kd.conc.cons.formplugin.ModelContractVarPluginTest.label;
import static kd.conc.cons.formplugin.ModelContractVarPluginTest.office;
import static kd.conc.cons.formplugin.ModelContractVarPluginTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.Driver;
import kd.bos.host.FormView;
import kd.conc.cons.formplugin.basedata.ModelContractOfficeTest;

/** The template variables: the selected-variables view, the insert view and the older tree panel (J6-J8). */
public class ModelContractVariablesTest {
    /**
     * Base data rebuilt by setUp before every test. amount, goods and quantity belong to group,
     * while signDate has no group.
     */
    DynamicObject org;
    DynamicObject group;
    DynamicObject amount;
    DynamicObject signDate;
    DynamicObject goods;
    DynamicObject quantity;
    DynamicObject term;

    @Before
    public void setUp() {
        // The stores are reset first so that the records put below are the only ones present. The
        // term counts and tree contents asserted later depend on that.
        Driver.reset();
        org = Driver.put("bos_org", "number", "O1", "name", "总部");
        group = Driver.put("mscon_vardatatype", "number", "G1", "name", "金额类");
        // Type A variables are the field variables shown in the default insert tree. Type B
        // variables are the table columns offered once the B type is chosen.
        amount = Driver.put("mscon_vardata", "number", "JE", "name", "合同金额", "vartype", "A", "group", group);
        signDate = Driver.put("mscon_vardata", "number", "RQ", "name", "签订日期", "vartype", "A");
        goods = Driver.put("mscon_vardata", "number", "HWMC", "name", "货物名称", "vartype", "B", "group", group);
        quantity = Driver.put("mscon_vardata", "number", "SL", "name", "数量", "vartype", "B", "group", group);
        // Only TK01 is both status C and created by org. TK02 has status A and TK03 belongs to a
        // second org, so every term pool checked later holds just this one term.
        term = Driver.put("mscon_term", "number", "TK01", "name", "保密条款", "termcontent", "双方应对合同内容保密。",
            "createorg", org, "status", "C", "enable", "1");
        Driver.put("mscon_term", "number", "TK02", "name", "草稿条款", "termcontent", "未审核。", "createorg", org,
            "status", "A", "enable", "1");
        Driver.put("mscon_term", "number", "TK03", "name", "分部条款", "termcontent", "分部。",
            "createorg", Driver.put("bos_org", "number", "O2", "name", "分部"), "status", "C", "enable", "1");
    }

    /**
     * Stores a fresh template under org. Tests that need term records on the template build it
     * with Driver.record instead and store it themselves.
     */
    DynamicObject template() {
        return Driver.put("mscon_modelcontract", "number", "MC1", "name", "采购合同范本", "createorg", org);
    }

    @Test
    public void selectedVariablesListLocateRemoveAndShareMustFlag() {
        DynamicObject main = template();
        // The derived template points at main through mainmodelcontractid and gets one term
        // record. The must-fill setting is stored against main, so the test expects the derived
        // template to read its flags from the main template.
        DynamicObject derived = Driver.record("mscon_modelcontract", "number", "MC1", "name", "采购合同范本 V2",
            "createorg", org, "mainmodelcontractid", main.getPkValue());
        String termMark = "term_abcdef_" + term.getPkValue();
        DynamicObject record = derived.getDynamicObjectCollection("termrecord").addNew();
        record.set("termnum", termMark);
        record.set("term", term);
        Driver.put(derived);
        DynamicObject table = Driver.record("mscon_markrecord", "markbook", "var_table_1", "marktype", "B");
        table.getDynamicObjectCollection("markdetail").addNew().set("fbasedataid", goods);
        table.getDynamicObjectCollection("markdetail").addNew().set("fbasedataid", quantity);
        Driver.put(table);
        // The setting_tag JSON flags only var_text_aaaaaa_JE as must-fill. var_text_bbbbbb_JE, a
        // second mark of the same variable, has no entry.
        Driver.put("mscon_modelcontract_var", "modelcontract", main.getPkValue(),
            "setting_tag", "{\"var_text\":[{\"markNumber\":\"var_text_aaaaaa_JE\",\"markIsMust\":\"true\"}]}");

        FormView view = open(derived.getPkValue());
        // document takes the full text followed by pairs of mark name and marked text. Both
        // var_text marks end in _JE, the number of amount, yet they are expected as two field
        // rows.
        document(view, "金额：壹万元；大写：10000。货物名称\t数量。保密：双方应对合同内容保密。",
            "var_text_aaaaaa_JE", "壹万元", "var_text_bbbbbb_JE", "10000", "var_table_1", "货物名称\t数量",
            termMark, "双方应对合同内容保密。");
        IDataModel model = view.getModel();
        assertEquals(2, model.getEntryRowCount("selectedtextcardentry"));
        assertEquals("合同金额", model.getValue("selectedtext", 0));
        assertEquals(true, model.getValue("textbookmarkismust", 0));
        assertEquals(false, model.getValue("textbookmarkismust", 1));
        // The table row joins the column names with a comma. selectedcolumn wraps the same names
        // in brackets and joins them with the enumeration comma.
        assertEquals("货物名称,数量", model.getValue("selectedtable", 0));
        assertEquals("(货物名称、数量)", model.getValue("selectedcolumn", 0));
        assertEquals(term.getPkValue(), ((DynamicObject) model.getValue("selectedterm", 0)).getPkValue());
        assertEquals("字段 (2)", label(view, "selectedtextlabel"));
        assertEquals("表格 (1)", label(view, "selectedtablelabel"));
        assertFalse(view.isVisible("nodatapanel"));
        // Filling the lists on open must not leave the model marked as changed.
        assertFalse(model.getDataChanged());

        // Clicking the text panel header once shows the field card entry, and a second click hides
        // it again.
        Driver.click(view, "textpanel");
        assertTrue(view.isVisible("selectedtextcardentry"));
        Driver.click(view, "textpanel");
        assertFalse(view.isVisible("selectedtextcardentry"));

        // Both rows mark the same variable, so the must flag is kept in step across them. Clearing
        // row 0 also clears row 1, and setting row 1 also sets row 0.
        Driver.setValue(view, "textbookmarkismust", false, 0);
        assertEquals(false, model.getValue("textbookmarkismust", 1));
        Driver.setValue(view, "textbookmarkismust", true, 1);
        assertEquals(true, model.getValue("textbookmarkismust", 0));

        ((CardEntry) view.getControl("selectedtablecardentry")).cellClick("selectedtable", 0);
        // Clicking a table card asks the editor to select the table's marked range. The selection
        // only shows once the editor has run.
        Driver.runOffice(view, OFFICE);
        assertEquals("货物名称\t数量", office(view).getSelectedText());

        // Deleting the only term card removes its termrecord row, its mark and the marked text
        // from the document. The term label count then drops to zero.
        Driver.deleteRows(view, "selectedtermcardentry", 0);
        Driver.runOffice(view, OFFICE);
        assertEquals(0, model.getEntryRowCount("termrecord"));
        assertFalse(office(view).getMarks().containsKey(termMark));
        assertFalse(office(view).getText().contains("双方应对合同内容保密。"));
        assertEquals("条款 (0)", label(view, "selectedtermlabel"));
    }

    @Test
    public void deletingTwoTermCardsRemovesTheirOwnTermRecords() {
        // Three term records point at the same term under different marks. Deleting cards 0 and 1
        // must remove exactly those two records, so matching has to go by mark and not by term.
        DynamicObject template = Driver.record("mscon_modelcontract", "number", "MC1", "name", "采购合同范本", "createorg", org);
        for (String mark : new String[] {"term_aaaaaa_", "term_bbbbbb_", "term_cccccc_"}) {
            DynamicObject record = template.getDynamicObjectCollection("termrecord").addNew();
            record.set("termnum", mark + term.getPkValue());
            record.set("term", term);
        }
        FormView view = open(Driver.put(template).getPkValue());
        // The document holds no marks, yet the three term cards exist to be deleted. The cards
        // here therefore come from the stored term records.
        document(view, "");
        Driver.deleteRows(view, "selectedtermcardentry", 0, 1);
        assertEquals(1, view.getModel().getEntryRowCount("termrecord"));
        assertEquals("term_cccccc_" + term.getPkValue(), view.getModel().getValue("termnum", 0));
    }

    @Test
    public void insertViewInsertsFieldFoundBySearch() {
        FormView view = open(template().getPkValue());
        document(view, "金额：");
        // showinsertview shows flexpanelap28 and fills texttabletree under a single root. Grouped
        // variables hang under their group's node and signDate is still found. The type B variable
        // goods is left out of this default tree.
        Driver.operate(view, "showinsertview");
        assertTrue(view.isVisible("flexpanelap28"));
        TreeView tree = view.getControl("texttabletree");
        TreeNode root = tree.getNodes().get(0);
        assertEquals("模板变量", root.getText());
        assertEquals(String.valueOf(amount.getPkValue()), root.getTreeNode(String.valueOf(group.getPkValue())).getChildren().get(0).getId());
        assertTrue(root.getTreeNode(String.valueOf(signDate.getPkValue())) != null);
        assertTrue(root.getTreeNode(String.valueOf(goods.getPkValue())) == null);

        ((Search) view.getControl("texttablesearch")).enter("金额");
        // The first search for 金额 focuses the group node, whose name contains the text. Repeating
        // the same search moves focus on to the next match, the amount variable.
        assertEquals(String.valueOf(group.getPkValue()), tree.getTreeState().getFocusNode().get("id"));
        ((Search) view.getControl("texttablesearch")).enter("金额");
        assertEquals(String.valueOf(amount.getPkValue()), tree.getTreeState().getFocusNode().get("id"));
        // select(3, 3) places an empty selection after the three characters of 金额：, so the
        // placeholder is appended there.
        office(view).select(3, 3);
        Driver.operate(view, "insertselected");
        Driver.runOffice(view, OFFICE);
        assertEquals("金额：${合同金额}", office(view).getText());
        // Only the var_text_ prefix and the _JE suffix of the new mark are fixed. The same mark
        // names the placeholder in the editor's marks.
        String mark = (String) view.getModel().getValue("textbookmarknumber", 0);
        assertTrue(mark.startsWith("var_text_") && mark.endsWith("_JE"));
        assertEquals("${合同金额}", office(view).getMarks().get(mark));
        assertEquals("字段 (1)", label(view, "selectedtextlabel"));

        ((Search) view.getControl("texttablesearch")).enter("不存在");
        // A search with no match reports 没有找到搜索项。 as a message.
        assertTrue(view.getMessages().contains("没有找到搜索项。"));
    }

    @Test
    public void insertViewInsertsTableAndTerm() {
        FormView view = open(template().getPkValue());
        document(view, "");
        Driver.operate(view, "showinsertview");
        Listbox types = view.getControl("variabletype");
        // variabletype lists the types A, B and C in that order. Choosing B turns texttabletree
        // into a multi-select tree for picking table columns.
        assertEquals(Arrays.asList("A", "B", "C"), types.getItems().stream().map(i -> i.getId()).collect(java.util.stream.Collectors.toList()));
        types.listboxClick("B");
        TreeView tree = view.getControl("texttabletree");
        assertTrue(tree.isMulti());
        tree.treeNodeCheck(String.valueOf(goods.getPkValue()), true);
        tree.treeNodeCheck(String.valueOf(quantity.getPkValue()), true);
        // Inserting checked columns does not write to the document yet. It opens the
        // mscon_vardatasetting child form and passes the checked variables as leafData maps, each
        // with the variable name in text.
        Driver.operate(view, "insertselected");
        FormView settings = view.getChildren().get(0);
        assertEquals("mscon_vardatasetting", settings.getFormShowParameter().getFormId());
        List<Map<String, String>> columns = settings.getFormShowParameter().getCustomParam("leafData");
        assertEquals("货物名称", columns.get(0).get("text"));
        // the settings dialog (its plug-in is not part of this project) hands back the columns
        settings.returnDataToParent(Arrays.asList(column(goods, "品名"), column(quantity, "数量")));
        // The returned columns are applied once the dialog closes. The table gets a header row of
        // display names and a row of ${name} placeholders, separated by tabs, plus a
        // mscon_markrecord keyed by the new table mark with one detail per column.
        Driver.close(settings);
        Driver.runOffice(view, OFFICE);
        assertEquals("品名\t数量\n${货物名称}\t${数量}", office(view).getText());
        assertEquals("(货物名称、数量)", view.getModel().getValue("selectedcolumn", 0));
        DynamicObject record = kd.bos.host.Store.all("mscon_markrecord").get(0);
        assertEquals(view.getModel().getValue("tablebookmarknumber", 0), record.getString("markbook"));
        assertEquals(2, record.getDynamicObjectCollection("markdetail").size());
        // The checked nodes are cleared after the insert, so they are not inserted a second time.
        assertTrue(tree.getTreeState().getCheckedNodeIds().isEmpty());

        // Choosing C swaps the variable tree panel for the term panel. That panel lists one card,
        // the only term that passes the filter.
        types.listboxClick("C");
        assertTrue(view.isVisible("termflexpanel"));
        assertFalse(view.isVisible("texttableflexplanel"));
        assertEquals(1, view.getModel().getEntryRowCount("termcardentry"));
        ((Search) view.getControl("termsearch")).enter("合同");
        // Searching 合同 hides row 0, whose term name 保密条款 does not contain that text, even though
        // the term's content does.
        assertFalse(((CardEntry) view.getControl("termcardentry")).isChildVisible(0, "termcardentryrowap"));
        ((CardEntry) view.getControl("termcardentry")).cellClick("msconterm", 0);
        // Clicking the msconterm cell turns showcontent on for that row.
        assertEquals(true, view.getModel().getValue("showcontent", 0));
        // select(0, 0) puts the cursor at the very start, so the term text begins the document.
        // The generated mark is written both to termnum of a new termrecord row and to
        // termbookmarknumber of the card.
        office(view).select(0, 0);
        Driver.operate(view, "insertselected");
        Driver.runOffice(view, OFFICE);
        assertTrue(office(view).getText().startsWith("双方应对合同内容保密。"));
        String mark = (String) view.getModel().getValue("termnum", 0);
        assertEquals(mark, view.getModel().getValue("termbookmarknumber", 0));
        assertTrue(mark.endsWith("_" + term.getPkValue()));
    }

    /**
     * Builds one column in the shape the settings dialog returns. id holds the variable key as a
     * string, name holds the stored variable name, and displayName holds the heading printed in
     * the table's first row.
     */
    static Map<String, String> column(DynamicObject var, String displayName) {
        Map<String, String> column = new HashMap<>();
        column.put("id", String.valueOf(var.getPkValue()));
        column.put("name", var.getString("name"));
        column.put("displayName", displayName);
        return column;
    }

    @Test
    public void olderTreesOfferThePoolsAndListTheMarksOfTheOpenedTemplate() {
        // The template's attached docx already holds a variable mark and a term mark. The
        // inserted-mark trees of the older panel must therefore be filled from the opened document
        // and not from any insert.
        DynamicObject template = Driver.record("mscon_modelcontract", "number", "MC1", "name", "采购合同范本", "createorg", org);
        String varMark = "var_text_aaaaaa_" + amount.getPkValue();
        String termMark = "term_bbbbbb_" + term.getPkValue();
        DynamicObject record = template.getDynamicObjectCollection("termrecord").addNew();
        record.set("termnum", termMark);
        record.set("term", term);
        Driver.put(template);
        // Attaches the docx built by ReviewTaskDynamicOfficePluginTest as the template's file.
        // Each argument carries a mark in brackets ahead of its text.
        ModelContractOfficeTest.attach(template.getPkValue(), "u1", "范本.docx",
            ReviewTaskDynamicOfficePluginTest.docx("[" + varMark + "]${合同金额}", "[" + termMark + "]双方应对合同内容保密。"));
        FormView view = open(template.getPkValue());
        // treeviewap is the variable pool, nested by group as in the insert tree. treeviewap2 is
        // the term pool and again holds only the one term that passes the filter.
        TreeNode vars = ((TreeView) view.getControl("treeviewap")).getNodes().get(0);
        assertNotNull(vars.getTreeNode(String.valueOf(group.getPkValue())).getTreeNode(String.valueOf(amount.getPkValue())));
        List<TreeNode> terms = ((TreeView) view.getControl("treeviewap2")).getNodes().get(0).getChildren();
        assertEquals(1, terms.size());
        assertEquals(String.valueOf(term.getPkValue()), terms.get(0).getId());

        // After the editor has answered, treeviewap1 and treeviewap3 list the marks found in the
        // document, labelled with the variable and term names.
        Driver.runOffice(view, OFFICE);
        assertEquals("合同金额", ((TreeView) view.getControl("treeviewap1")).find(varMark).getText());
        TreeView insertedTerms = view.getControl("treeviewap3");
        assertEquals("保密条款", insertedTerms.find(termMark).getText());
        // Clicking an inserted term node asks the editor to select that term's marked text.
        insertedTerms.treeNodeClick("0", termMark);
        Driver.runOffice(view, OFFICE);
        assertEquals("双方应对合同内容保密。", office(view).getSelectedText());
    }

    @Test
    public void olderTreePanelInsertsAndRemovesVariablesAndTerms() {
        FormView view = open(template().getPkValue());
        document(view, "");
        TreeView vars = view.getControl("treeviewap");
        // Checking amount and clicking var_insert inserts its placeholder into the empty document.
        // It also lists the new mark in treeviewap1 and clears the check.
        vars.treeNodeCheck(String.valueOf(amount.getPkValue()), true);
        Driver.clickItem(view, "toolbarap", "var_insert");
        Driver.runOffice(view, OFFICE);
        TreeView inserted = view.getControl("treeviewap1");
        String mark = inserted.getNodes().get(0).getId();
        assertEquals("var_text_", mark.substring(0, 9));
        assertEquals("${合同金额}", office(view).getMarks().get(mark));
        assertTrue(vars.getTreeState().getCheckedNodeIds().isEmpty());

        // Selecting the inserted node and clicking var_remove deletes both the node and the
        // placeholder. The document is left empty.
        inserted.treeNodeClick("0", mark);
        Driver.clickItem(view, "toolbarap", "var_remove");
        Driver.runOffice(view, OFFICE);
        assertTrue(inserted.getNodes().isEmpty());
        assertEquals("", office(view).getText());

        TreeView terms = view.getControl("treeviewap2");
        // Checking the id 999, which no term has, is ignored. Only the real term's key stays in
        // the checked list.
        terms.treeNodeCheck("999", true);
        terms.treeNodeCheck(String.valueOf(term.getPkValue()), true);
        assertEquals(Arrays.asList(String.valueOf(term.getPkValue())), terms.getTreeState().getCheckedNodeIds());
        Driver.clickItem(view, "toolbarap", "term_insert");
        Driver.runOffice(view, OFFICE);
        TreeView insertedTerms = view.getControl("treeviewap3");
        String termMark = insertedTerms.getNodes().get(0).getId();
        assertEquals("双方应对合同内容保密。", office(view).getMarks().get(termMark));
        // term_insert also records the new term mark in termnum of a termrecord row. term_remove
        // later deletes that row together with the text.
        assertEquals(termMark, view.getModel().getValue("termnum", 0));

        insertedTerms.treeNodeClick("0", termMark);
        Driver.runOffice(view, OFFICE);
        assertEquals("双方应对合同内容保密。", office(view).getSelectedText());
        Driver.clickItem(view, "toolbarap", "term_remove");
        Driver.runOffice(view, OFFICE);
        assertEquals(0, view.getModel().getEntryRowCount("termrecord"));
        assertEquals("", office(view).getText());
    }
}
