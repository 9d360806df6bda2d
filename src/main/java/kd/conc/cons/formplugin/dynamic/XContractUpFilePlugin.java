/*
 * A file-upload dialog for creating a contract. The inteldraw option stays disabled until a file
 * lands in attachmentpanelap, and removing a file disables and unchecks it again. On btnok, the
 * panel's attachments and the option are wrapped in a ContractCreateData, serialized to JSON under
 * the "data" key, returned to the parent view, and the dialog closes.
 */
package kd.conc.cons.formplugin.dynamic;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.conc.conbs.common.pojo.ContractCreateData;

public class XContractUpFilePlugin extends AbstractFormPlugin implements ClickListener, UploadListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = this.getControl("btnok");
        button.addClickListener(this);
        AttachmentPanel panel = this.getControl("attachmentpanelap");
        panel.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The option starts disabled because the panel is empty on open.
        this.getView().setEnable(false, "inteldraw");
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        if ("attachmentpanelap".equalsIgnoreCase(callbackKey)) {
            // Only uploads into attachmentpanelap enable the option.
            this.getView().setEnable(true, "inteldraw");
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        if ("attachmentpanelap".equalsIgnoreCase(callbackKey)){
                // Any removal disables and unchecks the option, even when other files remain in
                // the panel.
                this.getView().setEnable(false, "inteldraw");
                this.getModel().setValue("inteldraw",false);
        }
    }
    @Override
    public void click(EventObject e){
        super.click(e);
        Control control = (Control)e.getSource();
        if ("btnok".equalsIgnoreCase(control.getKey())){
            HashMap<String, Object> returnMap = new HashMap<>();
            AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            ContractCreateData data = null;
            // With no attachments the user gets a tip, and the dialog stays open without returning
            // anything.
            if (attachmentData == null || attachmentData.size()<=0){
                this.getView().showTipNotification(ResManager.loadKDString("请上传文件。", "XContractUpFilePlugin_0", "conc-cons"));
                return;
            }
            Object inteldraw = this.getModel().getValue("inteldraw");
            // Boolean.TRUE.equals treats a null value as false. The flag is passed both to the
            // constructor and as an inteldraw entry in the data map.
            if (Boolean.TRUE.equals(inteldraw)) {
                data = new ContractCreateData(null,null,true,attachmentData);
                Map<String, Object> map= new HashMap<>();
                map.put("inteldraw",true);
                data.setData(map);
            }else {
                data = new ContractCreateData(null,null,attachmentData);
            }
            // The parent receives the JSON string, not the object itself.
            String attaStr = JSON.toJSONString(data);
            returnMap.put("data", attaStr);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

}
