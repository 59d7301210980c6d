/*
 * Three outcomes shared by PayRpcResult and PayScheFixResult.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

/**
 * 资金微服务调用结果状态：成功、失败（未处理，保留原状态）、回滚（已撤销，回到已排程）
 */
public enum RpcStatus {
    SUCCESS,
    ERROR,
    ROLLBACK
}
