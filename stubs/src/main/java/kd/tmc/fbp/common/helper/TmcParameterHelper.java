// Stand-in for the treasury foundation's parameter helper: an organisation's application parameter.
package kd.tmc.fbp.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class TmcParameterHelper {

    public static Object getAppParameter(String appId, Long orgId, String name) {
        return SystemParamServiceHelper.getAppParameter(appId, "08", orgId, name);
    }
}
