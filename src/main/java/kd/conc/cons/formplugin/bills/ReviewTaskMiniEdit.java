/*
 * Before the review task bill opens, it looks up the review task ids for the source entity and
 * source id passed in custom params. If none are found, opening is cancelled with a "not started"
 * message. Otherwise the last id is opened and the whole list is passed as JSON under
 * navigation_billids.
 */
package kd.conc.cons.formplugin.bills;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.conc.conbs.business.helper.ReviewTaskHelper;

/**
 * 预审任务编辑插件
 */
public class ReviewTaskMiniEdit extends AbstractBillPlugIn {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        BillShowParameter showParameter = (BillShowParameter) e.getFormShowParameter();

        List<Long> reviewTaskIds = getReviewTaskIds(showParameter);
        if(reviewTaskIds.isEmpty()) {
            e.setCancelMessage(ResManager.loadKDString("未发起预审。", "ReviewTaskMiniEdit_0", "conc-cons", new Object[0]));
            e.setCancel(true);
        } else {
            // Opens the last id in the list. For example, ids [5, 8, 9] open 9; the order comes
            // from ReviewTaskHelper.
            showParameter.setPkId(reviewTaskIds.get(reviewTaskIds.size() -1));
            showParameter.setCustomParam("navigation_billids", SerializationUtils.toJsonString(reviewTaskIds));
        }
    }

    private List<Long> getReviewTaskIds(FormShowParameter showParameter) {
        String reviewSourceEntity = (String) showParameter.getCustomParam("reviewsourceentity");
        // The source id arrives as a String and is parsed with Long.parseLong, so a non-numeric
        // value throws. If either param is missing, the list is empty and opening is cancelled.
        String reviewSourceId = (String) showParameter.getCustomParam("reviewsourceid");

        if(reviewSourceEntity != null && reviewSourceId != null) {
            return ReviewTaskHelper.getReviewTaskIds(reviewSourceEntity, Long.parseLong(reviewSourceId));
        }

        return new ArrayList<>();
    }

}
