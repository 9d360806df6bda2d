// Stand-in of the host platform (kd.bos): who is working, in which org; the driver sets it.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private long orgId;
    private String userName = "";
    private String globalSessionId = "session-1";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Tenant and account are fixed strings in this stub, unlike the platform, which gives those of
     * the current request.
     */
    public String getTenantId() {
        return "tenant";
    }

    public String getAccountId() {
        return "account";
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
