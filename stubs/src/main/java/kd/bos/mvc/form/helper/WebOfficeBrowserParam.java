// Stand-in of the host platform (kd.bos): what the web-office browser page opens: a bill of a form,
// in a status, with custom parameters.
package kd.bos.mvc.form.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;

public class WebOfficeBrowserParam {
    private final String formId;
    private String pkId;
    private boolean hideAddressBar;
    private BillOperationStatus status = BillOperationStatus.EDIT;
    private Map<String, Object> params = new HashMap<>();

    public WebOfficeBrowserParam(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public boolean isHideAddressBar() {
        return hideAddressBar;
    }

    public void setHideAddressBar(boolean hideAddressBar) {
        this.hideAddressBar = hideAddressBar;
    }

    public BillOperationStatus getStatus() {
        return status;
    }

    public void setStatus(BillOperationStatus status) {
        this.status = status;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
