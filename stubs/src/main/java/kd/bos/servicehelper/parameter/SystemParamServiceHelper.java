// Stand-in for the host platform's parameter service: reads the store file's parameter section.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.entity.param.AppCustomParam;

public class SystemParamServiceHelper {

    /** parameters.app.&lt;appId&gt;.&lt;orgId&gt;.&lt;name&gt;, else the app's default under org "0". */
    public static Object getAppParameter(String appId, String viewType, Long orgId, String name) {
        JSONObject app = section("app").getJSONObject(appId);
        if (app == null) {
            return null;
        }
        JSONObject org = app.getJSONObject(String.valueOf(orgId));
        if (org != null && org.containsKey(name)) {
            return org.get(name);
        }
        JSONObject defaults = app.getJSONObject("0");
        return defaults == null ? null : defaults.get(name);
    }

    /** parameters.custom.&lt;appId&gt;: the application's custom parameters. */
    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> values = new HashMap<>();
        JSONObject custom = section("custom").getJSONObject(param.getAppId());
        if (custom != null) {
            custom.forEach((k, v) -> values.put(k, v == null ? null : v.toString()));
        }
        return values;
    }

    private static JSONObject section(String name) {
        JSONObject section = Store.parameters().getJSONObject(name);
        return section == null ? new JSONObject() : section;
    }
}
