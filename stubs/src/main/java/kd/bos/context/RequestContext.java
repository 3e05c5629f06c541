/*
 * Stand-in for the host platform's request context: one context for the whole process, whose
 * user, tenant and account the host sets before it calls the adapter.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private volatile String userName;
    private volatile String tenantId;
    private volatile String accountId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
