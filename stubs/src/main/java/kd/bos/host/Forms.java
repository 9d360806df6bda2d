// Stand-in host: opens a form as the platform does (a refusal thrown while its data is made cancels it too). The form's metadata (metadata/<formId>.json) names
// its plug-ins; a list (a ListShowParameter) takes its bill form's "listplugins" and "filters" (field
// path to the base data whose records the quick filter offers). Events, in order: preOpenForm (which
// may cancel: the form does not open and shows the message), registerListener, afterCreateNewData or
// the load of the pk (afterLoadData), beforeBindData, afterBindData, and for a list filterContainerInit.
// A form outside the app metadata (the platform's or another app's) opens as a bare page.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

public final class Forms {
    private static final java.util.Map<String, FormView> OPENED = new java.util.concurrent.ConcurrentHashMap<>();

    private Forms() {
    }

    /** The view opened under the page id, or null. */
    public static FormView opened(String pageId) {
        return pageId == null ? null : OPENED.get(pageId);
    }

    static void clearOpened() {
        OPENED.clear();
    }

    public static FormView show(FormShowParameter parameter, FormView parent) {
        return show(parameter, parent, true, java.util.Collections.emptySet());
    }

    /** Opens the form without the named plug-ins (class names); without preOpen, it opens from
     * registerListener on: behind its plug-ins' open checks. */
    public static FormView show(FormShowParameter parameter, FormView parent, boolean preOpen,
        java.util.Collection<String> leftOut) {
        parameter.setPageId(String.valueOf(Store.nextId()));
        if (parent != null) {
            parameter.setParentFormId(parent.getFormShowParameter().getFormId());
            parameter.setParentPageId(parent.getPageId());
        }
        boolean list = parameter instanceof ListShowParameter;
        String formId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        JSONObject meta = Metadata.form(formId);
        JSONObject layout = list ? Metadata.form(parameter.getFormId()) : null;
        if (layout != null && layout.containsKey("listplugins")) {
            // a list layout of its own (e.g. a tree list): its plug-ins and controls
            meta = layout;
        }
        MainEntityType type = Metadata.find(formId);
        if (type == null) {
            // a form of the platform or another app, outside the app metadata: a bare page
            type = new MainEntityType(formId);
            type.addProperty(new DynamicProperty("id", "long", null, 0L, null));
        }
        FormView view = list ? new ListView((ListShowParameter) parameter, parent, meta, type.getName())
            : new FormView(parameter, parent, meta, type.getName());
        OPENED.put(parameter.getPageId(), view);
        // a lookup list (F7) runs the list plug-ins too, in lookup mode
        JSONArray names = meta == null ? null : meta.getJSONArray(list ? "listplugins" : "plugins");
        for (Object name : names == null ? new JSONArray() : names) {
            if (leftOut.contains(name.toString())) {
                continue;
            }
            view.addPlugin((IFormPlugin) Operations.instance(name.toString()));
        }
        PreOpenFormEventArgs open = new PreOpenFormEventArgs(view, parameter);
        for (IFormPlugin plugin : preOpen ? view.getPlugins() : new ArrayList<IFormPlugin>()) {
            plugin.preOpenForm(open);
            if (open.isCancel()) {
                view.setCancelled(true);
                if (open.getCancelMessage() != null) {
                    view.showErrorNotification(open.getCancelMessage());
                    if (parent != null) {
                        parent.showErrorNotification(open.getCancelMessage());
                    }
                }
                return view;
            }
        }
        DataModel model = new DataModel(view, type);
        view.setModel(model);
        if (list) {
            BillList billList = new BillList();
            billList.setBillFormId(formId);
            view.putControl("billlistap", billList);
        }
        EventObject e = new EventObject(view);
        view.each(plugin -> plugin.registerListener(e));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        model.beginInit();
        if (pk != null && parameter.getStatus() != OperationStatus.ADDNEW) {
            model.load(pk);
            view.each(plugin -> plugin.afterLoadData(e));
        } else if (pk != null && parameter.getCustomParam("iscopy") != null) {
            model.copy(pk);
            view.each(plugin -> plugin.afterCopyData(e));
        } else {
            model.createNewData();
            try {
                view.each(plugin -> plugin.afterCreateNewData(e));
            } catch (KDBizException refused) {
                // a plug-in's refusal while the data is made: the form does not open and shows it
                view.setCancelled(true);
                view.showErrorNotification(refused.getMessage());
                return view;
            }
        }
        model.endInit();
        view.each(plugin -> plugin.beforeBindData(e));
        view.each(plugin -> plugin.afterBindData(e));
        if (list) {
            FilterContainerInitArgs filters = new FilterContainerInitArgs(filterColumns(meta));
            view.getFilterColumns().addAll(filters.getCommonFilterColumns());
            view.each(plugin -> {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).filterContainerInit(filters);
                }
            });
        }
        return view;
    }

    private static List<FilterColumn> filterColumns(JSONObject meta) {
        List<FilterColumn> columns = new ArrayList<>();
        JSONObject filters = meta == null ? null : meta.getJSONObject("filters");
        if (filters != null) {
            for (String field : filters.keySet()) {
                CommonBaseDataFilterColumn column = new CommonBaseDataFilterColumn(field);
                for (DynamicObject record : Store.all(filters.getString(field))) {
                    column.getComboItems().add(new ComboItem(new LocaleString(record.getString("name")),
                        String.valueOf(record.getPkValue())));
                }
                columns.add(column);
            }
        }
        return columns;
    }
}
