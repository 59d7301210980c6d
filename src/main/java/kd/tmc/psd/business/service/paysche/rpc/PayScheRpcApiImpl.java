package kd.tmc.psd.business.service.paysche.rpc;

import kd.tmc.psd.common.helper.PsdParameterHelper;

/**
 * 付款排程对外接口
 */
public class PayScheRpcApiImpl {

    /**
     * 排程单保存是否使用操作 save_cp（付款排程应用自定义参数 saveCp 为 true 时），否则使用 save
     */
    public static boolean getsaveCp() {
        return Boolean.parseBoolean(PsdParameterHelper.getAppCustomParameter("saveCp"));
    }
}
