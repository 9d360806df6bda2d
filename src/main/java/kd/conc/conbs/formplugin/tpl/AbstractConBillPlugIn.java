/*
 * Base for contract bill plugins.
 */
package kd.conc.conbs.formplugin.tpl;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;

/**
 * 合同单据插件基类
 */
public abstract class AbstractConBillPlugIn extends AbstractBillPlugIn {
    /** 页面缓存：暂停值更新事件的处理 */
    private static final String STOP_CHANGE = "stopChange";
    /** 上传变更文件按钮 */
    private static final String BAR_UPCHANGEFILE = "bar_upchangefile";

    /**
     * 代码赋值时是否暂停值更新事件的处理
     */
    protected boolean isStopChange() {
        // True only when the page cache holds exactly "true"; a missing key reads as false.
        return "true".equals(getPageCache().get(STOP_CHANGE));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 上传变更文件：确认后清空合同范本并重新上传
        if (BAR_UPCHANGEFILE.equals(evt.getItemKey())) {
            // Only the confirm box is shown here; the OK answer comes back to this plugin as a
            // confirm callback with id "uploadChangeFile".
            getView().showConfirm(ResManager.loadKDString("上传变更文件将清空合同范本和修改级别，是否继续？",
                    "AbstractConBillPlugIn_0", "conc-conbs"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("uploadChangeFile", this));
        }
    }
}
