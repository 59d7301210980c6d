package kd.sdk.tmc.psd.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.tmc.psd.extpoint.param.PayScheduleInfo;

/**
 * 排款、排票选择默认付款账户时的二次校验扩展
 */
public interface ICheckDefaultAccount {

    /**
     * @param payScheduleInfo 付款排程信息
     * @param defaultAccount  候选的默认账户映射行
     * @return false 不使用该候选，true 使用；null 表示不参与判断
     */
    Boolean validate(PayScheduleInfo payScheduleInfo, DynamicObject defaultAccount);
}
