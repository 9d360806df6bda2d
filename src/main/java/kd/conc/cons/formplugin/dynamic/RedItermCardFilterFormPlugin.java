/*
 * Edits a red-term filter that the parent view keeps as JSON in its page cache under filterCache.
 * On new data, initFilter turns the stored flag pairs into two radio-style values. On confirm,
 * setReturnData turns the chosen values back into a RedTermFilter, overwrites the same cache entry
 * and has the parent run its filterredterm operation. The parent's resulting actions are then
 * pushed to its root page, and this form closes.
 */
package kd.conc.cons.formplugin.dynamic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.conc.conbs.common.pojo.Pair;
import kd.conc.cons.common.pojo.RedTermFilter;

public class RedItermCardFilterFormPlugin extends AbstractFormPlugin {

    private static final String CONFIRM = "confirm";
    //限制修改分组，1：不限制（默认）
    private static final String ALLOW_MODIFY_GROUP = "allowmodifygroup";
    //红线项分组，A：不限制（默认）
    private static final String RED_TERM_GROUP = "redtermgroup";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    private void initFilter() {
        IFormView parentView = getView().getParentView();
        if (ObjectUtils.isEmpty(parentView)) {
            return;
        }
        // With no parent or no cached filter nothing is preset, so both fields keep their
        // defaults.
        String filterString = parentView.getPageCache().get("filterCache");
        if (StringUtils.isEmpty(filterString)) {
            return;
        }
        RedTermFilter filter = JSONObject.parseObject(filterString, new TypeReference<RedTermFilter>() {
        });
        String allowModifyGroupValue = "1";
        // Each pair maps to one value: key true gives "2" and value true gives "3". The value side
        // is checked last and wins, so (true, true) ends as "3".
        if (filter.getRestrictEditValue().getKey()) {
            allowModifyGroupValue = "2";
        }
        if (filter.getRestrictEditValue().getValue()) {
            allowModifyGroupValue = "3";
        }
        this.getModel().setValue(ALLOW_MODIFY_GROUP, allowModifyGroupValue);

        String redTermGroupValue = "A";
        // The red-term pair maps onto A, B and C in the same way, again with the value side taking
        // precedence.
        if (filter.getRedTermValue().getKey()) {
            redTermGroupValue = "B";
        }
        if (filter.getRedTermValue().getValue()) {
            redTermGroupValue = "C";
        }
        this.getModel().setValue(RED_TERM_GROUP, redTermGroupValue);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initFilter();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (CONFIRM.equals(operateKey)) {
            setReturnData();
            this.getView().invokeOperation("close");
        }
    }

    private void setReturnData() {
        IFormView parentView = getView().getParentView();
        if (ObjectUtils.isEmpty(parentView)) {
            return;
        }
        RedTermFilter filter = new RedTermFilter();

        String allowModifyGroup = (String) this.getModel().getValue(ALLOW_MODIFY_GROUP);
        String redTermGroup = (String) this.getModel().getValue(RED_TERM_GROUP);

        //设值
        filter.setNoLimitRestrict("1".equals(allowModifyGroup));
        filter.setNoLimitRedTerm("A".equals(redTermGroup));
        // This is the inverse of initFilter: "2" becomes (true, false), "3" becomes (false, true),
        // and "1" becomes (false, false) with the no-limit flag set.
        filter.setRestrictEditValue(new Pair<>("2".equals(allowModifyGroup), "3".equals(allowModifyGroup)));
        filter.setRedTermValue(new Pair<>("B".equals(redTermGroup), "C".equals(redTermGroup)));
        // Overwrites the parent's cached filter, which initFilter reads when this form is created
        // again.
        parentView.getPageCache().put("filterCache", JSON.toJSONString(filter));
        sendFormActionByWS();
    }

    /**
     * 利用websocket 异步调用操作
     */
    public void sendFormActionByWS() {
        IFormView parentView = this.getView().getParentView();
        // Expects a parent view; setReturnData only calls this after its own check. The operation
        // runs on the parent first so that getActionResult below holds the actions it produced.
        parentView.invokeOperation("filterredterm");
        Map<String, Object> arg = new HashMap<>(4);
        arg.put("pageId", parentView.getPageId());
        arg.put("actions", parentView.getActionResult());
        Map<String, Object> commandMain = new HashMap<>(4);
        commandMain.put("a", "sendDynamicFormAction");
        commandMain.put("p", Collections.singletonList(arg));
        // The command addresses the parent's page by pageId, while the push message itself is
        // scoped to the root page of the parent's main view.
        PushMessage message = new PushMessage(PushMessageRange.RootPage, parentView.getMainView().getPageId(), SerializationUtils.toJsonString(Collections.singleton(commandMain)));
        PushServiceHelper.push(message);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }
}
