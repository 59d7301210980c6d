// Stand-in for the host platform's request context: tenant, organisation and user from the store file's parameters.context.
package kd.bos.context;

import com.alibaba.fastjson.JSONObject;

import host.Store;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getTenantId() {
        return context().getString("tenantId");
    }

    public long getOrgId() {
        return context().getLongValue("orgId");
    }

    public long getUserId() {
        return context().getLongValue("userId");
    }

    private static JSONObject context() {
        JSONObject context = Store.parameters().getJSONObject("context");
        return context == null ? new JSONObject() : context;
    }
}
