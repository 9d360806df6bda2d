// Stand-in host: the driver that does the host's part of a job and no more: records into the store,
// operations invoked as the platform invokes them, forms opened and worked as a user does, and what
// comes back read from the store, the runs and the views.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.WebOffice;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Turns each step of a test into calls on the store, the operations, the conversions and the form
 * views, in the order the platform would make them. reset empties every shared store and cache and
 * logs in as user 0 of org 0. clickItem calls beforeItemClick on each listener and stops at the
 * first one that cancels; only if none cancels does it call itemClick and then run the operation
 * bound to the item. answer takes the matching confirm out of the view before it reaches the
 * plug-ins, so the same confirm cannot be answered twice, and an unknown id throws. f7 and
 * hyperlink give the listeners a chance to cancel before the store is read or the bill is opened.
 */
public final class Driver {
    private Driver() {
    }

    /** Empties the store, the files, the app caches and the record of operations run. */
    public static void reset() {
        Store.clear();
        Files.clear();
        CacheFactory.getCommonCacheFactory().clearDistributeSessionlessCaches();
        Operations.runs().clear();
        Forms.clearOpened();
        AiServer.clear();
        login(0L, 0L);
    }

    public static void login(long userId, long orgId) {
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setOrgId(orgId);
    }

    /** A new, unsaved record of the entity with the given name/value pairs. */
    public static DynamicObject record(String entity, Object... nameValues) {
        DynamicObject obj = new DynamicObject(Metadata.get(entity));
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    /** Stores the record as it is, and gives it back with its id. */
    public static DynamicObject put(DynamicObject obj) {
        Store.save(obj);
        return obj;
    }

    public static DynamicObject put(String entity, Object... nameValues) {
        return put(record(entity, nameValues));
    }

    public static DynamicObject load(String entity, Object pk) {
        return Store.find(entity, pk);
    }

    public static OperationResult invoke(String entity, String opKey, OperateOption option, Object... pks) {
        return Operations.run(opKey, entity, pks, option == null ? OperateOption.create() : option);
    }

    public static OperationResult invoke(String entity, String opKey, OperateOption option, DynamicObject... objs) {
        return Operations.run(opKey, entity, objs, option == null ? OperateOption.create() : option);
    }

    /** Pushes the source bills by the conversion rule; the targets come back saved. */
    public static Conversion.Result push(String ruleId, OperateOption option, Object... srcPks) {
        return Conversion.push(ruleId, option == null ? OperateOption.create() : option, srcPks);
    }

    /** Draws the source bills into the target bill by the conversion rule; the target comes back saved. */
    public static Conversion.Result draw(String ruleId, DynamicObject target, Object... srcPks) {
        return Conversion.draw(ruleId, target, srcPks);
    }

    public static List<Operations.Run> operationsRun() {
        return Operations.runs();
    }

    // ---- forms: what a user does

    /** Opens the form as an opener would; the view comes back cancelled when a plug-in refused it. */
    public static FormView show(FormShowParameter parameter) {
        return Forms.show(parameter, null);
    }

    /** Opens the form behind its open checks (a licence check in preOpenForm): tests of a gated job
     * begin there; the check itself refuses, as show() sees. */
    public static FormView showBehindLicence(FormShowParameter parameter) {
        return showBehindLicence(null, parameter);
    }

    /** Opens, behind its open checks, a form the opener showed (and a check refused), as the opener's child:
     * tests of a job in it begin there. */
    public static FormView showBehindLicence(FormView opener, FormShowParameter parameter) {
        return Forms.show(parameter, opener, false, java.util.Collections.emptySet());
    }

    /** Opens the form without the named plug-ins (class names): a job behind a plug-in's licence check
     * begins behind it. */
    public static FormView showWithout(FormShowParameter parameter, String... leftOut) {
        return Forms.show(parameter, null, true, java.util.Arrays.asList(leftOut));
    }

    /** The web-office editor of the control carries out what the form sent it, in order; its answers
     * reach the form's data listeners. Gives the number of commands carried out. */
    public static int runOffice(FormView view, String controlKey) {
        return ((WebOffice) view.getControl(controlKey)).run();
    }

    /** The user deletes the rows of an entry (its delete-row button). */
    public static void deleteRows(FormView view, String entryKey, int... rows) {
        view.getModel().deleteEntryRows(entryKey, rows);
    }

    public static FormView show(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return show(parameter);
    }

    /** Opens a stored bill for editing. */
    public static FormView edit(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        return show(parameter);
    }

    /** Opens the list of a bill form. */
    public static FormView list(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        return show(parameter);
    }

    public static void setValue(FormView view, String key, Object value, int row) {
        view.getModel().setValue(key, value, row);
    }

    public static void setValue(FormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    /** A click on a button (or another control): its click listeners. */
    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        control.getClickListeners().forEach(l -> l.click(new EventObject(control)));
    }

    /** A click on a toolbar item: beforeItemClick (which may cancel), itemClick, then the operation the
     * metadata binds to the item ("items" of the form: item key to operation key). */
    public static void clickItem(FormView view, String toolbarKey, String itemKey) {
        Toolbar toolbar = view.getControl(toolbarKey);
        JSONObject items = view.getMeta().getJSONObject("items");
        String opKey = items == null ? null : items.getString(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, opKey);
        for (ItemClickListener listener : toolbar.getItemClickListeners()) {
            listener.beforeItemClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        toolbar.getItemClickListeners().forEach(l -> l.itemClick(new ItemClickEvent(toolbar, itemKey, opKey)));
        if (opKey != null) {
            view.invokeOperation(opKey);
        }
    }

    /** The user runs the form's operation (a bound button). */
    public static OperationResult operate(FormView view, String opKey) {
        return view.invokeOperation(opKey);
    }

    /** Answers the view's confirm with that id; it reaches the listener's plug-in (or the plug-ins of the
     * class it names), or every plug-in. */
    public static void answer(FormView view, String callBackId, MessageBoxResult result) {
        for (FormView.Confirm confirm : new ArrayList<>(view.getConfirms())) {
            if (confirm.listener != null && callBackId.equals(confirm.listener.getCallBackId())) {
                view.getConfirms().remove(confirm);
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, callBackId, result);
                view.each(p -> {
                    String type = confirm.listener.getTypeName();
                    if (confirm.listener.getPlugin() == p || confirm.listener.getPlugin() == null
                        && (type == null || type.isEmpty() || type.equals(p.getClass().getName()))) {
                        p.confirmCallBack(event);
                    }
                });
                return;
            }
        }
        throw new IllegalStateException("no confirm " + callBackId);
    }

    /** One tick of a running progress bar: its listeners are polled (onProgress). */
    public static void progress(FormView view, String barKey) {
        ProgressBar bar = view.getControl(barKey);
        try {
            if (bar.isRunning()) {
                new ArrayList<>(bar.getProgressListeners()).forEach(l -> l.onProgress(new ProgressEvent(bar)));
            }
        } catch (KDBizException e) {
            // a refusal thrown from the event is shown, as the platform shows it
            view.showErrorNotification(e.getMessage());
        }
    }

    /** A client callback the view asked for (addClientCallBack) comes due: its plug-ins hear of it. */
    public static void clientCallBack(FormView view, String name) {
        ClientCallBackEvent event = new ClientCallBackEvent(view, name);
        view.each(p -> p.clientCallBack(event));
    }

    /** A custom control raises an event (name and JSON args): the form's plug-ins hear of it. */
    public static void customEvent(FormView view, String key, String eventName, String eventArgs) {
        CustomEventArgs event = new CustomEventArgs(view.getControl(key), key, eventName, eventArgs);
        view.each(p -> p.customEvent(event));
    }

    public static void close(FormView view) {
        view.close();
    }

    /** The user picks the rows (by pk) in a lookup list and confirms: the list returns them and closes. */
    public static void pick(FormView lookUp, Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        lookUp.returnDataToParent(rows);
        lookUp.close();
    }

    /** Opens the picker of a reference field: its listeners may filter or cancel it; the records it
     * offers come back, or null when it was cancelled. */
    public static List<DynamicObject> f7(FormView view, String fieldKey, int row) {
        BasedataEdit edit = view.getControl(fieldKey);
        DynamicProperty property = (DynamicProperty) view.getModel().getProperty(fieldKey);
        String entity = "mref".equals(property.getKind())
            ? property.getItemType().getProperty("fbasedataid").getRefEntity() : property.getRefEntity();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        parameter.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, row, parameter);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
            if (event.isCancel()) {
                return null;
            }
        }
        return Store.load(entity, parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
    }

    /** A click on a hyperlink cell of a list row (the row's pk), with the rows selected; unless a
     * plug-in cancels, the bill opens. */
    public static void hyperlink(FormView list, String fieldName, Object rowPk, Object... selectedPks) {
        BillList billList = list.getControl("billlistap");
        billList.setFocusRowPkId(rowPk);
        billList.getSelectedRows().clear();
        for (Object pk : selectedPks) {
            billList.getSelectedRows().add(new ListSelectedRow(pk));
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(billList, fieldName, 0,
            rowPk == null ? null : new ListSelectedRow(rowPk)));
        list.each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel() && rowPk != null) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(billList.getBillFormId());
            parameter.setPkId(rowPk);
            parameter.setStatus(OperationStatus.EDIT);
            ((ListView) list).showBill(parameter);
        }
    }

    /** Files uploaded to an attachment panel (each a map: uid, name, url, ...); its listeners hear of it. */
    @SafeVarargs
    public static void upload(FormView view, String panelKey, Map<String, Object>... files) {
        AttachmentPanel panel = view.getControl(panelKey);
        List<Object> urls = new ArrayList<>();
        for (Map<String, Object> file : files) {
            panel.addAttachment(file);
            urls.add(file.get("url"));
        }
        UploadEvent event = new UploadEvent(panel, urls.toArray(), panelKey);
        panel.getUploadListeners().forEach(l -> l.upload(event));
        panel.getUploadListeners().forEach(l -> l.afterUpload(event));
    }

    /** The panel's files removed; its listeners hear of it. */
    public static void removeUploads(FormView view, String panelKey) {
        AttachmentPanel panel = view.getControl(panelKey);
        List<Object> urls = new ArrayList<>();
        panel.getAttachmentData().forEach(f -> {
            urls.add(f.get("url"));
            panel.remove(f);
        });
        UploadEvent event = new UploadEvent(panel, urls.toArray(), panelKey);
        panel.getUploadListeners().forEach(l -> l.afterRemove(event));
    }

    // ---- reports

    /** Opens a report form as its app's menu does (the app of the form's metadata), behind its licence
     * check. */
    public static FormView report(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId(Metadata.get(formId).getAppId());
        parameter.setServiceAppId(parameter.getAppId());
        return showBehindLicence(parameter);
    }

    /** The report's query button; false when a plug-in stopped the query. */
    public static boolean query(FormView report) {
        return Reports.query(report);
    }

    /** A click on a hyperlink cell of the report list. */
    public static void reportHyperlink(FormView report, String fieldName, int row) {
        Reports.hyperlink(report, fieldName, row);
    }
}
