// Stand-in host: an open form. It holds the model, page cache, controls by key and the plug-ins bound
// to the form in the metadata ("plugins"; a list's are its bill form's "listplugins"), fires their
// events, and records what a user would see: messages, confirms, forms shown, data returned, whether
// it closed. Forms are opened by Forms.show; the user's actions are the Driver's.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.exception.KDBizException;

public class FormView implements IFormView {
    /** A confirm raised on the view, waiting for its answer. */
    public static final class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.message = message;
            this.options = options;
            this.listener = listener;
        }
    }

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.",
        "kd.bos.report.", "kd.bos.form.container.", "kd.bos.form.cardentry.", "kd.bos.ext.form.control."};

    private final FormShowParameter showParameter;
    private final FormView parent;
    private final JSONObject meta;
    private final String entityId;
    private final PageCache pageCache;
    private DataModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final List<String> actions = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private boolean cancelled;

    protected FormView(FormShowParameter showParameter, FormView parent, JSONObject meta, String entityId) {
        this.showParameter = showParameter;
        this.parent = parent;
        this.meta = meta == null ? new JSONObject() : meta;
        this.entityId = entityId;
        this.pageCache = new PageCache(showParameter.getPageId());
    }

    void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    void putControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key.toLowerCase(), control);
    }

    /** A list's quick-filter columns, as its plug-ins left them. */
    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    void setModel(DataModel model) {
        this.model = model;
    }

    void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /** Tells every plug-in of the view, in their order. */
    public void each(Consumer<IFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public JSONObject getMeta() {
        return meta;
    }

    // ---- read back

    public List<String> getMessages() {
        return messages;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    /** The forms this view showed, in order, whether or not they opened. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The views this view opened. */
    public List<FormView> getChildren() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    /** True when a plug-in cancelled the opening (preOpenForm). */
    public boolean isCancelled() {
        return cancelled;
    }

    /** Visible unless hidden by the code, or in the metadata ("hidden"). */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, meta.getJSONArray("hidden") == null || !meta.getJSONArray("hidden").contains(key));
    }

    public boolean isEnabled(String key) {
        return enable.getOrDefault(key, true);
    }

    public boolean isEnabled(String key, int row) {
        return enable.getOrDefault(key + "#" + row, isEnabled(key));
    }

    /** Form actions asked of the client: client callbacks, urls opened or downloaded, views refreshed. */
    public List<String> getActions() {
        return actions;
    }

    // ---- IFormView

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageCache.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    /** The control of the key: as the metadata's "controls" name it, or the edit of a field; else null. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key.toLowerCase());
        if (control == null) {
            control = newControl(key);
            if (control == null) {
                return null;
            }
            putControl(key, control);
        }
        return (T) control;
    }

    private Control newControl(String key) {
        JSONObject declared = meta.getJSONObject("controls");
        String kind = declared == null ? null : declared.getString(key);
        if (kind != null) {
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    return (Control) Class.forName(pkg + kind).getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException e) {
                    // next package
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(kind, e);
                }
            }
            throw new IllegalStateException("control " + kind);
        }
        DynamicProperty p = model == null ? null : (DynamicProperty) model.getProperty(key);
        if (p == null) {
            return null;
        }
        FieldEdit edit = "mref".equals(p.getKind()) ? new MulBasedataEdit()
            : "ref".equals(p.getKind()) ? new BasedataEdit() : new FieldEdit();
        edit.setFieldKey(key);
        return edit;
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void setEnable(Boolean on, String... keys) {
        for (String key : keys) {
            enable.put(key, on);
        }
    }

    @Override
    public void setEnable(Boolean on, int row, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + row, on);
        }
    }

    /**
     * Every kind of message, including tips, errors and success notices, goes into this one list,
     * so the read-back cannot tell them apart; the platform shows each kind in its own style on
     * the client.
     */
    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, listener));
    }

    /**
     * The confirm type is dropped here, so a test cannot see which kind of dialog was asked for,
     * while the platform uses the type to choose how the dialog looks.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /**
     * The detail text and the custom button names are dropped; only the message, options and
     * listener are kept for the read-back.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        FormView child = Forms.show(parameter, this);
        if (!child.isCancelled()) {
            children.add(child);
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (which may cancel), the operation bound in the metadata with its plug-ins and
     * validators (or a form-only operation: refresh reloads, close closes), afterDoOperation, and the
     * result's message unless a plug-in hid it. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        try {
            return runOperation(operateKey, option);
        } catch (KDBizException e) {
            // a plug-in's refusal thrown from its events: shown, and the operation stops
            messages.add(e.getMessage());
            OperationResult failed = new OperationResult();
            failed.setSuccess(false);
            return failed;
        }
    }

    private OperationResult runOperation(String operateKey, OperateOption option) {
        FormOperate operate = new DefaultDynamicFormOperate(operateKey, option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                if (before.getCancelMessage() != null) {
                    messages.add(before.getCancelMessage());
                }
                OperationResult cancelled = new OperationResult();
                cancelled.setSuccess(false);
                return cancelled;
            }
        }
        OperationResult result = doOperation(operateKey, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        each(plugin -> plugin.afterDoOperation(after));
        if (result.isShowMessage() && result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        return result;
    }

    /** The operation itself: the entity's operation on the record, or a form-only one. */
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        OperationResult result;
        DynamicObject data = model.getDataEntity(true);
        if (model.getDataEntityType().getOperation(operateKey) != null) {
            result = Operations.run(operateKey, model.getDataEntityType().getName(), new DynamicObject[] {data}, option);
            if (result.isSuccess()) {
                reload();
            }
        } else {
            result = new OperationResult();
            actions.add("operation " + operateKey);
            if ("refresh".equals(operateKey)) {
                reload();
            } else if ("close".equals(operateKey)) {
                close();
            }
        }
        return result;
    }

    /** The stored record again, when there is one. */
    private void reload() {
        Object pk = model.getDataEntity().getPkValue();
        if (Store.find(model.getDataEntityType().getName(), pk) != null) {
            model.load(pk);
        }
    }

    /** Binds the whole view again: beforeBindData, then afterBindData of the form's plug-ins. */
    @Override
    public void updateView() {
        actions.add("updateView");
        EventObject e = new EventObject(this);
        each(plugin -> plugin.beforeBindData(e));
        each(plugin -> plugin.afterBindData(e));
    }

    @Override
    public void updateView(String key) {
        // Only recorded: no bind events fire and nothing is redrawn for this key, unlike the
        // whole-view updateView above, which runs beforeBindData and afterBindData.
        actions.add("updateView " + key);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void sendFormAction(IFormView view) {
        actions.add("sendFormAction " + view.getPageId());
    }

    @Override
    public void addClientCallBack(String callBackId, int delay) {
        // The delay is ignored and the callback never fires by itself, so the plug-in's callback
        // handling runs only if something calls it; the platform has the client call back after
        // the delay.
        actions.add("clientCallBack " + callBackId);
    }

    @Override
    public void openUrl(String url) {
        actions.add("openUrl " + url);
    }

    @Override
    public void download(String url) {
        actions.add("download " + url);
    }

    @Override
    public Object getActionResult() {
        return new ArrayList<>(actions);
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    /** beforeClosed (which may cancel or stop the check); a bill with unsaved changes asks first and
     * stays open; else the view closes and its close callback reaches the opener's plug-ins. */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        each(plugin -> plugin.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        if (before.isCheckDataChange() && model != null && model.getDataEntityType() instanceof BillEntityType
            && model.getDataChanged()) {
            confirms.add(new Confirm("检测到您有更改内容，是否不保存直接退出？", MessageBoxOptions.YesNo, null));
            return;
        }
        closed = true;
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            parent.each(plugin -> {
                if (callBack.getPlugin() != null ? callBack.getPlugin() == plugin
                    : plugin.getClass().getName().equals(callBack.getClassName())) {
                    plugin.closedCallBack(event);
                }
            });
        }
    }
}
