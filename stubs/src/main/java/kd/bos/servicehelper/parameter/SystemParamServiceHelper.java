// Stand-in for the host platform's parameter service: reads the store file's parameter section.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;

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

    /**
     * Each organisation's parameters of the app (its defaults under org "0" overlaid by its own), keyed by
     * organisation id; an organisation is left out when the app has neither.
     */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        JSONObject app = section("app").getJSONObject(param.getAppId());
        for (Long orgId : orgIds) {
            JSONObject defaults = app == null ? null : app.getJSONObject("0");
            JSONObject own = app == null ? null : app.getJSONObject(String.valueOf(orgId));
            if (defaults == null && own == null) {
                continue;
            }
            Map<String, Object> values = new HashMap<>();
            if (defaults != null) {
                values.putAll(defaults);
            }
            if (own != null) {
                values.putAll(own);
            }
            result.put(String.valueOf(orgId), values);
        }
        return result;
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
