package kd.sdk.tmc.psd.extpoint.task;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 付款信息二开字段组装扩展：为推送付款的排程单附加二开字段
 */
public interface IAssemblySecondaryDevFields {

    /**
     * @param payScheBill 排程单
     * @return 二开字段名与值；null 表示不附加
     */
    Map<String, Object> assemblySecondaryDevFields(DynamicObject payScheBill);
}
