/*
 * A form plugin for a model contract bill that edits a WebOffice document. It inserts
 * text-variable, table and term bookmarks into the document and keeps tree views and card entries
 * in step with those bookmarks. It also copies selected text into a red-term grid with a mirrored
 * card entry, and runs an automatic insertion of text variables from the saved docx attachment.
 * Many flows are split in two: a method asks the WebOffice control for all bookmarks under an
 * event id, and onGetAllBookmarks dispatches on that id later. The page cache is shared state:
 * built trees, the chosen variable type, search cursors and a flag saying the selected-variable
 * cards are already built.
 */
package kd.conc.cons.formplugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Listbox;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.AIServiceHelper;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.WordSTDHelper;
import kd.conc.conbs.business.service.weboffice.WebOfficeServiceFactory;
import kd.conc.conbs.common.enums.VariableTypeEnum;
import kd.conc.conbs.common.pojo.Pair;
import kd.conc.conbs.common.pojo.doc.XDocument;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;
import kd.conc.cons.common.pojo.RedTermFilter;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;

/**
 * Registers itself as the listener for each interactive control in registerListener. Every handler
 * below therefore receives events from several controls and branches on the control key, item key,
 * operation key or bookmark event id.
 */
public class ModelContractVarPlugin extends AbstractFormPlugin implements HyperLinkClickListener, WebOfficeDataListener, TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener, RowClickEventListener, CellClickListener, ListboxClickListener {

    /**
     * Key of the single WebOffice control; every document read, mark insert, locate and delete in
     * this class goes through the control fetched by this key.
     */
    private static String WEBOFFICEAP = "webofficeap";

    /**
     * Logger used when parsing the attachment document fails and when building the attachment URL
     * throws.
     */
    private static Log log = LogFactory.getLog(ModelContractOfficePlugin.class);

    /**
     * The red-term grid and its card entry are kept row-aligned: card row i mirrors grid row i.
     * The card field keys below are copied into the grid fields redterm, isrestrictedit, isredterm
     * and redtermtype at the same index.
     */
    private static final String RED_TERM_ENTRY = "redtermentity";
    private static final String RED_TERM_CARD_ENTRY = "redtermcardentity";
    private static final String RED_TERM_TYPE = "redtermtype";
    private static final String IS_RESTRICTED_EDIT_CARD = "isrestricteditcard";
    private static final String IS_RED_TERM_CARD = "isredtermcard";
    private static final String RED_TERM_TYPE_CARD = "redtermtypecard";
    private static final String TERM_SUMMARY_CARD = "termsummarycard";
    private static final String DELETE_CARD_ROW = "deletecardrow";
    private static final String CARD_ROW_LABEL = "cardrowlabel";
    /**
     * Button whose click does the same as the term_extract toolbar item: it bookmarks the current
     * selection and requests that bookmark's text.
     */
    private static final String TERM_EXTRACT1 = "term_extract1";
    /**
     * Operation key that applies the red-term filter stored in the page cache under filterCache;
     * initRedTermCardEntry clears that entry on every rebind.
     */
    private static final String FILTER_RED_TERM = "filterredterm";
    /**
     * 面板标识
     */
    private static final String TEXT_PANEL = "textpanel";
    private static final String TABLE_PANEL = "tablepanel";
    private static final String TERM_PANEL = "termpanel";
    /**
     * PageCache缓存Key
     */
    private static final String CURRENT_VARIABLE_TYPE_CACHE = "currentVariableType";
    /**
     * Set to "1" once the selected-variable cards have been built from document bookmarks.
     * onGetAllBookmarks rebuilds the cards only while this entry is absent, so callers remove it
     * before requesting bookmarks to force a rebuild.
     */
    private static final String INIT_SELECTED_VARIABLE_CACHE = "initSelectedVariable";
    /**
     * 控件标识
     */
    private static final String TEXT_TABLE_TREE = "texttabletree";
    /**
     * Tree used for both text and table variables; initTextTableTree swaps its content and toggles
     * multi-select by type.
     */
    private static final String TEXT_TABLE_FLEX_PANEL = "texttableflexplanel";
    private static final String TERM_FLEX_PANEL = "termflexpanel";
    private static final String INSERT_BUTTON_FLEX = "insertbuttonflex";
    private static final String TERM_SEARCH = "termsearch";
    /**
     * Must-fill checkbox on a text card; a change here is copied to every other text card whose
     * bookmark ends in the same variable key, through selectSameVariable.
     */
    private static final String TEXT_BOOKMARK_IS_MUST = "textbookmarkismust";

    /**
     * Wires this plugin into the controls. Toolbar items go to itemClick, panel containers and the
     * extract button to click, trees to treeNodeClick or treeNodeCheck, search boxes to search,
     * the red-term grid to entryRowClick, card entries to cellClick and the listbox to
     * listboxClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 参考事件控件的标识，onitemClick时可以在对应的机制中加上它的标识即可
        this.addItemClickListeners("toolbarap", "toolbarap2", "toolbarap3", "toolbarap4", "toolbarap1");
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        webOffice.addDataListener(this);
        // treeviewap1 and treeviewap3 list inserted variables and terms and get click listeners so
        // a click locates the mark. treeviewap and treeviewap2 are the source trees and get check
        // listeners instead.
        TreeView treeViewAp1 = this.getControl("treeviewap1");
        treeViewAp1.addTreeNodeClickListener(this);
        TreeView treeViewAp2 = this.getControl("treeviewap2");
        treeViewAp2.addTreeNodeCheckListener(this);
        TreeView treeviewap = this.getControl("treeviewap");
        treeviewap.addTreeNodeCheckListener(this);
        TreeView treeViewAp3 = this.getControl("treeviewap3");
        treeViewAp3.addTreeNodeClickListener(this);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        Search searchAp11 = this.getControl("searchap11");
        searchAp11.addEnterListener(this);

        // Row clicks on the red-term grid move the document to that row's bookmark; cellClick on
        // the red-term card entry calls the same path.
        EntryGrid redtermEntity = this.getControl(RED_TERM_ENTRY);
        redtermEntity.addRowClickListener(this);

        CardEntry redTermCardEntry = this.getControl(RED_TERM_CARD_ENTRY);
        redTermCardEntry.addCellClickListener(this);

        Button termExtract = this.getControl(TERM_EXTRACT1);
        termExtract.addClickListener(this);

        // Clicks on these three panel containers toggle the matching selected-variable card entry
        // through setSelectedVisible.
        Container textContainer = this.getControl(TEXT_PANEL);
        textContainer.addClickListener(this);
        Container tableContainer = this.getControl(TABLE_PANEL);
        tableContainer.addClickListener(this);
        Container termContainer = this.getControl(TERM_PANEL);
        termContainer.addClickListener(this);
        // Listbox clicks, including those replayed by initListBox and showInsertView, switch
        // between the text/table tree and the term cards.
        Listbox listbox = this.getControl("variabletype");
        listbox.addListboxClickListener(this);
        Search textTableSearch = this.getControl("texttablesearch");
        textTableSearch.addEnterListener(this);
        Container insertContainer = this.getControl("flexpanelap22");
        insertContainer.addClickListener(this);

        // Cell clicks on the three selected-variable card entries locate the card's bookmark;
        // clicks on termcardentry toggle term content display.
        CardEntry selectedTextCardEntry = this.getControl("selectedtextcardentry");
        selectedTextCardEntry.addCellClickListener(this);

        CardEntry selectedTableCardEntry = this.getControl("selectedtablecardentry");
        selectedTableCardEntry.addCellClickListener(this);

        CardEntry selectedTermCardEntry = this.getControl("selectedtermcardentry");
        selectedTermCardEntry.addCellClickListener(this);

        CardEntry termCardEntry = this.getControl("termcardentry");
        termCardEntry.addCellClickListener(this);
        Search termSearch = this.getControl(TERM_SEARCH);
        termSearch.addEnterListener(this);
    }

    /**
     * Rebuilds the red-term cards from the grid first, then resets the variable management panels,
     * which ask the document for its bookmarks and finish when the reply arrives.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initRedTermCardEntry();
        initManageVariable();
    }

    // treeView树形结构处理
    public static void buildTree(TreeNode rootNode, List<DynamicObject> dataList) {
        // Builds the group hierarchy in two passes: the first makes a GROUP node for every row,
        // the second attaches each node to its parent. The split lets a child row come before its
        // parent in dataList. Example: rows (id 7, parent 5) then (id 5, parent 0) give node 5
        // under rootNode and node 7 under node 5. A row whose parent id is not among the rows
        // stays unattached.
        Map<String, TreeNode> nodeMap = new HashMap<>(dataList.size());
        TreeNode node;
        for (DynamicObject data : dataList) {
            String id = String.valueOf(data.get("id"));
            Long parent = data.getLong("parent");
            String text = data.getString("name");
            node = null;
            // Top-level groups get the parent id "mscon_vardata", which is the id the callers give
            // the root node, so the node's parent id matches the root it is added to.
            if (parent == 0) {
                node = new TreeNode("mscon_vardata", id, text);
            } else {
                node = new TreeNode(String.valueOf(parent), id, text);
            }
            // Group nodes are typed GROUP so insert code can reject them; variable leaves instead
            // carry their vartype from buildNode.
            node.setType("GROUP");
            nodeMap.put(id, node);
        }
        for (DynamicObject data : dataList) {
            String pkValue = String.valueOf(data.get("id"));
            Long parentid = data.getLong("parent");
            node = nodeMap.get(pkValue);
            if (parentid == 0) {
                rootNode.addChild(node);
            } else {
                String pid = String.valueOf(parentid);
                TreeNode parent = nodeMap.get(pid);
                if (parent != null) {
                    parent.addChild(node);
                }
            }
        }
    }

    /**
     * 管理变量页面初始化
     */
    private void initManageVariable() {
        // Order matters: listbox items and replay of the cached type come first. Then the card
        // counters, then the bookmark request for the selected cards, then the term cards. Last,
        // both source trees are rebuilt from cache or query.
        initListBox();
        setManageVariable();
        initSelectedVariable();
        initTermCardEntry();
        // 可选要素树、可选条款树
        TreeView varTree = this.getControl("treeviewap");
        // Clearing before adding keeps repeated rebinds from stacking copies of the pool tree.
        varTree.deleteAllNodes();
        varTree.addNode(getVarPoolTreeNode());
        TreeView termTree = this.getControl("treeviewap2");
        termTree.deleteAllNodes();
        termTree.addNode(getTermPoolTreeNode());
        // Resets every selected-variable section to collapsed, with card entries and pull icons
        // hidden and draw icons shown.
        this.getView().setVisible(false, new String[]{"textpull", "tablepull", "termpull", "flexpanelap28", "selectedtextcardentry", "selectedtablecardentry", "selectedtermcardentry"});
        this.getView().setVisible(true, new String[]{"textdraw", "tabledraw", "termdraw", "flexpanelap20"});
        // The bookmark reply for the request sent by initSelectedVariable arrives in a later
        // event, so removing the flag here still lets that reply build the cards. Removing the
        // three visibility entries makes setSelectedVisible read its state from the controls
        // again.
        this.getPageCache().remove(INIT_SELECTED_VARIABLE_CACHE);
        this.getPageCache().remove("selectedtextcardentry");
        this.getPageCache().remove("selectedtablecardentry");
        this.getPageCache().remove("selectedtermcardentry");

    }

    /**
     * 初始化变量类型下拉框值
     */
    private void initListBox() {
        // Fills the listbox with three fixed items: text, table and term. Each item id is the
        // matching VariableTypeEnum value, which listboxClick turns back into the enum.
        Listbox listbox = this.getControl("variabletype");
        List<ListboxItem> items = new ArrayList<>();
        ListboxItem textItem = new ListboxItem();
        textItem.setContent(ResManager.loadKDString("字段", "ModelContractVarPlugin_0", "conc-cons", new Object[0]));
        items.add(textItem);
        // The item was already added to the list above, and the id set here lands on that same
        // object, so the order of these two calls has no effect.
        textItem.setId(VariableTypeEnum.TEXT.getValue());
        ListboxItem tableItem = new ListboxItem();
        tableItem.setContent(ResManager.loadKDString("表格", "ModelContractVarPlugin_1", "conc-cons", new Object[0]));
        tableItem.setId(VariableTypeEnum.TABLE.getValue());
        items.add(tableItem);
        ListboxItem termItem = new ListboxItem();
        termItem.setContent(ResManager.loadKDString("条款", "ModelContractVarPlugin_2", "conc-cons", new Object[0]));
        termItem.setId(VariableTypeEnum.TERM.getValue());
        items.add(termItem);
        listbox.addItems(items);
        // When a type was chosen earlier on this page, the click is replayed so the visible panel
        // and the cached tree match that type after a rebind.
        String variableType = this.getPageCache().get(CURRENT_VARIABLE_TYPE_CACHE);
        if (StringUtils.isNotEmpty(variableType)) {
            listbox.listboxClick(variableType);
        }
    }

    private void initRedTermCardEntry() {
        // Recreates the red-term card entry as a row-by-row copy of the red-term grid inside a
        // beginInit/endInit block. Index alignment between the two entries is what
        // propertyChanged, the deletecardrow operation and cellClick depend on.
        getModel().beginInit();
        getModel().deleteEntryData(RED_TERM_CARD_ENTRY);
        for (int i = 0; i < getModel().getEntryRowCount(RED_TERM_ENTRY); i++) {
            getModel().createNewEntryRow(RED_TERM_CARD_ENTRY);
            // Card row i is created just before these writes, so index i addresses the new card
            // row and grid row i at the same time.
            getModel().setValue(TERM_SUMMARY_CARD, getModel().getValue("redterm", i), i);
            getModel().setValue(IS_RESTRICTED_EDIT_CARD, getModel().getValue("isrestrictedit", i), i);
            getModel().setValue(IS_RED_TERM_CARD, getModel().getValue("isredterm", i), i);
            getModel().setValue(RED_TERM_TYPE_CARD, getModel().getValue("redtermtype", i), i);
        }
        getModel().endInit();
        getView().updateView(RED_TERM_CARD_ENTRY);
        // The rebuild copies existing data only, so the bill is marked unchanged again; otherwise
        // opening the form would count as an edit.
        getModel().setDataChanged(false);
        updateCardRowLabel();
        // Drops any saved red-term filter, since the rebuilt cards are all shown.
        getView().getPageCache().remove("filterCache");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Each toolbar item either edits the document directly or asks for all bookmarks under an
        // event id that onGetAllBookmarks handles.
        String itemKey = evt.getItemKey();
        // 1、初始化weboffice控件
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        switch (itemKey) {
            // 2、调用当前webofficecontrol上面的方法
            case "term_extract":
                // 获取选中文本信息，并添加bookmark文本
                String constKey = "const_" + Uuid8.generateShortUuid().substring(0, 6);
                // The const_ prefix plus six characters of a short uuid names the new bookmark.
                // The text reply comes back through onGetTextByBookmark, which only acts on const_
                // bookmarks.
                webOffice.addBookmarkForSelection(constKey);
                webOffice.getTextByBookmark(constKey);
                break;
            case "term_del":
                // 获取条款明细表格中选中的行
                EntryGrid grid = this.getView().getControl(RED_TERM_ENTRY);
                // Only grid rows are removed here, so with no selection nothing changes.
                int[] selectRows = grid.getSelectRows();
                // 如果有选中的行，则删除
                if (selectRows != null && selectRows.length > 0) {
                    this.getView().getModel().deleteEntryRows(RED_TERM_ENTRY, selectRows);
                }
                break;
            case "tda_insert":
                // 获取所有书签信息，插入
                webOffice.getAllBookmarks("tdaInsert");
                break;
            case "tda_clear":
                // 删除标签为tda开头的书签
                webOffice.getAllBookmarks("tdaClear");
                break;
            case "var_insert":
                // 插入
                TreeView tree = this.getView().getControl("treeviewap");
                // Walks the checked nodes of the variable pool tree. If any checked leaf has type
                // B, all checked leaves go to the table settings dialog together. Otherwise
                // exactly one text leaf may be inserted. Example: two checked text leaves produce
                // a tip, while one text leaf plus one B leaf opens the dialog with both.
                List<Map<String, Object>> selectedNodes = tree.getTreeState().getCheckedNodes();
                if (selectedNodes.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选可选要素。", "ModelContractVarPlugin_3", "conc-cons", new Object[0]));
                    return;
                }
                TreeNode rootNode = getVarPoolTreeNode();
                if (rootNode != null) {
                    Boolean includeTableField = false;
                    List<String> allCheckNodeIds = new ArrayList<>(selectedNodes.size());
                    List<TreeNode> checkedLeafNodes = new ArrayList<>();

                    for (Map<String, Object> selectedNode : selectedNodes) {
                        String id = (String)selectedNode.get("id");
                        Boolean isParent = (Boolean)selectedNode.get("isParent");
                        // Parent nodes are not collected as leaves, but their ids still go into
                        // allCheckNodeIds so they are unchecked after a text insert.
                        if (!isParent) {
                            TreeNode curNode = rootNode.getTreeNode(id);
                            if (curNode != null) {
                                String type = curNode.getType();
                                if ("B".equals(type)) {
                                    includeTableField = true;
                                }
                                checkedLeafNodes.add(curNode);
                            }
                        }
                        allCheckNodeIds.add(id);
                    }
                    // The uncheck of the source tree for table inserts happens later, in
                    // closedCallBack, once the dialog returns.
                    if (includeTableField) {
                        showVarSettings(checkedLeafNodes);
                    } else {
                        if (checkedLeafNodes.size() > 1) {
                            this.getView().showTipNotification(ResManager.loadKDString("不允许批量插入文本类型的要素。", "ModelContractVarPlugin_4", "conc-cons", new Object[0]));
                            return;
                        }
                        // When only parent nodes were checked, no leaves remain and nothing is
                        // inserted.
                        if (checkedLeafNodes.size() == 1) {
                            // 取消所有勾选
                            for (String nodeId : allCheckNodeIds) {
                                tree.uncheckNode(nodeId);
                            }
                            // 插入文本 Scope要素
                            TreeNode nodeInfo = checkedLeafNodes.get(0);
                            String type = nodeInfo.getType();
                            // A node that reports no children but is a GROUP, such as a group
                            // holding no variables, can appear as a leaf and is rejected here.
                            if ("GROUP".equals(type)) {
                                this.getView().showTipNotification(ResManager.loadKDString("不允许插入要素分类。", "ModelContractVarPlugin_5", "conc-cons", new Object[0]));
                                return;
                            }

                            // 文本插入
                            insertText(nodeInfo);
                        }
                    }
                }
                break;
            case "var_remove":
                TreeView insertedTree = this.getView().getControl("treeviewap1");
                // Nodes in the inserted-variable tree use the bookmark as their id. A node whose
                // parent id is not "0" is a table column under a table node whose id is the table
                // bookmark, so the whole table node and its mark are removed. Example: a column
                // under var_table_1700000000000 removes that table.
                Map<String, Object> focusNode = insertedTree.getTreeState().getFocusNode();
                if (focusNode != null) {
                    String focusNodeId = (String)focusNode.get("id");
                    String parentId = (String)focusNode.get("parentid");
                    WebOffice office = this.getControl(WEBOFFICEAP);
                    // The same WebOffice control as webOffice above, fetched again; removing a
                    // mark from the tree alone would leave the bookmark in the document.
                    if (!"0".equals(parentId)) {
                        // 表格的情况
                        insertedTree.deleteNode(parentId);
                        office.deleteMarks(Collections.singletonList(parentId));
                    } else {
                        // 文本的情况
                        insertedTree.deleteNode(focusNodeId);
                        office.deleteMarks(Collections.singletonList(focusNodeId));
                    }
                }
                break;
            case "term_insert":
                // 获取条款控件
                TreeView termSourceTree = this.getView().getControl("treeviewap2");
                TreeView termInsertedTree = this.getView().getControl("treeviewap3");
                List<Map<String, Object>> checkedTerms = termSourceTree.getTreeState().getCheckedNodes();
                // 判断选择数据
                if (checkedTerms.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选可选条款。", "ModelContractVarPlugin_6", "conc-cons", new Object[0]));
                    return;
                }
                // 获取条款终端条款池，将选择的条款加入
                TreeNode termTreeNode = getTermPoolTreeNode();
                if (termTreeNode != null) {
                    WebOffice office = this.getControl(WEBOFFICEAP);
                    for (Map<String, Object> term : checkedTerms) {
                        String id = (String)term.get("id");
                        if (StringUtils.isNotEmpty(id)) {
                            TreeNode treeNode = termTreeNode.getTreeNode(id);
                            if (treeNode != null) {
                                // The term id after the last underscore ties the bookmark back to
                                // its term; the random part keeps two inserts of the same term
                                // distinct.
                                String key = "term_" + Uuid8.generateShortUuid().substring(0, 6) + "_" + id;
                                // The pool node's data holds the term content set in
                                // getTermPoolTreeNode, so the document receives the full term
                                // text.
                                office.addMarks(new WebOfficeMark(key, (String)treeNode.getData()));
                                //取消勾选
                                termSourceTree.uncheckNode(id);
                                // 添加条款
                                TreeNode childNode = new TreeNode("0", key, treeNode.getText());
                                childNode.setIcon("kdfont kdfont-wenbenzuoduiqi");
                                termInsertedTree.addNode(childNode);
                                // termrecord is what initInsertedTree and initTermVariable read
                                // later to label and list inserted terms, so a term left out of it
                                // would lose its name.
                                int termRowIndex = getModel().createNewEntryRow("termrecord");
                                // 设置书签
                                getModel().setValue("termnum", key, termRowIndex);
                                getModel().setValue("term", id, termRowIndex);

                            }
                        }
                    }
                }
                this.getView().updateView("treeviewap3");
                break;
            case "term_remove":
                // 获取选中条款节点，如果有删除
                TreeView termRemoveTree = this.getView().getControl("treeviewap3");
                // Selected node ids in the inserted-term tree are the bookmark keys, so they can
                // be passed straight to deleteMarks.
                List<String> removeTerms = termRemoveTree.getTreeState().getSelectedNodeId();
                if (removeTerms.size() > 0) {
                    termRemoveTree.deleteNodes(removeTerms);
                    WebOffice office = this.getControl(WEBOFFICEAP);
                    office.deleteMarks(removeTerms);

                    // 标记关系删除
                    DynamicObjectCollection termRecord = getModel().getEntryEntity("termrecord");

                    // 构建Map
                    Map<String, Integer> termEntryMap = new HashMap<>(termRecord.size());
                    for (int i = 0; i < termRecord.size(); i++) {
                        DynamicObject row = termRecord.get(i);
                        String termNum = row.getString("termnum");
                        termEntryMap.put(termNum, i);
                    }

                    // Indexes are collected first and deleted in one call, so removing one row
                    // cannot shift the index of another before it is deleted.
                    List<Integer> removeIndex = new ArrayList<>();
                    for (String termKey : removeTerms) {
                        Integer index = termEntryMap.get(termKey);
                        if (index != null) {
                            removeIndex.add(index);
                        }
                    }
                    if (removeIndex.size() > 0) {
                        // Unboxes the collected indexes into the int array that deleteEntryRows
                        // takes, keeping the order of removeTerms.
                        int[] indexArr = new int[removeIndex.size()];
                        for (int i = 0; i < removeIndex.size(); i++) {
                            Integer index = removeIndex.get(i);
                            indexArr[i] = index;
                        }
                        getModel().deleteEntryRows("termrecord", indexArr);
                    }
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Some operations here only run plugin code: the deletecardrow, filter and view-switch
        // cases never cancel the operation.
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case DELETE_CARD_ROW: {
                // Removes the current card row and the grid row at the same index, keeping the two
                // entries aligned, then recounts the label.
                int currentIndex = getModel().getEntryCurrentRowIndex(RED_TERM_CARD_ENTRY);
                getModel().deleteEntryRow(RED_TERM_CARD_ENTRY, currentIndex);
                getModel().deleteEntryRow(RED_TERM_ENTRY, currentIndex);
                updateCardRowLabel();
            }

            break;

            case "closetip":
                getView().setVisible(false, new String[]{"flexpanelap9"});
                break;
            case "closemanagetip":
                getView().setVisible(false, new String[]{"flexpanelap181"});
                break;
            // Applies the cached filter without touching any rows' data, only their visibility.
            case FILTER_RED_TERM:
                filterRedTerm();
                break;
            case "showselectedview":
                showSelectedView();
                break;
            case "showinsertview":
                showInsertView();
                break;
            // Cancellation inside insertSelectedVariable depends on the type: table inserts always
            // cancel, and text inserts cancel only on validation failures.
            case "insertselected":
                insertSelectedVariable(args);
                break;
            case "autoinsert":

                // The license check result carries status, msg and fsp. A status other than TRUE
                // cancels the operation with msg, then either opens the form described by fsp or
                // shows msg as a tip.
                Map<String, Object> checkResult = LicenseHelper.checkICAGLicense();
                if (!Boolean.TRUE.equals(checkResult.get("status"))) {
                    args.setCancel(true);
                    //提示校验license
                    args.setCancelMessage((String)checkResult.get("msg"));
                    String fsp = (String)checkResult.get("fsp");
                    if (StringUtils.isNotEmpty(fsp)) {
                        // 跳转license管理页面
                        FormShowParameter showParameter = FormShowParameter.fromJsonString(fsp);
                        getView().showForm(showParameter);
                    } else {
                        String msg = (String)checkResult.get("msg");
                        if (StringUtils.isNotEmpty(msg)) {
                            getView().showTipNotification(msg);
                        }
                    }
                    return;
                }
                // The bill must be saved because the attachment lookup below filters
                // bos_attachment by finterid equal to this primary key; an unsaved bill has none.
                Object pkValue = getModel().getDataEntity().getPkValue();
                if (pkValue == null || (long)pkValue == 0) {
                    getView().showTipNotification("请先保存单据。");
                    return;
                }
                // 1.判断附件是否为空
                if (StringUtils.isEmpty(getTdaInsertFileUrl())) {
                    getView().showTipNotification("请先保存附件。");
                    return;
                }
                // 定义事件ID为autoinsert
                WebOffice webOffice = this.getControl(WEBOFFICEAP);
                // The reply with id autoinsert opens the confirmation form whose show type depends
                // on the bookmarks currently in the document.
                webOffice.getAllBookmarks("autoinsert");
                break;
        }
    }


    /**
     * 文本插入
     *
     * @param nodeInfo 节点信息
     */
    private void insertText(TreeNode nodeInfo) {
        // Inserts a "${name}" placeholder under the bookmark var_text_<six chars>_<data>, where
        // data is the variable id set by buildNode. createTextSelectedCard later reads that digit
        // tail as an id. The new inserted-tree node uses the bookmark as its id so clicks and
        // removal find the mark.
        WebOffice office = this.getControl(WEBOFFICEAP);
        TreeView insertedTreeView = this.getView().getControl("treeviewap1");
        // 生成标识
        String pre = "var_text_" + Uuid8.generateShortUuid().substring(0, 6) + "_" + nodeInfo.getData();
        // 插入
        office.addMarks(new WebOfficeMark(pre, "${" + nodeInfo.getText() + "}"));
        // 文本插入右侧树形结构
        TreeNode treeNode = new TreeNode("0", pre, nodeInfo.getText());
        treeNode.setIcon("kdfont kdfont-ziduanmoxing");
        insertedTreeView.addNode(treeNode);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Handles three child forms by action id. varSetting comes from showVarSettings,
        // showTableView from showTableView, and autoinsertview from the mscon_autoinsert form. The
        // settings dialog is expected to return a list of maps with id, name and displayName.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("varSetting".equals(actionId)) {
            TreeView insertedTreeView = this.getView().getControl("treeviewap1");
            WebOffice webOffice = this.getControl(WEBOFFICEAP);
            // A null return, for example when the dialog is closed without confirming, skips both
            // the insert and the uncheck.
            List<Map<String, String>> varList = (List<Map<String, String>>)evt.getReturnData();
            // 获取要素关系
            if (varList != null) {
                insertTable(insertedTreeView, varList, webOffice);
                TreeView tree = this.getView().getControl("treeviewap");
                List<Map<String, Object>> selectedNodes = tree.getTreeState().getCheckedNodes();
                for (Map<String, Object> selectedNode : selectedNodes) {
                    String id = (String)selectedNode.get("id");
                    tree.uncheckNode(id);
                }
            }
        }
        // 显示插入表格
        if ("showTableView".equals(actionId)) {
            // insertTableVariable returns without doing anything when the dialog returns nothing.
            insertTableVariable(evt.getReturnData());
        }

        // The return value is an operation key: "insert" or "clear"; other values do nothing.
        if ("autoinsertview".equals(actionId)) {
            executeAutoInsert(evt.getReturnData());
        }
    }

    /**
     * 显示要素设置
     *
     * @param checkedLeafNodes 选中叶子节点
     */
    private void showVarSettings(List<TreeNode> checkedLeafNodes) {

        // Sends the checked leaves as a leafData list of id and text maps, skipping GROUP nodes,
        // to the mscon_vardatasetting dialog. The dialog is modal and reports back through
        // closedCallBack under varSetting.
        List<Map<String, String>> varList = new ArrayList<>();
        for (int i = 0; i < checkedLeafNodes.size(); i++) {
            TreeNode nodeInfo = checkedLeafNodes.get(i);
            String type = nodeInfo.getType();
            if (!"GROUP".equals(type)) {
                Map<String, String> varInfo = new HashMap<>();
                varInfo.put("id", nodeInfo.getId());
                String text = nodeInfo.getText();
                varInfo.put("text", text);
                varList.add(varInfo);
            }
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mscon_vardatasetting");
        parameter.setCustomParam("leafData", varList);
        parameter.setCaption(ResManager.loadKDString("表格设置", "ModelContractVarPlugin_7", "conc-cons", new Object[0]));
        // 设置回调Id
        CloseCallBack varSetting = new CloseCallBack(this, "varSetting");
        parameter.setCloseCallBack(varSetting);
        OpenStyle openStyle = new OpenStyle();
        // 模态
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        getView().showForm(parameter);
    }

    /**
     * 表格插入
     *
     * @param insertedTreeView 插入树形结构
     * @param checkedNodes     checkedNodes
     * @param office           weboffice控件
     */
    private void insertTable(TreeView insertedTreeView, List<Map<String, String>> checkedNodes, WebOffice office) {
        // 生成标识
        String pre = "var_table_" + System.currentTimeMillis();
        // The bookmark var_table_<millis> names the table. data has two rows: row 0 holds display
        // names as the header, and row 1 holds "${name}" placeholders, one column per returned
        // variable.
        List<Long> varIds = new ArrayList<>(checkedNodes.size());
        // 生成二维表格
        String[][] data = new String[2][checkedNodes.size()];
        // Only the first three names form the node caption. Example: names A, B, C, D give
        // "A,B,C..."; a single name A gives "A...".
        StringJoiner tableCaptionJoiner = new StringJoiner(",");
        TreeNode tableNode = new TreeNode("0", pre, ResManager.loadKDString("表格", "ModelContractVarPlugin_1", "conc-cons", new Object[0]));
        tableNode.setIcon("kdfont kdfont-liebiao1");
        for (int i = 0; i < checkedNodes.size(); i++) {
            Map<String, String> nodeInfo = checkedNodes.get(i);
            varIds.add(Long.valueOf(nodeInfo.get("id")));
            String name = nodeInfo.get("name");
            String displayName = nodeInfo.get("displayName");
            if (i < 3) {
                tableCaptionJoiner.add(name);
            }
            data[0][i] = displayName;
            data[1][i] = "${" + name + "}";
            // Column nodes take the table bookmark as their parent id, which is what treeNodeClick
            // and var_remove use to reach the table mark from a column.
            TreeNode tableColNode = new TreeNode(pre, Uuid8.generateShortUuid().substring(0, 8), name);
            tableColNode.setIcon("kdfont kdfont-ziduanmoxing");
            tableNode.addChild(tableColNode);
        }
        // 表格标题
        String tableCaption = tableCaptionJoiner.toString();
        // With no names the node keeps the default table caption.
        if (StringUtils.isNotEmpty(tableCaption)) {
            tableNode.setText(tableCaption + "...");
        }
        // The document table is added before the tree node and the mark record, so a failure in
        // saving the record happens after the document already holds the table.
        office.addTable(pre, data);
        insertedTreeView.addNode(tableNode);
        // 保存标签关系数据
        saveMarkRecords(pre, varIds, checkedNodes);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Clears the dirty flag after a successful operation when the operation is save, submit or
        // audit, or when the bill status is B or C. So any successful operation on a bill in
        // status B or C leaves the model unchanged.
        super.afterDoOperation(evt);
        this.getView().getFormShowParameter().getStatus();
        String operateKey = evt.getOperateKey();
        String billStatus = (String)getModel().getValue("status");
        if ((Arrays.asList("save", "submit", "audit").contains(operateKey) || Arrays.asList("B", "C").contains(billStatus)) && !ObjectUtils.isEmpty(evt.getOperationResult()) && evt.getOperationResult().isSuccess()) {
            getModel().setDataChanged(false);

        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Locates the current row's bookmark in the document; the value is read without a row
        // index, so it comes from the current grid row. A row of -1 or an empty bookmark does
        // nothing.
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid entryGrid = (EntryGrid)source;
            if (entryGrid.getEntryKey().equals(RED_TERM_ENTRY)) {
                int row = evt.getRow();
                String bookmark = (String)this.getModel().getValue("bookmark");
                if (row != -1 && StringUtils.isNotEmpty(bookmark)) {
                    //调用控件定位方法
                    WebOffice office = this.getControl(WEBOFFICEAP);
                    WebOfficeServiceFactory.getWebOfficervice().locate(office, bookmark);
                }
            }
        }
    }

    /**
     * 保存标签关系数据
     *
     * @param pre              标签前缀
     * @param varIds           要素数据ID
     * @param checkedNodes     选中节点
     */
    private void saveMarkRecords(String pre, List<Long> varIds, List<Map<String, String>> checkedNodes) {
        // 保存
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("mscon_markrecord");
        // 唯一
        record.set("markbook", pre);
        // 类型
        record.set("marktype", "B");
        // 对应关系
        record.set("settings_tag", SerializationUtils.toJsonString(checkedNodes));
        // 对应要素
        DynamicObject[] varDatas = BusinessDataServiceHelper.load(varIds.toArray(), EntityMetadataCache.getDataEntityType("mscon_vardata"));
        // Persists an mscon_markrecord immediately, apart from the bill save. markbook is the
        // table bookmark, marktype is B, settings_tag holds the dialog maps as JSON, and
        // markdetail has one row per variable loaded by id. initTextAndTableVariable later loads
        // these records by markbook to rebuild the table cards.
        DynamicObjectCollection markDetail = record.getDynamicObjectCollection("markdetail");
        for (DynamicObject varData : varDatas) {
            DynamicObject newRow = markDetail.addNew();
            newRow.set("fbasedataid", varData);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * 获取附件文档内容
     *
     * @param url 文档URL
     * @return 文档内容
     */
    private XDocument getXDocument(String url) {
        // Returns null for an empty URL, a missing file, an IO failure or a non-docx file. Only
        // the non-docx case also shows an error to the user; the other failures are just logged.
        // The try-with-resources block closes the stream in every case.
        XDocument xDocument = null;
        if (StringUtils.isNotEmpty(url)) {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            if (fileService.exists(url)) {
                try (InputStream in = fileService.getInputStream(url)) {
                    xDocument = WordSTDHelper.docx2Text(in);
                    if (log.isDebugEnabled()) {
                        log.debug("文档内容：" + JSON.toJSONString(xDocument));
                    }
                } catch (IOException e) {
                    log.info("解析文档内容失败" + e.getMessage(), e);
                } catch (OLE2NotOfficeXmlFileException ole2Exception) {
                    this.getView().showErrorNotification(ResManager.loadKDString("仅支持docx格式，请转换文件格式后重试。", "ModelContractVarPlugin_8", "conc-cons", new Object[0]));
                    log.info("文件格式异常：" + ole2Exception.getMessage(), ole2Exception);
                }
            }
        }
        return xDocument;
    }

    private String getTdaInsertFileUrl() {
        // Looks up a single attachment row whose finterid is this bill's primary key and turns its
        // file id into the file service's real path for getXDocument. It returns null when no
        // attachment row exists. The primary key must be non-null here.
        QFilter filter = new QFilter("finterid", QCP.equals, this.getModel().getDataEntity().getPkValue().toString());
        DynamicObject attachment = BusinessDataServiceHelper.loadSingle("bos_attachment", filter.toArray());
        if (attachment != null) {
            String url = attachment.getString("ffileid");
            return FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(url);
        }
        return null;
    }

    /**
     * Acts only on the tdaInsert confirmation answered Yes. It parses the attachment, sends the
     * document as JSON to AIServiceHelper.extractVariablesSite and inserts the returned positions
     * as bookmarks. A null parse result ends silently, and a null extraction result shows a
     * failure tip.
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        int value = result.getValue();
        if ("tdaInsert".equals(callBackId) && value == MessageBoxResult.Yes.getValue()) {
            XDocument xDocument = getXDocument(getTdaInsertFileUrl());
            if (xDocument != null) {
                // 调用智能插入方法，返回tda信息
                List<Map<String, Object>> tdaInfos = AIServiceHelper.extractVariablesSite(JSON.toJSONString(xDocument));
                if (tdaInfos != null) {
                    // 插入书签
                    autoInsertBookMarks(tdaInfos);
                } else {
                    // 提示异常
                    this.getView().showTipNotification(ResManager.loadKDString("智能插入失败", "ModelContractVarPlugin_9", "conc-cons", new Object[0]));
                }
            }
        }
    }

    /**
     * 插入书签
     *
     * @param tdaInfos tda信息
     */
    private void autoInsertBookMarks(List<Map<String, Object>> tdaInfos) {
        // For each extraction result whose number is in the pick mapping, adds a range bookmark
        // var_text_tda_<six letters>_<variable number> and then rewrites each mark's text as
        // "${name}". The variable number, not the id, ends the bookmark, so createTextSelectedCard
        // matches it by number unless the number is made only of digits.
        List<WebOfficeMark> marks = new ArrayList<>();
        // 查找tda对应的要素编号拼装标识
        Map<String, Map<String, String>> tdaFieldMapping = getTdaFieldMapping();
        for (Map<String, Object> tdaInfo : tdaInfos) {
            String tdaNumber = (String)tdaInfo.get("number");
            // Results whose number has no pick mapping are skipped without a message.
            Map<String, String> varInfo = tdaFieldMapping.get(tdaNumber);
            if (varInfo != null) {
                String varNumber = varInfo.get("number");
                String varName = varInfo.get("name");
                int start = (int)tdaInfo.get("start");
                int end = (int)tdaInfo.get("end");
                String random = RandomStringUtils.randomAlphabetic(6);
                String pre = "var_text_tda_" + random + "_" + varNumber;
                // Ranges with end not above start are skipped. Example: start 10, end 10 adds
                // nothing.
                if (start < end) {
                    // Ranges of two or more characters start one position later. Example: start
                    // 10, end 15 marks 11 to 15, while start 10, end 11 stays 10 to 11.
                    if (end - start >= 2) {
                        start++;
                    }
                    String name = "${" + varName + "}";
                    addMarks(pre, start, end);
                    marks.add(new WebOfficeMark(pre, name));
                }
            }
        }
        if (marks.size() > 0) {
            WebOffice office = this.getControl(WEBOFFICEAP);
            for (WebOfficeMark mark : marks) {
                // Marks are first created over the range and then given their placeholder text in
                // a second loop, so every range is placed before any text is replaced.
                WebOfficeServiceFactory.getWebOfficervice().modifyMark(office,
                        new MarkBook(mark.getField(), "text", mark.getValue()));
            }
            // Removes the built flag before requesting bookmarks, so the reply rebuilds the cards
            // with the new tda bookmarks.
            getPageCache().remove(INIT_SELECTED_VARIABLE_CACHE);
            initSelectedVariable();
        }
    }

    /**
     * 获取TDA对应的要素信息
     *
     * @return 要素信息
     */
    private Map<String, Map<String, String>> getTdaFieldMapping() {
        // Loads the enabled pick mapping with picksource A from cache and maps each
        // pickfieldnumber to the linked variable's localized name and number. Entries with an
        // empty field number or no variable are skipped, a repeated field number keeps the later
        // entry, and with no mapping the result is empty.
        Map<String, Map<String, String>> mapping = new HashMap<>();
        // 过滤参数
        QFilter pickSource = new QFilter("picksource", "=", "A");
        QFilter enable = new QFilter("enable", "=", "1");
        // loadSingleFromCache returns one mapping; the extraction results are matched only against
        // that one record's entries.
        DynamicObject pickMapping = BusinessDataServiceHelper.loadSingleFromCache("mscon_pickmapping", new QFilter[]{pickSource, enable});
        if (pickMapping != null) {
            DynamicObjectCollection entryEntity = pickMapping.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                String pickFieldNumber = entry.getString("pickfieldnumber");
                if (StringUtils.isNotEmpty(pickFieldNumber)) {
                    DynamicObject varObj = entry.getDynamicObject("vardata");
                    if (varObj != null) {
                        Map<String, String> varMap = new HashMap<>();
                        varMap.put("name", varObj.getLocaleString("name").getLocaleValue());
                        varMap.put("number", varObj.getString("number"));
                        mapping.put(pickFieldNumber, varMap);
                    }

                }
            }
        }
        return mapping;
    }

    /**
     * 添加标签
     *
     * @param pre   标签前缀
     * @param start 开始位置
     * @param end   结束位置
     */
    private void addMarks(String pre, int start, int end) {
        // Creates a bookmark over a character range through the WebOffice service rather than over
        // the current selection.
        WebOfficeServiceFactory.getWebOfficervice().addMarkInRange(getControl(WEBOFFICEAP), new MarkBook(pre, start, end));
    }

    @Override
    public void search(SearchEnterEvent e) {
        // Routes by the search box key. searchap and searchap11 search the variable and term pool
        // trees, texttablesearch searches the tree of the current type, and termsearch filters the
        // term cards.
        Search searchAp = (Search)e.getSource();
        String key = searchAp.getKey();
        String searchText = e.getText();
        TreeNode varNodeTree;
        switch (key) {
            case "searchap":
                varNodeTree = getVarPoolTreeNode();
                if (varNodeTree != null) {
                    nodeSearch(searchText, varNodeTree, "treeviewap");
                }
                break;
            case "searchap11":
                TreeNode termTreeNode = getTermPoolTreeNode();
                if (termTreeNode != null) {
                    nodeSearch(searchText, termTreeNode, "treeviewap2");
                }
                break;
            case "texttablesearch":
                // With no type chosen yet the text tree is searched. Any type other than TEXT
                // reads the table tree cache in getElementTreeNode.
                String currentVariableType = getPageCache().get(CURRENT_VARIABLE_TYPE_CACHE);
                TreeNode textTableSrcNode = getElementTreeNode(ObjectUtils.isEmpty(currentVariableType) ? VariableTypeEnum.TEXT : VariableTypeEnum.valuesOf(currentVariableType));
                if (textTableSrcNode != null) {
                    nodeSearch(searchText, textTableSrcNode, TEXT_TABLE_TREE);
                }
                break;
            case TERM_SEARCH:
                filterTermCardEntry(searchText);
                break;
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Only the two inserted trees react. For a variable node the mark to locate is its own id,
        // or its parent's id when it is a table column.
        TreeView treeView = (TreeView)evt.getSource();
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        String key = treeView.getKey();
        if ("treeviewap1".equals(key)) {
            Object nodeId = evt.getNodeId();
            Object parentNodeId = evt.getParentNodeId();
            // The event parent id is compared with the string "0" used as parent for top-level
            // inserted nodes; any other parent is a table bookmark.
            if (!"0".equals(parentNodeId)) {
                webOffice.locateMark((String)parentNodeId);
            } else {
                webOffice.locateMark((String)nodeId);
            }
        }
        // Inserted term nodes use their bookmark as id, so the id can be located directly; an id
        // of "0" is skipped.
        if ("treeviewap3".equals(key)) {
            Object nodeId = evt.getNodeId();
            if (!"0".equals(nodeId)) {
                webOffice.locateMark((String)nodeId);
            }
        }
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        // Resolves the node in the variable pool tree whatever tree fired the event. A node with
        // no children list is inserted: type B opens the table settings dialog and any other type
        // inserts text directly. The node is then unchecked in treeviewap.
        String nodeId = (String)evt.getNodeId();
        if (StringUtils.isNotEmpty(nodeId)) {
            TreeNode rootNode = getVarPoolTreeNode();
            TreeNode curNode = rootNode.getTreeNode(nodeId);
            if (curNode != null) {
                // 节点非分类
                List<TreeNode> children = curNode.getChildren();
                // 树形选择后取消勾选状态
                TreeView tree = this.getView().getControl("treeviewap");
                // 没有子节点，叶子节点，点击插入
                if (children == null) {
                    // Group nodes that have variables carry a children list and are skipped; only
                    // leaves reach the insert.
                    String type = curNode.getType();
                    // 表格情况
                    if ("B".equals(type)) {
                        // 要素配置
                        showVarSettings(Collections.singletonList(curNode));
                    } else {
                        // 文本插入元数据
                        insertText(curNode);
                    }
                }
                //取消勾选
                tree.uncheckNode(curNode.getId());
            }
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // Makes the term pool tree single-select in practice: checking a node unchecks every other
        // checked node. Example: with A checked, checking B leaves only B checked. Unchecking does
        // nothing here.
        if (evt.getChecked()) {
            TreeView treeView = (TreeView)evt.getSource();
            String key = treeView.getKey();
            Object nodeId = evt.getNodeId();

            if ("treeviewap2".equals(key)) {
                // The checked ids include the node just checked, which is removed from the list so
                // it stays checked.
                List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
                checkedNodeIds.remove(nodeId);
                if (checkedNodeIds.size() > 0) {
                    treeView.uncheckNodes(checkedNodeIds);
                }
            }
        }
    }

    /**
     * Message shown by nodeSearch when a search finds no node.
     */
    private static String getMsgColsTreeSelectCompleteNoSel() {
        return ResManager.loadKDString("没有找到搜索项。", "ModelContractVarPlugin_10", "conc-cons", new Object[0]);
    }

    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent e) {
        // Single reply handler for every getAllBookmarks request; the blocks below run in order
        // and more than one can apply to the same id.
        if ("tdaInsert".equals(e.getId())) {
            if (!tdaClearCheck(e.getBookmarks())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先清理合同要素", "ModelContractVarPlugin_11", "conc-cons", new Object[0]));
            } else {
                // 提示保存
                this.getView().showConfirm(ResManager.loadKDString("请确认是否已保存文档。", "ModelContractVarPlugin_12", "conc-cons", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("tdaInsert", this));
            }
        }
        // The tdaClear reply is also used by the block below, which may build cards from the
        // bookmark list received before the clear.
        if ("tdaClear".equals(e.getId())) {
            // 删除所有以tda开头的标签，并解析到左侧界面
            tdaDeleteAllMarkBooks(e.getBookmarks());
        }
        // 初始化已选变量
        if (StringUtils.isEmpty(getPageCache().get(INIT_SELECTED_VARIABLE_CACHE))) {
            initSelectedVariable(e.getBookmarks());
        }
        // tda清理后重建已选变量：在上面的初始化之后清除缓存，由清理后的书签重建
        if ("tdaClear".equals(e.getId())) {
            getPageCache().remove(INIT_SELECTED_VARIABLE_CACHE);
            initSelectedVariable();
        }
        // 已插入要素树、已插入条款树
        if ("initInsertedVariableTree".equals(e.getId())) {
            // Rebuilds each inserted tree from the live bookmarks, keeping only those with the
            // tree's prefix.
            initInsertedTree("treeviewap1", "var_", e.getBookmarks());
        }
        if ("initInsertedTermTree".equals(e.getId())) {
            initInsertedTree("treeviewap3", "term_", e.getBookmarks());
        }

        // 智能提取
        if ("autoinsert".equals(e.getId())) {
            // 显示确认视图
            showAutoInsertConfirmView(e.getBookmarks());
        }
        // 执行清理
        if ("executeAutoDelete".equals(e.getId())) {
            // Deletes every var_text_tda mark and then rebuilds the selected cards from a fresh
            // bookmark request.
            executeAutoDelete(e.getBookmarks());
        }
    }

    /**
     * 按书签初始化已插入树，节点名称取已选变量和条款记录
     *
     * @param treeKey   已插入树标识
     * @param prefix    书签前缀
     * @param bookmarks 书签
     */
    private void initInsertedTree(String treeKey, String prefix, List<String> bookmarks) {
        // Node names come from the text cards, the table cards and termrecord rows, keyed by
        // bookmark, with termrecord written last so its names win on a shared key. A bookmark with
        // no name falls back to itself. Example: var_table_123 with a table card "A,B" shows
        // "A,B", and an unknown bookmark shows var_table_123.
        Map<String, String> names = new HashMap<>(0x00000010);
        getModel().getEntryEntity("selectedtextcardentry").forEach(card -> names.put(card.getString("textbookmarknumber"), card.getString("selectedtext")));
        getModel().getEntryEntity("selectedtablecardentry").forEach(card -> names.put(card.getString("tablebookmarknumber"), card.getString("selectedtable")));
        // Rows whose term is empty map to a null name, and getOrDefault then returns that null
        // rather than the bookmark.
        getModel().getEntryEntity("termrecord").forEach(row -> names.put(row.getString("termnum"), row.getDynamicObject("term") == null ? null : row.getDynamicObject("term").getString("name")));
        TreeView tree = this.getView().getControl(treeKey);
        tree.deleteAllNodes();
        // Nodes are added flat under parent "0"; table nodes rebuilt here get no column children.
        for (String bookmark : bookmarks) {
            if (bookmark.startsWith(prefix)) {
                TreeNode node = new TreeNode("0", bookmark, names.getOrDefault(bookmark, bookmark));
                // Icon by prefix: var_table gets the table icon, other var_ bookmarks get the
                // field icon, and anything else, the term_ bookmarks, gets the text icon.
                node.setIcon(bookmark.startsWith("var_table") ? "kdfont kdfont-liebiao1" : bookmark.startsWith("var_") ? "kdfont kdfont-ziduanmoxing" : "kdfont kdfont-wenbenzuoduiqi");
                tree.addNode(node);
            }
        }
    }

    /**
     * TDA清理前的检查
     *
     * @param bookmarks 书签
     * @return 是否符合要求
     */
    private boolean tdaClearCheck(List<String> bookmarks) {
        // Returns true only when no bookmark starts with var_text_tda. tdaInsert requires true
        // before confirming, and getConfirmViewShowType uses the result to pick the B view.
        for (String bookmark : bookmarks) {
            if (StringUtils.isNotEmpty(bookmark)) {
                if (bookmark.startsWith("var_text_tda")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 删除所有以TDA开头的书签
     *
     * @param bookmarks 书签
     */
    private void tdaDeleteAllMarkBooks(List<String> bookmarks) {
        // For each var_text_tda bookmark, the mark text is replaced with two spaces, the mark is
        // located, and the bookmark with its content is deleted. Then the same bookmarks are
        // removed from the inserted-variable tree.
        WebOffice office = this.getControl(WEBOFFICEAP);
        TreeView insertedTree = this.getView().getControl("treeviewap1");
        List<String> marks = new ArrayList<>();
        for (String bookmark : bookmarks) {
            if (StringUtils.isNotEmpty(bookmark)) {
                if (bookmark.startsWith("var_text_tda")) {
                    // The mark is located before the delete call, which works on the located area.
                    office.modifyMarks(Collections.singletonList(new WebOfficeMark(bookmark, "  ")));
                    //调用Web Office控件的定位标签的方法
                    office.locateMark(bookmark);
                    //调用Web Office控件的删除书签和内容的方法
                    office.deleteSelectedAreaEditBookmark(bookmark);
                    marks.add(bookmark);
                }
            }
        }
        insertedTree.deleteNodes(marks);
    }

    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent bookmarkEvent) {
        // Handles text replies for const_ bookmarks made by the extract actions; replies for other
        // bookmarks are ignored. An empty selection gives a tip, and the bookmark added for it is
        // left in the document.
        String bookmark = bookmarkEvent.getBookmark();
        String value = bookmarkEvent.getValue();
        // 常量标识的书签
        if (bookmark.startsWith("const_")) {
            if (StringUtils.isNotEmpty(value)) {
                // One row is appended to both the grid and the card entry, and the grid row index
                // is used for the card too. This works because the two entries have equal row
                // counts.
                int index = getModel().createNewEntryRow(RED_TERM_ENTRY);
                getModel().createNewEntryRow(RED_TERM_CARD_ENTRY);
                getModel().setValue("redterm", value, index);
                getModel().setValue("bookmark", bookmark, index);
                getModel().setValue(TERM_SUMMARY_CARD, value, index);
                // 更新卡片信息
                updateCardRowLabel();
            } else {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选中文本再提取", "ModelContractVarPlugin_13", "conc-cons", new Object[0]));
            }
        }

    }

    /**
     * 获取要素树形结构
     *
     * @return 要素树形结构
     */
    private TreeNode getVarPoolTreeNode() {
        // Builds the variable pool tree once per page and caches it as JSON under varPool; later
        // calls parse the cache, so changes to a returned tree are never saved back.
        IPageCache pageCache = this.getView().getPageCache();
        String cacheVarPool = pageCache.getBigObject("varPool");
        if (StringUtils.isEmpty(cacheVarPool)) {
            TreeNode rootNode = new TreeNode("", "mscon_vardata", MetadataServiceHelper.getDataEntityType("mscon_vardata").getDisplayName().getLocaleValue());
            rootNode.setIsOpened(true);
            // 获取创建组织
            DynamicObject org = (DynamicObject)getModel().getValue("createorg");
            // No data loads without a creating organisation, yet the root-only tree is still
            // cached and reused for the rest of the page.
            if (org != null) {
                DynamicObjectCollection groups = QueryServiceHelper.query("mscon_vardatatype", "id,number,name,parent,enable", null, "createtime asc");
                if (groups != null && groups.size() > 0) {
                    // 构建树形
                    buildTree(rootNode, groups);
                    // The pool holds both variable types A and B sorted by name. Ungrouped
                    // variables hang from the root, and grouped ones are placed by
                    // fillKeyWordsNodeTree.
                    QFilter varTypeFilter = new QFilter("vartype", QCP.in, Arrays.asList("A", "B"));
                    DynamicObjectCollection varPool = QueryServiceHelper.query("mscon_vardata", "id,number,name,vartype,group,enable", new QFilter[]{varTypeFilter}, "name");
                    for (DynamicObject var : varPool) {
                        Object group = var.get("group");
                        // Variables with no group are added at the root before the recursive fill,
                        // so they sit next to the top-level groups.
                        if (group == null) {
                            rootNode.addChild(buildNode(rootNode, var));
                        }
                    }
                    fillKeyWordsNodeTree(rootNode, varPool);
                }
            }
            // The cache is written whether or not groups were found, so an empty pool is not
            // queried again on this page.
            pageCache.putBigObject("varPool", JSON.toJSONString(rootNode));
            return rootNode;
        } else {
            return JSON.parseObject(cacheVarPool, TreeNode.class);
        }
    }

    /**
     * 递归构建每个关键词分类树
     *
     * @param rootNode 根节点
     * @param varPool  要素池
     */
    private void fillKeyWordsNodeTree(TreeNode rootNode, DynamicObjectCollection varPool) {
        // Recursively places variables under their group: for every child with an id it scans the
        // whole pool for variables whose group id equals that id. It then recurses into the child,
        // which now also contains the variables just added. The work grows with nodes times
        // variables.
        List<TreeNode> children = rootNode.getChildren();
        if (children != null && children.size() != 0) {
            for (TreeNode groupNode : children) {
                String groupId = groupNode.getId();
                if (StringUtils.isNotEmpty(groupId)) {
                    for (DynamicObject var : varPool) {
                        // A variable's group is compared as text with the node id that buildTree
                        // built from the group's id.
                        Long group = var.getLong("group");
                        if (group != null) {
                            String pkValue = String.valueOf(group);
                            if (StringUtils.isNotEmpty(pkValue) && pkValue.equals(groupId)) {
                                TreeNode childNode = buildNode(groupNode, var);
                                groupNode.addChild(childNode);
                            }
                        }
                    }
                }
                // Recursion also visits variable leaves added earlier; their children lists are
                // empty, so the recursion stops there.
                fillKeyWordsNodeTree(groupNode, varPool);
            }
        }
    }

    private TreeNode buildNode(TreeNode parentNode, DynamicObject var) {
        // Node id and node data both hold the variable id; insertText reads the data as the
        // bookmark tail and insertTextCard loads the variable from it.
        Object varId = var.get("id");
        TreeNode childNode = new TreeNode(parentNode.getId(), String.valueOf(varId), var.getString("name"));
        childNode.setData(String.valueOf(var.get("id")));
        // Disabled variables stay in the pool tree but are marked disabled; getTextTableSrcNode
        // removes them from the root level of the text and table tree.
        childNode.setDisabled(!var.getBoolean("enable"));
        // 设置变量类型
        String varType = var.getString("vartype");
        childNode.setType(varType);
        if ("B".equals(varType)) {
            childNode.setIcon("kdfont kdfont-liebiao1");
        } else {
            childNode.setIcon("kdfont kdfont-ziduanmoxing");
        }
        return childNode;
    }

    /**
     * 树形查询
     *
     * @param searchText 搜索条件值
     * @param rootNode   根节点
     * @param key        treeview标识
     */
    private void nodeSearch(String searchText, TreeNode rootNode, String key) {
        // Repeated Enter presses step through the matches one by one. State is kept in the page
        // cache under keys prefixed with the page id: the last text, the last variable type, the
        // match list, the list being stepped and the next index.
        List<TreeNode> treeNodes = null;
        IPageCache pageCache = getPageCache();
        String pageId = this.getView().getPageId();
        // 存储结果
        String searchNodesCacheKey = pageId + "_searchNodes";
        // matchNodes holds the fresh search result and searchNodes holds the list being stepped;
        // both are rewritten together on every new search.
        String matchNodesCacheKey = pageId + "_matchNodes";
        // 存储新搜索框内容
        String oldSearchTextCacheKey = pageId + "_oldSearchText";
        // 存储旧搜索分类
        String oldSearchTypeCacheKey = pageId + "_oldSearchType";
        String searchIndexCacheKey = pageId + "_searchIndex";
        // 旧搜索框文本
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // 旧搜索分类
        String oldSearchType = pageCache.get(oldSearchTypeCacheKey);
        // 获取当前界面变量搜索类型
        String currentSearchType = getPageCache().get(CURRENT_VARIABLE_TYPE_CACHE);
        // The new text and type are saved before comparison, while the old values read above are
        // kept for the test below.
        pageCache.put(oldSearchTextCacheKey, searchText);
        pageCache.put(oldSearchTypeCacheKey, currentSearchType);
        // 旧搜索结果
        String matchNodesCache = pageCache.get(matchNodesCacheKey);

        // A new search runs when the text or the cached variable type changed, or when no match
        // list exists yet, which includes the first search on the page.
        if (oldSearchText != null && !oldSearchText.equals(searchText) || oldSearchType != null && !oldSearchType.equals(currentSearchType) || StringUtils.isEmpty(matchNodesCache)) {
            // 文本框内容改变，重新搜索
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 0x00000010);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            // 比较搜索结果，定位下个节点，否则从第一个开始定位
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isEmpty(searchNodesCache)) {
                // 没有搜索结果
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);

            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }
        // No match: the search is rerun, the empty results are cached with index 0, and the user
        // is told nothing was found.
        if (treeNodes.isEmpty()) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 0x00000010);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(getMsgColsTreeSelectCompleteNoSel());
        } else {
            TreeView treeView = this.getView().getControl(key);
            // Example with three matches: the first Enter focuses match 0 and stores 1, the second
            // focuses match 1 and stores 2, and the third focuses match 2 and wraps the index back
            // to 0.
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));

                // An index left over from a longer list that is not below the current size selects
                // nothing and is left as it is.
                if (indexCache < treeNodes.size()) {
                    treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                    treeView.showNode(treeNodes.get(indexCache).getParentid());
                    TreeNode selectedNode = treeNodes.get(indexCache);
                    // Disabled matches are clicked and scrolled to but not focused.
                    if (!ObjectUtils.isEmpty(selectedNode) && !selectedNode.isDisabled()) {
                        treeView.focusNode(treeNodes.get(indexCache));
                    }
                    indexCache++;
                    //赋值下个需要查找的索引
                    if (indexCache == treeNodes.size()) {
                        // 回到第一个
                        pageCache.put(searchIndexCacheKey, String.valueOf(0));
                    } else {
                        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                    }

                }
            } else {

                // Without a stored index the first match is selected and index 0 is stored, so the
                // next Enter selects match 0 again.
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));

            }
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(oldSearchTypeCacheKey, getPageCache().get(CURRENT_VARIABLE_TYPE_CACHE));
        }
    }

    /**
     * 获取条款池树形结构
     *
     * @return 条款池树形结构
     */
    private TreeNode getTermPoolTreeNode() {
        // Builds the term pool once per page and caches it as JSON under termPool. The root has id
        // "0" and its children are term nodes whose data is the term content.
        TreeNode termRoot = new TreeNode("", "0", ResManager.loadKDString("可选条款", "ModelContractVarPlugin_16", "conc-cons", new Object[0]));
        termRoot.setIsOpened(true);
        IPageCache pageCache = this.getView().getPageCache();
        String termPool = pageCache.getBigObject("termPool");
        if (StringUtils.isEmpty(termPool)) {
            DynamicObject org = (DynamicObject)getModel().getValue("createorg");
            if (org != null) {
                // Terms come from the base-data filter for the creating organisation, and must
                // also be enabled and in status C. Without an organisation the cached tree has
                // only the root.
                QFilter dataFilter = BaseDataServiceHelper.getBaseDataFilter("mscon_term", (Long)org.getPkValue());
                QFilter enable = new QFilter("enable", "=", "1");
                QFilter status = new QFilter("status", "=", "C");
                // 查询数据
                DynamicObjectCollection terms = QueryServiceHelper.query("mscon_term", "id,number,name,termcontent", new QFilter[]{dataFilter, enable, status});
                // 构建树状结构
                for (DynamicObject term : terms) {
                    TreeNode node = new TreeNode("0", String.valueOf(term.get("id")), term.getString("name"));
                    // The content stored here is what term_insert writes into the document
                    // bookmark.
                    node.setData(term.getString("termcontent"));
                    node.setIcon("kdfont kdfont-wenbenzuoduiqi");
                    termRoot.addChild(node);
                }
            }
            // The root-only tree is cached too, so a missing organisation is not queried again on
            // this page.
            pageCache.putBigObject("termPool", JSON.toJSONString(termRoot));
            return termRoot;
        } else {
            return JSON.parseObject(termPool, TreeNode.class);

        }
    }

    /**
     * 检测书签结果返回
     *
     * @param webOfficeBookmarkCheckEvent the web office bookmark check event
     */
    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent) {

    }

    /**
     * 获取文档变稿结果返回
     *
     * @param webOfficeDocChangeEvent the web office doc change event
     */
    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent webOfficeDocChangeEvent) {

    }

    /**
     * 所有复选框和单选按钮(以FORM表单元素方式创建)
     *
     * @param webOfficeCheckboxEvent the web office checkbox event
     */
    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent webOfficeCheckboxEvent) {

    }

    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent webOfficeIsFieldReviseEvent) {

    }

    /**
     * 当前文档打开状态返回
     *
     * @param webOfficeOpenStatusEvent the web office open status event
     */
    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent webOfficeOpenStatusEvent) {

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();

        // A change set with no entries would fail here, since index 0 is read without a check.
        ChangeData changeData = changeSet[0];
        int currentIndex = changeData.getRowIndex();
        switch (name) {
            case IS_RESTRICTED_EDIT_CARD: {
                // Copies the restricted-edit flag from card row to grid row so the saved grid
                // keeps what the card shows.
                getModel().setValue("isrestrictedit", getModel().getValue(IS_RESTRICTED_EDIT_CARD, currentIndex), currentIndex);
            }
            break;
            case IS_RED_TERM_CARD: {
                boolean isRedTerm = (boolean)getModel().getValue(IS_RED_TERM_CARD, currentIndex);
                getModel().setValue("isredterm", isRedTerm, currentIndex);
                // Clearing the red-term flag also clears the card's type. That setValue raises
                // another change on the type card, whose case below copies the null to the grid.
                if (!isRedTerm) {
                    getModel().setValue(RED_TERM_TYPE_CARD, null, currentIndex);
                }
            }
            break;
            case RED_TERM_TYPE_CARD: {
                getModel().setValue(RED_TERM_TYPE, getModel().getValue(RED_TERM_TYPE_CARD, currentIndex), currentIndex);
            }
            break;
            case TEXT_BOOKMARK_IS_MUST:
                selectSameVariable(changeSet);
                break;
        }
    }

    /**
     * 更新卡片标签信息
     */
    private void updateCardRowLabel() {
        // The label shows the total card count; filterRedTerm writes the same label with the
        // filtered count instead.
        int cardRowCount = getModel().getEntryRowCount(RED_TERM_CARD_ENTRY);
        Label label = this.getControl(CARD_ROW_LABEL);
        label.setText(String.format(ResManager.loadKDString("已提取文本(%s)", "ModelContractVarPlugin_17", "conc-cons", new Object[0]), cardRowCount));
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // A red-term card click selects the grid row at the same index and raises its row click,
        // so entryRowClick locates the bookmark. Selected-variable cards locate their own
        // bookmark, and term cards toggle their content.
        CardEntry cardEntry = (CardEntry)cellClickEvent.getSource();
        if (ObjectUtils.isEmpty(cardEntry)) {
            return;
        }
        String entryKey = cardEntry.getEntryKey();
        switch (entryKey) {
            case RED_TERM_CARD_ENTRY: {
                int row = cellClickEvent.getRow();
                EntryGrid entryGrid = this.getControl(RED_TERM_ENTRY);
                // Selecting the row first makes it the current grid row, which entryRowClick reads
                // the bookmark from.
                entryGrid.selectRows(row);
                entryGrid.entryRowClick(row);
            }

            break;
            case "selectedtextcardentry":
            case "selectedtablecardentry":
            case "selectedtermcardentry": {
                selectedVariableCardCellClick(entryKey, cellClickEvent.getRow());
            }

            break;
            // The clicked term card becomes current, which insertSelectedTermVariable reads when
            // inserting.
            case "termcardentry":
                getModel().setEntryCurrentRowIndex("termcardentry", cellClickEvent.getRow());
                setShowTermContent(cellClickEvent.getRow());
                break;
        }
    }

    private void setShowTermContent(int row) {
        // Toggles the display-only showcontent flag for one term card; with no value the cast to
        // boolean would fail.
        boolean showTermContent = (boolean)getModel().getValue("showcontent", row);
        getModel().setValue("showcontent", !showTermContent, row);
        // 不标记单据动态属性为有值（踩坑）
        getModel().setDataChanged(false);

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void click(EventObject evt) {
        // Handles the extract button and the three panel containers; other registered controls
        // fall through with no action.
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case TERM_EXTRACT1:
                // 1、初始化weboffice控件
                WebOffice webOffice = this.getControl(WEBOFFICEAP);
                // 获取选中文本信息，并添加bookmark文本
                String constKey = "const_" + Uuid8.generateShortUuid().substring(0, 6);
                webOffice.addBookmarkForSelection(constKey);
                webOffice.getTextByBookmark(constKey);

                break;
            // All three panels share setSelectedVisible, which chooses the controls from the key.
            case TEXT_PANEL:
            case TERM_PANEL:
            case TABLE_PANEL:
                setSelectedVisible(key);
                break;
            default:
                break;

        }
    }

    /**
     * 设置已选卡片显示与隐藏
     *
     * @param key 面板Key
     */
    private void setSelectedVisible(String key) {
        // Text controls are the default, and the table or term set replaces them by panel key.
        String drawSign = "textdraw";
        String pullSign = "textpull";
        String cardEntrySign = "selectedtextcardentry";
        if (TABLE_PANEL.equals(key)) {
            drawSign = "tabledraw";
            pullSign = "tablepull";
            cardEntrySign = "selectedtablecardentry";
        }
        if (TERM_PANEL.equals(key)) {
            drawSign = "termdraw";
            pullSign = "termpull";
            cardEntrySign = "selectedtermcardentry";
        }

        CardEntry cardEntry = this.getControl(cardEntrySign);
        boolean invisible = cardEntry.isInvisible();

        // A cached "true" means the card entry was last shown, so this click hides it. With no
        // cached value, the control's isInvisible result seeds the state. Example: cached "false"
        // gives visible false, so the entry and pull icon are shown, the draw icon hidden, and
        // "true" is cached.
        String visibleString = getPageCache().get(cardEntrySign);
        boolean visible;
        if (StringUtils.isEmpty(visibleString)) {
            visible = invisible;
        } else {
            visible = Boolean.parseBoolean(visibleString);
        }

        // Card entry, pull icon and draw icon switch together, so only one icon is visible at a
        // time.
        getView().setVisible(!visible, new String[]{cardEntrySign});
        if (visible) {
            getView().setVisible(false, new String[]{pullSign});
            getView().setVisible(true, new String[]{drawSign});
        } else {
            getView().setVisible(true, new String[]{pullSign});
            getView().setVisible(false, new String[]{drawSign});
        }
        // The cached value records the state just set, and the next click reads it back.
        this.getPageCache().put(cardEntrySign, String.valueOf(!visible));
    }

    /**
     * 筛选条款
     */
    private void filterRedTerm() {
        // The filter is read from filterCache, which is written outside this class; with no cached
        // filter nothing changes and the label keeps its count.
        String filterString = this.getView().getPageCache().get("filterCache");
        if (ObjectUtils.isEmpty(filterString)) {
            return;
        }
        // A TypeReference subclass parses the cached JSON into a RedTermFilter.
        RedTermFilter filter = JSONObject.parseObject(filterString, new TypeReference<RedTermFilter>() {
        });
        CardEntry redCardEntry = this.getControl(RED_TERM_CARD_ENTRY);
        int count = 0;
        for (int i = 0; i < getModel().getEntryRowCount(RED_TERM_CARD_ENTRY); i++) {
            DynamicObject cardEntryRow = getModel().getEntryRowEntity(RED_TERM_CARD_ENTRY, i);
            boolean isInFilterRange = isInFilterRange(cardEntryRow, filter);
            if (isInFilterRange) {
                count++;
            }
            // Rows are hidden rather than deleted, so the grid and card row alignment is kept.
            redCardEntry.setChildVisible(isInFilterRange, i, new String[]{"cardentryrowap"});
        }

        Label label = this.getControl(CARD_ROW_LABEL);
        label.setText(String.format(ResManager.loadKDString("已提取文本(%s)", "ModelContractVarPlugin_17", "conc-cons", new Object[0]), count));
    }

    /**
     * 判断行数据是否在过滤范围内
     *
     * @param cardEntryRow 一行数据
     * @param filter       筛选条件
     * @return 在范围返回true，否则返回false
     */
    private boolean isInFilterRange(DynamicObject cardEntryRow, RedTermFilter filter) {
        // Each Pair holds two answers: its key applies when the row's flag is true, and its value
        // when the flag is false. Example: a restrict-edit pair (true, false) passes restricted
        // rows and hides the others. A no-limit setting passes the check, and a row is shown only
        // when both checks pass.
        boolean isRestrictEdit = cardEntryRow.getBoolean(IS_RESTRICTED_EDIT_CARD);
        boolean isRedTermEdit = cardEntryRow.getBoolean(IS_RED_TERM_CARD);
        Pair<Boolean, Boolean> restrictEditValue = filter.getRestrictEditValue();
        Pair<Boolean, Boolean> redTermValue = filter.getRedTermValue();

        boolean isRestrict;
        if (filter.isNoLimitRestrict()) {
            isRestrict = true;
        } else {
            isRestrict = isRestrictEdit ? restrictEditValue.getKey() : restrictEditValue.getValue();
        }

        boolean isRedTerm;
        if (filter.isNoLimitRedTerm()) {
            isRedTerm = true;
        } else {
            isRedTerm = isRedTermEdit ? redTermValue.getKey() : redTermValue.getValue();
        }

        return isRestrict && isRedTerm;
    }

    private void setManageVariable() {

        // Updates the three counter labels and shows a section only when it has cards; the no-data
        // panel is shown only when all three counts are zero.
        int textCount = getModel().getEntryRowCount("selectedtextcardentry");
        int tableCount = getModel().getEntryRowCount("selectedtablecardentry");
        int termCount = getModel().getEntryRowCount("selectedtermcardentry");

        Label textLabel = this.getControl("selectedtextlabel");
        textLabel.setText(String.format(ResManager.loadKDString("字段 (%s)", "ModelContractVarPlugin_18", "conc-cons", new Object[0]), textCount));
        Label tableLabel = this.getControl("selectedtablelabel");
        tableLabel.setText(String.format(ResManager.loadKDString("表格 (%s)", "ModelContractVarPlugin_19", "conc-cons", new Object[0]), tableCount));
        Label termLabel = this.getControl("selectedtermlabel");
        termLabel.setText(String.format(ResManager.loadKDString("条款 (%s)", "ModelContractVarPlugin_20", "conc-cons", new Object[0]), termCount));

        boolean hasData = textCount > 0 || tableCount > 0 || termCount > 0;
        this.getView().setVisible(!hasData, new String[]{"nodatapanel"});
        this.getView().setVisible(textCount > 0, new String[]{"selectedtextpanel"});
        this.getView().setVisible(tableCount > 0, new String[]{"selectedtablepanel"});
        this.getView().setVisible(termCount > 0, new String[]{"selectedtermpanel"});

    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        // TEXT and TABLE rebuild the shared tree and cache the type. TERM only switches panels and
        // caches its type, since the term cards are built in initManageVariable.
        VariableTypeEnum type = VariableTypeEnum.valuesOf(listboxEvent.getItemId());
        switch (type) {
            case TEXT:
            case TABLE:
                initTextTableTree(type);
                showTextTableVisible(type);
                break;
            case TERM:
                showTermVisible();
                break;
        }
    }

    /**
     * 显示条款面板
     */
    private void showTermVisible() {
        // Caching TERM makes insertSelectedVariable route the insert operation to the current term
        // card.
        getView().getPageCache().put(CURRENT_VARIABLE_TYPE_CACHE, VariableTypeEnum.TERM.getValue());
        this.getView().setVisible(false, new String[]{TEXT_TABLE_FLEX_PANEL});
        this.getView().setVisible(true, new String[]{TERM_FLEX_PANEL});
        this.getView().setVisible(false, new String[]{INSERT_BUTTON_FLEX});
    }

    /**
     * 显示文本表格面板
     */
    private void showTextTableVisible(VariableTypeEnum type) {
        // Caching the type is what search and insertSelectedVariable read to pick the tree and the
        // insert path.
        getView().getPageCache().put(CURRENT_VARIABLE_TYPE_CACHE, type.getValue());
        this.getView().setVisible(true, new String[]{TEXT_TABLE_FLEX_PANEL});
        this.getView().setVisible(false, new String[]{TERM_FLEX_PANEL});
        this.getView().setVisible(true, new String[]{INSERT_BUTTON_FLEX});
    }

    /**
     * 初始化条款卡片
     */
    private void initTermCardEntry() {
        // Rebuilds one term card per enabled term in status C visible to the creating
        // organisation, then clears the dirty flag because the cards are display data.
        this.getModel().deleteEntryData("termcardentry");
        List<Long> termIds = listEnableTerm();
        for (Long termId : termIds) {
            int index = getModel().createNewEntryRow("termcardentry");
            getModel().setValue("msconterm", termId, index);
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * 显示文本变量树形结构
     * 过滤出未禁用的字段和表格类型
     *
     * @param type 要素变量类型
     */
    private void initTextTableTree(VariableTypeEnum type) {
        // With TEXT the tree is single-select, so insertSelectedTextVariable reads its focus node;
        // with TABLE it is multi-select, and insertSelectedTableVariable reads the checked nodes.
        TreeNode srcNode = getTextTableSrcNode(type);
        if (ObjectUtils.isEmpty(srcNode)) {
            return;
        }
        TreeView textTableTree = this.getView().getControl(TEXT_TABLE_TREE);
        textTableTree.deleteAllNodes();
        textTableTree.addNode(srcNode);
        // Any type other than TEXT turns multi-select on.
        textTableTree.setMulti(VariableTypeEnum.TEXT != type);
    }

    /**
     * 获取未禁用的需要展示的树形结构
     *
     * @param type 要素变量类型
     * @return 树形结构
     */
    private TreeNode getTextTableSrcNode(VariableTypeEnum type) {
        // Drops disabled nodes among the root's direct children only; disabled variables inside
        // groups stay. The tree is changed after the cache was written or parsed, so the cached
        // copy keeps them.
        TreeNode srcBillNode = getElementTreeNode(type);
        List<TreeNode> children = srcBillNode.getChildren();
        if (children != null) {
            children.removeIf(TreeNode::isDisabled);
        }
        return srcBillNode;
    }


    /**
     * 列出可用条款
     *
     * @return 条款ID
     */
    private List<Long> listEnableTerm() {
        // Returns an empty list when the creating organisation is empty, so no term cards are
        // built.
        List<Long> result = new ArrayList<>(0x00000010);
        DynamicObject org = (DynamicObject)getModel().getValue("createorg");
        if (ObjectUtils.isEmpty(org)) {
            return result;
        }
        QFilter dataFilter = BaseDataServiceHelper.getBaseDataFilter("mscon_term", (Long)org.getPkValue());
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        DynamicObjectCollection terms = QueryServiceHelper.query("mscon_term", "id,number", new QFilter[]{dataFilter, enable, status});
        return terms.stream().map(term -> term.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取要素树形结构
     *
     * @param type 要素类型
     * @return 要素树形结构
     */
    private TreeNode getElementTreeNode(VariableTypeEnum type) {
        // TEXT uses the textElementTreeNode cache and every other type uses tableElementTreeNode,
        // so TERM shares the table cache.
        String cacheKey = VariableTypeEnum.TEXT == type ? "textElementTreeNode" : "tableElementTreeNode";
        IPageCache pageCache = this.getView().getPageCache();
        String cacheTreeNodeStr = pageCache.getBigObject(cacheKey);
        if (StringUtils.isNotEmpty(cacheTreeNodeStr)) {
            return JSON.parseObject(cacheTreeNodeStr, TreeNode.class);
        }
        TreeNode rootTreeNode = new TreeNode("", "mscon_vardata", MetadataServiceHelper.getDataEntityType("mscon_vardata").getDisplayName().getLocaleValue());
        rootTreeNode.setIsOpened(true);
        DynamicObject org = (DynamicObject)getModel().getValue("createorg");
        // Without an organisation, or without groups below, a root-only tree is returned and not
        // cached, so later calls query again.
        if (ObjectUtils.isEmpty(org)) {
            return rootTreeNode;
        }
        DynamicObjectCollection groups = QueryServiceHelper.query("mscon_vardatatype", "id,number,name,parent,enable", null, "createtime asc");
        if (groups == null || groups.size() <= 0) {
            return rootTreeNode;
        }
        buildTree(rootTreeNode, groups);
        // Only variables of the requested type are loaded; ungrouped ones go directly under the
        // root.
        QFilter varTypeFilter = new QFilter("vartype", QCP.equals, type.getValue());
        DynamicObjectCollection varPool = QueryServiceHelper.query("mscon_vardata", "id,number,name,vartype,group,enable", new QFilter[]{varTypeFilter}, "name");
        for (DynamicObject var : varPool) {
            Object group = var.get("group");
            if (group == null) {
                rootTreeNode.addChild(buildNode(rootTreeNode, var));
            }
        }
        // Places grouped variables of the requested type, then prunes groups left with no
        // variables before the tree is cached.
        fillKeyWordsNodeTree(rootTreeNode, varPool, type);
        // Pruning runs after every variable is placed, so a group is removed only when neither it
        // nor any subgroup holds variables.
        clearEmptyGroupNode(rootTreeNode);
        pageCache.putBigObject(cacheKey, JSON.toJSONString(rootTreeNode));
        return rootTreeNode;
    }

    /**
     * 清理没有要素的分类节点
     *
     * @param rootTreeNode 根节点
     */
    private void clearEmptyGroupNode(TreeNode rootTreeNode) {
        // Prunes groups bottom-up: each child with children is cleaned first, and a child of type
        // GROUP whose children are then empty is removed. Example: G1 holding only an empty G2
        // loses G2 first and is then removed itself. A non-group node with no children returns at
        // once.
        List<TreeNode> children = rootTreeNode.getChildren();
        String type = rootTreeNode.getType();
        if (!"GROUP".equals(type) && ObjectUtils.isEmpty(children)) {
            return;
        }

        // An iterator is used so children can be removed while they are visited.
        Iterator<TreeNode> iterator = children.iterator();
        while (iterator.hasNext()) {
            TreeNode child = iterator.next();
            String childType = child.getType();
            if (!ObjectUtils.isEmpty(child.getChildren())) {
                clearEmptyGroupNode(child);
            }
            // Leaf variables are never removed here; only GROUP nodes can be.
            if ("GROUP".equals(childType) && ObjectUtils.isEmpty(child.getChildren())) {
                iterator.remove();
            }
        }
    }

    /**
     * 递归构建每个关键词分类树
     *
     * @param rootNode       根节点
     * @param varPool        要素池
     * @param currentVarType 当前变量类型
     */
    private void fillKeyWordsNodeTree(TreeNode rootNode, DynamicObjectCollection varPool, VariableTypeEnum currentVarType) {
        // Same placement as the untyped overload but the first level checks the variable type. The
        // recursion calls the untyped overload, which adds the same set because varPool already
        // holds only this type.
        List<TreeNode> children = rootNode.getChildren();
        if (children != null && children.size() != 0) {
            for (TreeNode groupNode : children) {
                String groupId = groupNode.getId();
                if (StringUtils.isNotEmpty(groupId)) {
                    for (DynamicObject var : varPool) {
                        String varType = var.getString("vartype");
                        // Compares the variable's vartype with the enum value; variables of
                        // another type are skipped.
                        if (!currentVarType.getValue().equals(varType)) {
                            continue;
                        }
                        Long group = var.getLong("group");
                        if (group != 0) {
                            String pkValue = String.valueOf(group);
                            if (StringUtils.isNotEmpty(pkValue) && pkValue.equals(groupId)) {
                                TreeNode childNode = buildNode(groupNode, var);
                                groupNode.addChild(childNode);
                            }
                        }
                    }
                }
                // Deeper levels are filled by the untyped overload.
                fillKeyWordsNodeTree(groupNode, varPool);
            }
        }
    }

    /**
     * 显示插入页面
     */
    private void showInsertView() {
        // Switches to the insert page and, on first use, clicks the text item so the tree is built
        // and the type is cached before any search or insert.
        getView().setVisible(false, new String[]{"flexpanelap20"});
        getView().setVisible(true, new String[]{"flexpanelap28"});
        if (ObjectUtils.isEmpty(getView().getPageCache().get(CURRENT_VARIABLE_TYPE_CACHE))) {
            Listbox listbox = this.getControl("variabletype");
            listbox.listboxClick(VariableTypeEnum.TEXT.getValue());
        }

    }

    /**
     * 显示已选页面
     */
    private void showSelectedView() {
        // Returns to the selected page and recounts, since inserts on the insert page add cards.
        getView().setVisible(true, new String[]{"flexpanelap20"});
        getView().setVisible(false, new String[]{"flexpanelap28"});
        setManageVariable();
    }

    private void initSelectedVariable() {
        // Asks for the current bookmarks; the reply goes through onGetAllBookmarks and builds
        // cards only while the built flag is absent.
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        webOffice.getAllBookmarks("initSelectedVariableTree");
    }

    /**
     * 初始化已选变量
     *
     * @param bookMarks 书签
     */
    private void initSelectedVariable(List<String> bookMarks) {
        // 读取标签关系
        initTextAndTableVariable(bookMarks);
        // Text and table cards come from the bookmarks and the mark records, and term cards from
        // termrecord. The flag is then set so later bookmark replies do not rebuild them, and the
        // dirty flag is cleared because the cards are derived data.
        initTermVariable();
        // Setting the flag here is what stops the next bookmark reply from rebuilding the cards;
        // callers that need a rebuild remove it first.
        this.getPageCache().put(INIT_SELECTED_VARIABLE_CACHE, "1");
        setManageVariable();
        getView().updateView("selectedtextcardentry");
        getView().updateView("selectedtablecardentry");
        getView().updateView("selectedtermcardentry");
        //不标记单据动态属性为有值（踩坑）
        getModel().setDataChanged(false);
    }

    /**
     * 初始化文本表格变量
     *
     * @param bookMarks 书签
     */
    private void initTextAndTableVariable(List<String> bookMarks) {
        // Loads the mark records whose markbook is among the live bookmarks with marktype A or B,
        // so records of deleted tables are not shown. Only B records produce cards below.
        DynamicObject[] markRecords = BusinessDataServiceHelper.load("mscon_markrecord",
            "markbook, marktype, markdetail", new QFilter[]{new QFilter("markbook", QCP.in, bookMarks),
            new QFilter("marktype", QCP.in, Arrays.asList("A", "B"))});

        getModel().deleteEntryData("selectedtextcardentry");
        getModel().deleteEntryData("selectedtablecardentry");

        // Text cards are built from the bookmark names themselves, not from mark records.
        createTextSelectedCard(bookMarks);

        for (DynamicObject markRecord : markRecords) {
            String markType = markRecord.getString("marktype");
            DynamicObjectCollection variableDataList = markRecord.getDynamicObjectCollection("markdetail");
            // Each B record becomes one table card listing the names of its variables.
            if ("B".equals(markType)) {
                createTableSelectedCard(markRecord, variableDataList);
            }
        }
    }

    /**
     * 新增表格已选卡片
     *
     * @param markRecord           标签关系数据行
     * @param variableDataList     变量数据
     */
    private void createTableSelectedCard(DynamicObject markRecord,
                                         DynamicObjectCollection variableDataList) {
        // Builds the column list from the record's variables, skipping empty references. Example:
        // variables A and B give selectedtable "A,B" and selectedcolumn "(A、B)".
        List<String> tableColumns = new ArrayList<>();
        for (DynamicObject variableData : variableDataList) {
            DynamicObject varDataDetail = variableData.getDynamicObject("fbasedataid");
            if (ObjectUtils.isEmpty(varDataDetail)) {
                continue;
            }
            tableColumns.add(varDataDetail.getString("name"));
        }

        int rowIndex = getModel().createNewEntryRow("selectedtablecardentry");
        getModel().setValue("tablebookmarknumber", markRecord.getString("markbook"), rowIndex);
        getModel().setValue("selectedtable", String.join(",", tableColumns), rowIndex);

        // The parenthesised list uses a different separator from selectedtable, matching what
        // insertTable writes for new tables.
        getModel().setValue("selectedcolumn", "(" + String.join("、", tableColumns) + ")", rowIndex);
    }

    /**
     * 新增文本已选卡片
     * 书签末段为数字时按变量id匹配，否则按变量编号匹配
     *
     * @param bookMarks 文本变量标记
     */
    private void createTextSelectedCard(List<String> bookMarks) {
        // Reads the variable key after the last underscore of each var_text bookmark. Example:
        // var_text_ab12cd_1234567 yields id 1234567, while var_text_tda_Xyzabc_CON001 yields
        // number CON001.
        Map<String, String> bookMarkToNumber = new HashMap<>(0x00000010);
        Map<String, Long> bookMarkToId = new HashMap<>(0x00000010);
        List<String> textBookmarks = new ArrayList<>(0x00000010);
        for (String bookMark : bookMarks) {
            if (!bookMark.startsWith("var_text")) {
                continue;
            }
            // Takes the text after the final underscore, which is why the bookmark formats used by
            // insertText, insertTextCard and autoInsert all end with the variable id or number.
            String key = bookMark.substring(bookMark.lastIndexOf("_") + 1);
            if (NumberUtils.isDigits(key)) {
                bookMarkToId.put(bookMark, Long.parseLong(key));
            } else {
                bookMarkToNumber.put(bookMark, key);
            }
            textBookmarks.add(bookMark);
        }
        // One query covers both cases by combining the id filter and the number filter with OR.
        QFilter filter = null;
        if (!ObjectUtils.isEmpty(bookMarkToId)) {
            filter = new QFilter("id", "in", bookMarkToId.values());
        }
        if (!ObjectUtils.isEmpty(bookMarkToNumber)) {
            QFilter numberFilter = new QFilter("number", "in", bookMarkToNumber.values());
            if (ObjectUtils.isEmpty(filter)) {
                filter = numberFilter;
            } else {
                filter.or(numberFilter);
            }
        }
        DynamicObjectCollection variables = QueryServiceHelper.query("mscon_vardata", "id,number,name", new QFilter[]{filter});
        Map<String, DynamicObject> numberToDy = new HashMap<>(0x00000010);
        Map<Long, DynamicObject> idToDy = new HashMap<>(0x00000010);

        for (DynamicObject variable : variables) {
            numberToDy.put(variable.getString("number"), variable);
            idToDy.put(variable.getLong("id"), variable);
        }

        // Must-fill settings are read from the main model contract when mainmodelcontractid is set
        // and not "0", and otherwise from this bill.
        Object modelContractId = getModel().getDataEntity().getPkValue();
        String mainModelContractId = getModel().getDataEntity(true).getString("mainmodelcontractid");
        Long modelContId = null;
        if (StringUtils.isNotEmpty(mainModelContractId) && !"0".equals(mainModelContractId)) {
            modelContId = Long.parseLong(mainModelContractId);
        } else {
            modelContId = Long.parseLong(modelContractId.toString());
        }

        // The result maps bookmark to must-fill; bookmarks missing from it leave the checkbox
        // unset.
        Map<String, Boolean> varMustMap = queryModelContractTextVar(modelContId, textBookmarks);

        for (String bookMark : textBookmarks) {
            DynamicObject variable = null;
            String number = bookMarkToNumber.get(bookMark);
            if (!StringUtils.isEmpty(number)) {
                variable = numberToDy.get(number);
            }
            // When a bookmark has an id tail, the variable found by id is used; otherwise the one
            // found by number.
            long id = bookMarkToId.getOrDefault(bookMark, 0L);
            if (id != 0) {
                variable = idToDy.getOrDefault(id, variable);
            }
            // Bookmarks whose variable no longer exists get no card.
            if (ObjectUtils.isEmpty(variable)) {
                continue;
            }
            int rowIndex = getModel().createNewEntryRow("selectedtextcardentry");
            getModel().setValue("textbookmarknumber", bookMark, rowIndex);
            if (variable != null) {
                getModel().setValue("selectedtext", variable.getString("name"), rowIndex);
            }
            Boolean must = varMustMap.get(bookMark);
            if (must != null && must) {
                getModel().setValue(TEXT_BOOKMARK_IS_MUST, must, rowIndex);
            }

        }

    }

    /**
     * 查询合同变量
     * @param modelContractId 模板合同ID
     * @param textBookmarks 过滤的书签
     * @return 书签是否必填
     */
    private Map<String, Boolean> queryModelContractTextVar(Object modelContractId, List<String> textBookmarks) {
        // Loads the variable setting of the given model contract from cache. With no record, every
        // bookmark maps to false. Duplicate keys in either stream make Collectors.toMap throw
        // IllegalStateException.
        DynamicObject varSetting = BusinessDataServiceHelper.loadSingleFromCache("mscon_modelcontract_var",
                "modelcontract,setting_tag",
                new QFilter[]{new QFilter("modelcontract", "=", modelContractId)});
        Map<String, Boolean>  textBookmarkMap = new HashMap<>(0);
        if (varSetting == null) {
            // Without a saved setting, each bookmark is explicitly not required.
            textBookmarkMap = textBookmarks.stream().collect(Collectors.toMap(str -> str, str -> Boolean.FALSE));
            return textBookmarkMap;
        }
        String setting = varSetting.getString("setting_tag");
        JSONObject jsonObject = JSONObject.parseObject(setting);
        // A setting whose setting_tag parses to null returns the empty map, so no card gets the
        // must-fill mark.
        if (jsonObject == null) {
            return textBookmarkMap;
        }
        JSONArray textBookmarkArray = jsonObject.getJSONArray("var_text");
        if (textBookmarkArray != null) {
            List<JSONObject> textJson = textBookmarkArray.stream().map(item -> (JSONObject) item).collect(Collectors.toList());
            // Each entry of the var_text array maps markNumber to markIsMust parsed as a boolean;
            // text other than "true" gives false.
            textBookmarkMap = textJson.stream().collect(Collectors.toMap(item -> item.getString("markNumber"),
                            item -> Boolean.parseBoolean(item.getString("markIsMust"))));
        }
        return textBookmarkMap;
    }

    /**
     * 初始化条款
     */
    private void initTermVariable() {

        // Rebuilds the term cards in termrecord order, one card per row, so card index and
        // termrecord index line up; selectedVariableCardCellDelete depends on that.
        this.getModel().deleteEntryData("selectedtermcardentry");

        DynamicObjectCollection termEntry = getModel().getEntryEntity("termrecord");
        for (DynamicObject term : termEntry) {
            int cardIndex = getModel().createNewEntryRow("selectedtermcardentry");
            getModel().setValue("selectedterm", term.getDynamicObject("term"), cardIndex);
            getModel().setValue("termbookmarknumber", term.getString("termnum"), cardIndex);

        }
    }

    private void selectedVariableCardCellClick(String entryKey, int row) {
        // Reads the clicked card's bookmark from the field that matches its entry and moves the
        // document to that mark.
        String bookMarkKey = getCardEntryBookmarkKey(entryKey);
        String bookmarkNumber = (String)getModel().getValue(bookMarkKey, row);
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        WebOfficeServiceFactory.getWebOfficervice().locate(webOffice, bookmarkNumber);
    }

    private String getCardEntryBookmarkKey(String entryKey) {
        // Text is the default, so any entry key other than table or term reads textbookmarknumber.
        String bookMarkKey = "textbookmarknumber";
        switch (entryKey) {
            case "selectedtablecardentry":
                bookMarkKey = "tablebookmarknumber";
                break;
            case "selectedtermcardentry":
                bookMarkKey = "termbookmarknumber";
                break;
            default:
                break;

        }
        return bookMarkKey;
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Deleting a selected card also removes its document marks, and for terms its termrecord
        // rows, while the rows to delete still exist.
        super.beforeDeleteRow(e);
        String entryKey = e.getEntryProp().getName();
        switch (entryKey) {
            case "selectedtextcardentry":
            case "selectedtablecardentry":
            case "selectedtermcardentry": {
                selectedVariableCardCellDelete(entryKey, e.getRowIndexs());
            }

            break;
            default:
                break;

        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Recounts the three sections after a card is deleted.
        super.afterDeleteRow(e);
        String entryKey = e.getEntryProp().getName();
        switch (entryKey) {
            case "selectedtextcardentry":
            case "selectedtablecardentry":
            case "selectedtermcardentry": {
                setManageVariable();
            }

            break;
            default:
                break;

        }
    }

    private void selectedVariableCardCellDelete(String entryKey, int[] rowIndexs) {
        // Term cards and termrecord rows share indexes because initTermVariable and
        // insertSelectedTermVariable append to both in the same order.
        String bookmarkKey = getCardEntryBookmarkKey(entryKey);


        List<String> bookmarkNumbers = new ArrayList<>(0x00000010);
        for (int rowIndex : rowIndexs) {
            // Runs before the rows go, so their bookmark values are still readable. Term cards
            // also delete the termrecord rows at the same indexes, all at once.
            bookmarkNumbers.add((String)getModel().getValue(bookmarkKey, rowIndex));
        }
        if ("selectedtermcardentry".equals(entryKey)) {
            getModel().deleteEntryRows("termrecord", rowIndexs);
        }
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        webOffice.deleteMarks(bookmarkNumbers);

    }


    private void insertSelectedVariable(BeforeDoOperationEventArgs event) {
        // Routes the insert operation by the cached variable type and then recounts the card
        // sections.
        VariableTypeEnum variableType = VariableTypeEnum.valuesOf(getPageCache().get(CURRENT_VARIABLE_TYPE_CACHE));
        switch (variableType) {
            case TEXT:
                insertSelectedTextVariable(event);
                break;
            case TABLE:
                insertSelectedTableVariable(event);
                // A table insert always cancels the operation, because the document change happens
                // later, when the settings dialog closes under showTableView.
                event.setCancel(true);
                break;
            case TERM:
                insertSelectedTermVariable();
                break;
            default:
                break;
        }
        setManageVariable();
    }

    /**
     * 插入已选条款
     */
    private void insertSelectedTermVariable() {
        // Inserts the current term card's content under bookmark term_<six chars>_<term id>. It
        // then appends a selected card and a termrecord row with the same bookmark, keeping both
        // at matching indexes. With no current term nothing is inserted.
        DynamicObject currentTerm = (DynamicObject)getModel().getValue("msconterm",
            getModel().getEntryCurrentRowIndex("termcardentry"));
        if (ObjectUtils.isEmpty(currentTerm)) {
            return;
        }
        // The id tail matches the format used by term_insert, so both paths produce the same kind
        // of bookmark.
        String bookmarkNumber = "term_" + Uuid8.generateShortUuid().substring(0, 6) + "_" + currentTerm.getLong("id");
        WebOffice office = this.getControl(WEBOFFICEAP);
        office.addMarks(new WebOfficeMark(bookmarkNumber, currentTerm.getString("termcontent")));

        // Card first, then termrecord, each appended once per insert, which keeps their row
        // indexes equal.
        int selectedTermCardIndex = getModel().createNewEntryRow("selectedtermcardentry");
        getModel().setValue("selectedterm", currentTerm, selectedTermCardIndex);
        getModel().setValue("termbookmarknumber", bookmarkNumber, selectedTermCardIndex);

        int termEntryIndex = getModel().createNewEntryRow("termrecord");
        getModel().setValue("term", currentTerm, termEntryIndex);
        getModel().setValue("termnum", bookmarkNumber, termEntryIndex);

    }

    /**
     * 插入已选表格
     * @param event 事件
     */
    private void insertSelectedTableVariable(BeforeDoOperationEventArgs event) {
        // Collects checked table leaves, skipping parent nodes, ids missing from the table tree
        // and GROUP nodes. It then opens the settings dialog; with none left it shows a tip and
        // cancels.
        TreeView tree = this.getView().getControl(TEXT_TABLE_TREE);
        List<Map<String, Object>> selectedNodes = tree.getTreeState().getCheckedNodes();
        if (ObjectUtils.isEmpty(selectedNodes)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请勾选表格可选要素。", "ModelContractVarPlugin_21", "conc-cons", new Object[0]));
            event.setCancel(true);
            return;
        }
        TreeNode srcTreeNode = getElementTreeNode(VariableTypeEnum.TABLE);
        List<TreeNode> tableNodes = new ArrayList<>(0x00000010);
        for (Map<String, Object> selectedNode : selectedNodes) {
            Boolean isParent = (Boolean)selectedNode.get("isParent");
            // 忽略类别
            if (isParent != null && isParent) {
                continue;
            }

            String id = (String)selectedNode.get("id");
            // Nodes are resolved in the cached table tree rather than the tree control, so their
            // type and text come from the built pool.
            TreeNode treeNode = srcTreeNode.getTreeNode(id);
            if (ObjectUtils.isEmpty(treeNode)) {
                continue;
            }
            String nodeType = treeNode.getType();
            // 排除类别
            if (!"GROUP".equals(nodeType)) {
                tableNodes.add(treeNode);
            }
        }
        if (ObjectUtils.isEmpty(tableNodes)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未找到可用表格要素", "ModelContractVarPlugin_22", "conc-cons", new Object[0]));
            event.setCancel(true);
            return;
        }
        // The document is not changed here; insertTableVariable does that when the dialog returns.
        showTableView(tableNodes);
    }

    /**
     * 插入已选字段
     *
     * @param event 事件
     */
    private void insertSelectedTextVariable(BeforeDoOperationEventArgs event) {
        // The text tree is single-select, so the focus node is the chosen variable. No focus, an
        // unknown id or a GROUP node each show a tip and cancel.
        TreeView tree = this.getView().getControl(TEXT_TABLE_TREE);
        Map<String, Object> selectedNode = tree.getTreeState().getFocusNode();
        if (ObjectUtils.isEmpty(selectedNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选可选要素。", "ModelContractVarPlugin_3", "conc-cons", new Object[0]));
            event.setCancel(true);
            return;
        }
        // Resolves the focused id in the cached text tree to get the node's type and data.
        TreeNode srcTreeNode = getElementTreeNode(VariableTypeEnum.TEXT);
        String id = (String)selectedNode.get("id");
        TreeNode treeNode = srcTreeNode.getTreeNode(id);
        if (ObjectUtils.isEmpty(treeNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到节点信息。", "ModelContractVarPlugin_23", "conc-cons", new Object[0]));
            event.setCancel(true);
            return;
        }
        String nodeType = treeNode.getType();
        if ("GROUP".equals(nodeType)) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许插入要素分类。", "ModelContractVarPlugin_5", "conc-cons", new Object[0]));
            event.setCancel(true);
            return;
        }
        insertTextCard(treeNode);
    }

    /**
     * 插入文本变量标签和已选卡片
     *
     * @param treeNode 变量树节点信息
     */
    private void insertTextCard(TreeNode treeNode) {
        // 文本插入元数据
        WebOffice office = this.getControl(WEBOFFICEAP);
        // Loads the variable number from its id, which is stored as node data. It inserts
        // "${name}" under var_text_<six chars>_<number> and adds a text card. A missing id,
        // variable or number adds nothing.
        String varPk = (String)treeNode.getData();
        if (varPk != null) {
            DynamicObject var = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(varPk),
                    "mscon_vardata", "number");
            if (var != null) {
                String number = var.getString("number");
                // 插入元数据到文档
                if (StringUtils.isNotEmpty(number)) {
                    // This path ends the bookmark with the number, unlike insertText, which ends
                    // it with the id; createTextSelectedCard accepts both.
                    String bookmarkNumber = "var_text_" + Uuid8.generateShortUuid().substring(0, 6) + "_" + number;
                    office.addMarks(new WebOfficeMark(bookmarkNumber, "${" + treeNode.getText() + "}"));
                    int index = getModel().createNewEntryRow("selectedtextcardentry");
                    getModel().setValue("textbookmarknumber", bookmarkNumber, index);
                    getModel().setValue("selectedtext", treeNode.getText(), index);
                }
            }
        }
    }

    /**
     * 显示表格设置页面
     *
     * @param checkedLeafNodes 选中要素节点
     */
    private void showTableView(List<TreeNode> checkedLeafNodes) {
        // Sends the same leafData format as showVarSettings to the same dialog, but under the
        // showTableView callback; the caller has already left out GROUP nodes.
        List<Map<String, String>> varList = new ArrayList<>(checkedLeafNodes.size());
        for (TreeNode nodeInfo : checkedLeafNodes) {
            Map<String, String> varInfo = new HashMap<>();
            varInfo.put("id", nodeInfo.getId());
            String text = nodeInfo.getText();
            varInfo.put("text", text);
            varList.add(varInfo);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mscon_vardatasetting");
        parameter.setCustomParam("leafData", varList);
        parameter.setCaption(ResManager.loadKDString("表格设置", "ModelContractVarPlugin_7", "conc-cons", new Object[0]));
        // 设置回调Id
        CloseCallBack tableViewCallBack = new CloseCallBack(this, "showTableView");
        parameter.setCloseCallBack(tableViewCallBack);
        OpenStyle openStyle = new OpenStyle();
        // 模态
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        getView().showForm(parameter);
    }

    /**
     * 插入表格设置
     * @param returnData 返回值
     */
    private void insertTableVariable(Object returnData) {
        // Does nothing when the dialog returns nothing. Otherwise it inserts the table and
        // unchecks every checked node of the text and table tree.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        List<Map<String, String>> insertTables = (List<Map<String, String>>)returnData;
        // 插入变量标签和表格标签
        insertTable(insertTables);
        // 取消勾选
        TreeView tree = this.getView().getControl(TEXT_TABLE_TREE);
        List<Map<String, Object>> selectedNodes = tree.getTreeState().getCheckedNodes();
        // 树形选择后取消勾选状态
        for (Map<String, Object> selectedNode : selectedNodes) {
            String id = (String)selectedNode.get("id");
            tree.uncheckNode(id);
        }

    }

    /**
     * 表格列标签插入，并添加已选卡片
     *
     * @param insertTables   插入表格变量信息
     */
    private void insertTable(List<Map<String, String>> insertTables) {
        // Builds the same two-row document table as the tree-based insertTable: display names as
        // header, "${name}" placeholders below. It then records a table card and a mark record
        // instead of a tree node. The caption here joins every name, not only the first three.
        String bookmarkNumber = "var_table_" + System.currentTimeMillis();
        List<Long> varIds = new ArrayList<>(insertTables.size());
        // 生成二维表格
        String[][] data = new String[2][insertTables.size()];
        // Both joiners get the same names: the comma one fills selectedtable, the other fills
        // selectedcolumn inside parentheses.
        StringJoiner tableCaptionJoiner = new StringJoiner(",");
        StringJoiner tableColumnJoiner = new StringJoiner("、");
        for (int i = 0; i < insertTables.size(); i++) {
            Map<String, String> nodeInfo = insertTables.get(i);
            varIds.add(Long.valueOf(nodeInfo.get("id")));
            String name = nodeInfo.get("name");
            String displayName = nodeInfo.get("displayName");
            data[0][i] = displayName;
            data[1][i] = "${" + name + "}";
            TreeNode tableColNode = new TreeNode(bookmarkNumber, Uuid8.generateShortUuid().substring(0, 8), name);
            tableColNode.setIcon("kdfont kdfont-ziduanmoxing");
            tableCaptionJoiner.add(name);
            tableColumnJoiner.add(name);
        }

        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        webOffice.addTable(bookmarkNumber, data);

        // The card stores the table bookmark so clicks, deletes and initInsertedTree can find the
        // table again.
        int index = getModel().createNewEntryRow("selectedtablecardentry");
        getModel().setValue("selectedtable", tableCaptionJoiner.toString(), index);
        getModel().setValue("selectedcolumn", "(" + tableColumnJoiner + ")", index);
        getModel().setValue("tablebookmarknumber", bookmarkNumber, index);
        // 保存标签关系数据
        saveMarkRecords(bookmarkNumber, varIds, insertTables);

        setManageVariable();
    }

    private void filterTermCardEntry(String searchText) {
        // Shows term cards whose term name contains the search text, case-sensitively. An empty
        // text shows every card, and cards with no term keep their current visibility.
        CardEntry termCardEntry = this.getControl("termcardentry");
        for (int i = 0; i < getModel().getEntryRowCount("termcardentry"); i++) {
            DynamicObject termCardRow = getModel().getEntryRowEntity("termcardentry", i);
            DynamicObject term = termCardRow.getDynamicObject("msconterm");
            if (!ObjectUtils.isEmpty(term)) {
                String name = term.getString("name");
                // Rows are hidden rather than deleted, so clearing the search shows them again.
                termCardEntry.setChildVisible(name.contains(searchText), i, new String[]{"termcardentryrowap"});
            }
        }
    }

    /**
     * 智能提取提示
     *
     * @param bookmarks 书签
     */
    private void showAutoInsertConfirmView(List<String> bookmarks) {
        // Opens the mscon_autoinsert form modally with a show type from the current bookmarks. For
        // type A the attachment URL is passed too. Its result returns through closedCallBack under
        // autoinsertview.
        String confirmViewShowType = getConfirmViewShowType(bookmarks);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mscon_autoinsert");
        showParameter.setCustomParam("showType", confirmViewShowType);
        // Only type A receives the attachment URL.
        if ("A".equals(confirmViewShowType)) {
            showParameter.setCustomParam("url", getAttachFileUrl());
        }

        showParameter.setCloseCallBack(new CloseCallBack(this, "autoinsertview"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 获取智能提取界面类型
     *
     * @param bookmarks 书签
     * @return 界面类型
     */
    private String getConfirmViewShowType(List<String> bookmarks) {
        // Type B when var_text_tda bookmarks exist, type A when the attachment URL does not end
        // with .docx (including the empty URL when no attachment exists), and type C otherwise.
        // Example: a file ending .doc gives A.
        boolean noTdaBookmarks = tdaClearCheck(bookmarks);
        if (!noTdaBookmarks) {
            return "B";
        }
        String url = getAttachFileUrl();
        // The empty string returned for a missing attachment also fails this test, so it yields A.
        if (!url.endsWith(".docx")) {
            return "A";
        }
        return "C";
    }

    /**
     * 执行智能插入
     *
     * @param returnData 返回响应
     */
    private void executeAutoInsert(Object returnData) {
        // Does nothing for an empty result. "insert" runs the extraction, and "clear" asks for
        // bookmarks under executeAutoDelete.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        // The returned value is cast to String, so the form must return an operation key.
        String opKey = (String)returnData;
        if ("insert".equals(opKey)) {
            executeAutoInsert();
        }
        if ("clear".equals(opKey)) {
            WebOffice office = this.getControl(WEBOFFICEAP);
            office.getAllBookmarks("executeAutoDelete");
        }
    }

    /**
     * 执行智能插入
     */
    private void executeAutoInsert() {
        // Parses the attachment into an XDocument, sends it as JSON to the extraction service and
        // inserts the results. A null document shows a tip; for a non-docx file getXDocument has
        // already shown its own error.
        XDocument xDocument = getXDocument(getTdaInsertFileUrl());
        if (xDocument != null) {
            // 调用智能插入方法，返回tda信息
            List<Map<String, Object>> tdaInfos = AIServiceHelper.extractVariablesSite(JSON.toJSONString(xDocument));
            // 插入书签
            autoInsert(tdaInfos);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未解析到附件文件信息。", "ModelContractVarPlugin_25", "conc-cons", new Object[0]));
        }
    }

    /**
     * 执行自动插入
     *
     * @param tdaInfos tda信息
     */
    private void autoInsert(List<Map<String, Object>> tdaInfos) {
        // Same placement rules as autoInsertBookMarks, with extra checks: null results and results
        // lacking start or end are skipped. A success message follows only when at least one mark
        // was placed.
        if (tdaInfos != null) {
            List<WebOfficeMark> marks = new ArrayList<>();
            // 查找tda对应的要素编号拼装标识
            Map<String, Map<String, String>> tdaFieldMapping = getTdaFieldMapping();
            for (Map<String, Object> tdaInfo : tdaInfos) {
                if (tdaInfo == null) {
                    continue;
                }
                String tdaNumber = (String)tdaInfo.get("number");
                Map<String, String> varInfo = tdaFieldMapping.get(tdaNumber);
                if (varInfo != null) {
                    String varNumber = varInfo.get("number");
                    String varName = varInfo.get("name");
                    // Results without a position cannot be placed as a range, so they are passed
                    // over instead of failing on the int cast.
                    if (tdaInfo.get("start") == null || tdaInfo.get("end") == null) {
                        continue;
                    }
                    int start = (int)tdaInfo.get("start");
                    int end = (int)tdaInfo.get("end");
                    String random = RandomStringUtils.randomAlphabetic(6);
                    String bookmarkNumber = "var_text_tda_" + random + "_" + varNumber;
                    // Empty or reversed ranges are skipped, and ranges of two or more characters
                    // start one position later, as in autoInsertBookMarks.
                    if (start < end) {
                        if (end - start >= 2) {
                            start++;
                        }
                        String name = "${" + varName + "}";
                        addMarks(bookmarkNumber, start, end);
                        marks.add(new WebOfficeMark(bookmarkNumber,
                                name));
                    }
                }
            }
            // When no mark was placed, neither the cards nor the user are told; the form simply
            // stays as it was.
            if (marks.size() > 0) {
                WebOffice webOffice = this.getControl(WEBOFFICEAP);
                for (WebOfficeMark mark : marks) {
                    WebOfficeServiceFactory.getWebOfficervice().modifyMark(
                            webOffice,
                            new MarkBook(mark.getField(), "text", mark.getValue()));
                }
                // 已选变量更改
                getPageCache().remove(INIT_SELECTED_VARIABLE_CACHE);
                initSelectedVariable();
                getView().showSuccessNotification(
                        ResManager.loadKDString("已帮您插入文档中所需变量，可在文档中查看。", "ModelContractVarPlugin_24",
                                "conc-cons", new Object[0]));
            }
        } else {
            // 提示异常
            this.getView().showTipNotification(ResManager.loadKDString("智能插入失败", "ModelContractVarPlugin_9", "conc-cons", new Object[0]));
        }
    }

    /**
     * 执行删除tda对应的书签
     *
     * @param bookmarks 书签
     */
    private void executeAutoDelete(List<String> bookmarks) {
        // Removes every var_text_tda mark: its text is replaced with two spaces, it is located
        // through the WebOffice service, and it is deleted with its content. Unlike
        // tdaDeleteAllMarkBooks, it leaves the inserted-variable tree as it is.
        WebOffice office = this.getControl(WEBOFFICEAP);
        for (String bookmark : bookmarks) {
            if (StringUtils.isNotEmpty(bookmark)) {
                if (bookmark.startsWith("var_text_tda")) {
                    office.modifyMarks(Collections.singletonList(new WebOfficeMark(bookmark, "  ")));
                    WebOfficeServiceFactory.getWebOfficervice().locate(office, bookmark);
                    office.deleteSelectedAreaEditBookmark(bookmark);
                }
            }
        }
        // Removing the flag and requesting bookmarks rebuilds the cards without the deleted tda
        // bookmarks.
        getPageCache().remove(INIT_SELECTED_VARIABLE_CACHE);
        initSelectedVariable();
        getView().showSuccessNotification(
                ResManager.loadKDString("清理成功。", "ModelContractVarPlugin_26",
                        "conc-cons", new Object[0]));

    }

    /**
     * 获取附件文件地址
     *
     * @return 附件地址
     */
    private String getAttachFileUrl() {
        // Returns the full attachment URL for the bill, or an empty string when there is no
        // attachment row or building the URL throws. Callers test the result with endsWith, which
        // an empty string supports.
        QFilter filter = new QFilter("finterid", QCP.equals, this.getModel().getDataEntity().getPkValue().toString());
        DynamicObject attachment = BusinessDataServiceHelper.loadSingle("bos_attachment", filter.toArray());
        try {
            if (attachment == null) {
                return "";
            }
            String url = attachment.getString("ffileid");
            // This is a full URL for the confirmation form, while getTdaInsertFileUrl returns a
            // file service real path for parsing.
            return UrlService.getAttachmentFullUrl(url);
        } catch (Exception e) {
            log.info("获取文件URL地址异常" + e);
            return "";
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Clears the red-term change flags each time the form is about to close; setBizChanged
        // returns at once when the model reports no changes.
        super.beforeClosed(e);
        setBizChanged();
    }


    /**
     * 数据有变更时，清除条款分录各属性的bizChanged标记
     */
    private void setBizChanged() {
        // When the model reports changes, clears bizChanged for every redtermentity property on
        // each row, and the bill's own flag for the redtermentity entry.
        boolean changed = getModel().getDataChanged();
        if (!changed) {
            return;
        }
        // Clears the flag for every property of the red-term entry type on every row, so the work
        // grows with properties times rows.
        DynamicObjectType redTermEntryDyType = getModel().getEntryEntity(RED_TERM_ENTRY).getDynamicObjectType();
        for (IDataEntityProperty property : redTermEntryDyType.getProperties()) {
            for (DynamicObject redEntryRow : getModel().getEntryEntity(RED_TERM_ENTRY)) {
                redEntryRow.getDataEntityState().setBizChanged(property.getOrdinal(), false);
            }
        }
        // Clears the bill-level flag for the red-term entry property itself, using that property's
        // ordinal in the bill type.
        getModel().getDataEntity(true).getDataEntityState().setBizChanged(getModel().getDataEntityType().getProperty(RED_TERM_ENTRY).getOrdinal(), false);
    }

    /**
     * 选择相同要素
     * @param changeSet 改变值
     */
    private void selectSameVariable(ChangeData[] changeSet) {
        // Copies the new must-fill value from the changed row to every other text card whose
        // bookmark tail matches, ignoring case. Example: tails X1, x1 and Y: changing the first
        // also sets the second, and Y is left as it is. A null new value or no text cards ends it.
        ChangeData data = changeSet[0];
        Object newValue = data.getNewValue();
        int row = data.getRowIndex();
        if (newValue == null) {
            return;
        }
        boolean must = (boolean) newValue;
        DynamicObjectCollection collection = getModel().getEntryEntity("selectedtextcardentry");
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }

        DynamicObject clickRow = collection.get(row);
        String clickNumber = clickRow.getString("textbookmarknumber");
        // The tail after the last underscore is the variable id or number, so cards of the same
        // variable share it.
        String clickField = clickNumber.substring(clickNumber.lastIndexOf("_") + 1);

        for(DynamicObject entry : collection) {
            String markNumber = entry.getString("textbookmarknumber");
            if (StringUtils.isEmpty(markNumber)) {
                continue;
            }

            String field = markNumber.substring(markNumber.lastIndexOf("_") + 1);
            // seq is one-based, so row + 1 identifies the changed card and seq - 1 addresses the
            // row to update.
            int seq = entry.getInt("seq");
            if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(clickField, field) && row + 1 != seq) {
                getModel().setValue(TEXT_BOOKMARK_IS_MUST, must, seq - 1);
            }
        }
    }
}
