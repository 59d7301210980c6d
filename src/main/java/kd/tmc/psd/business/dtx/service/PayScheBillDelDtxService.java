/*
 * Deletes payment schedule bills as an eventual-consistency transaction step. The schedule ids are
 * collected from the models, and the bills are loaded and turned into charge-back records. Those
 * records are sent as JSON to the remote "deletePayBill" service. The local bills are deleted only
 * when that service reports success; any other status raises a business exception.
 */
package kd.tmc.psd.business.dtx.service;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.business.dtx.model.PayScheDelDtxModel;
import kd.tmc.psd.business.dtx.param.PayScheDelDtxParam;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.rpc.bean.ChargeBackInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.RpcStatus;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

public class PayScheBillDelDtxService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(PayScheBillDelDtxService.class);

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        // The framework passes an untyped param, so this cast assumes it is always a
        // PayScheDelDtxParam. The null return means no value is handed to a later step as
        // lastReturn.
        PayScheDelDtxParam dtxParam = (PayScheDelDtxParam) param;
        // 拿到待删除的排程单模型集合
        List<PayScheDelDtxModel> delDtxModels = dtxParam.getDtxParam();
        dealPayScheDelete(delDtxModels);
        return null;
    }

    /**
     * Defaults to also deleting the local bills, so this overload can throw when the remote status
     * is not SUCCESS.
     */
    public PayRpcResult dealPayScheDelete(List<PayScheDelDtxModel> delDtxModels) {
        return dealPayScheDelete(delDtxModels, true);
    }

    public PayRpcResult dealPayScheDelete(List<PayScheDelDtxModel> delDtxModels, boolean delPayScheBill){
        // Null models are dropped here, so the id list can be shorter than the input list.
        List<Long> ids = delDtxModels.stream().filter(Objects::nonNull)
                .map(model -> model.getPayScheId())
                .collect(Collectors.toList());
        logger.info(String.format("排程单删除需要进行删除服务的排程单: %s", LoggerPrintHelper.printObjectLoggerByToString(ids)));
        DynamicObject[] payScheBills = TmcDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        // Each loaded bill becomes one charge-back record, so the request covers only the bills
        // that the load returned.
        List<ChargeBackInfo> infos = Arrays.stream(payScheBills).map(PayScheHelper::createChargeBackInfo)
                .collect(Collectors.toList());
        logger.info("执行删除微服务 payScheDel 调用，请求报文:{}", LoggerPrintHelper.printObjectLoggerByToString(infos));
        // The remote method takes one JSON-array string and returns a JSON string, which is cast
        // and then parsed into PayRpcResult.
        String invokeResult = (String) DispatchServiceHelper.invokeBizService("fi", "cas",
                "payScheService", "deletePayBill", new Object[]{JSON.toJSONString(infos)});
        PayRpcResult rpcResult = JSON.parseObject(invokeResult, PayRpcResult.class);
        logger.info("执行删除微服务 payScheDel 调用，响应报文:{}", LoggerPrintHelper.printObjectLoggerByToString(rpcResult));

        // With false, a failed status is returned without throwing and without any local delete,
        // so the caller must check the status.
        if (delPayScheBill) {
            this.afterCallServiceDoThing("payScheDel", rpcResult, ids);
        }
        return rpcResult;
    }


    /**
     * 远程调用结算中心接口之后需要做的逻辑
     * @param microServiceName 微服务名称
     * @param rpcResult 微服务返回响应结果
     * @param ids 排程单Id集合
     */
    private void afterCallServiceDoThing(String microServiceName, PayRpcResult rpcResult, List<Long> ids) {
        logger.info(String.format("排程单%s服务操作结果:%s", microServiceName, LoggerPrintHelper.printObjectLoggerByJSON(rpcResult)));
        if(RpcStatus.SUCCESS == rpcResult.getStatus()){
            // 处理排程单删除
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("psd_schedulebill"), ids.toArray());
        }
        // The exception carries the remote error message out of execute, which fails this
        // transaction step.
        if(RpcStatus.SUCCESS != rpcResult.getStatus()){
            throw new KDBizException(rpcResult.getErrMsg());
        }
    }

}
