/*
 * Reads settings of the psd application, found by its app number: custom parameters from the
 * cached app-wide map, and boolean parameters per organization.
 */
package kd.tmc.psd.common.helper;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 付款排程应用参数
 */
public class PsdParameterHelper {

    private static final String APP_NUMBER = "psd";

    /**
     * 付款排程应用的自定义参数值，未设置时为 null
     */
    public static String getAppCustomParameter(String key) {
        AppCustomParam param = new AppCustomParam();
        param.setAppId(AppMetadataCache.getAppInfo(APP_NUMBER).getId());
        return SystemParamServiceHelper.loadAppCustomParameterFromCache(param).get(key);
    }

    /**
     * 组织的付款排程应用参数（布尔），未设置时为 false
     */
    public static boolean getAppBoolParameter(Long orgId, String key) {
        Object value = SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo(APP_NUMBER).getId(), "08", orgId, key);
        // Only the text true, in any letter case, gives true; null or any other text gives false.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
