/*
 * Deletes payment schedule bills by turning each selected bill into a PayScheDelDtxModel and
 * passing the whole batch to PayScheBillDelDtxService in one call. getSelector widens the set of
 * loaded fields so the bill carries its amount, settlement, draft, source and entry data. process
 * itself reads only id, splitno and issplit. Any status other than success aborts the operation
 * with the error message returned by the delete call.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.dtx.model.PayScheDelDtxModel;
import kd.tmc.psd.business.dtx.service.PayScheBillDelDtxService;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.RpcStatus;

public class PayScheDelService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayScheDelService.class);

    @Override
    public List<String> getSelector(){
        // Starts from the parent's field list and appends to it, so the base fields stay loaded;
        // each added name must match a field key of the bill.
        List<String> selector = super.getSelector();
        selector.add("schedulstatus");
        selector.add("scheduleeditnum");                    //变更次数
        selector.add("expectdate");                         //预计付款日期
        selector.add("currency");                   //币种
        selector.add("fundflowitem");
        selector.add("amount");                                   //申请金额
        selector.add("settletype");                        //结算方式
        selector.add("acctbank");                           //收款银行账户
        selector.add("paymentchannel");
        selector.add("draftamt");
        selector.add("draftpaymethod");
        selector.add("draftsettletype");
        selector.add("draftno");
        selector.add("applyamt");
        selector.add("balanceamt");
        selector.add("payid");
        selector.add("payentryid");
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        selector.add("sourcebillentryid");
        selector.add("acctbanktype");
        selector.add("scheduletotalamt");
        selector.add("paymentno");
        selector.add("draftpaystatus");
        selector.add("paybillstatus");
        selector.add("nopayamt");
        selector.add("batchnum");
        selector.add("entrys");
        selector.add("e_payid");
        selector.add("e_payentryid");
        selector.add("e_billtype");
        selector.add("paycurrency");
        selector.add("draftpaychannel");
        selector.add("exchangerate");
        selector.add("exratetable");
        selector.add("waitpayamt");
        selector.add("transferpost");
        selector.add("issplit");//是否拆分单据
        selector.add("isexistchangedate");
        selector.add("splitno");                                        //拆分单号
        selector.add("prescheduleid");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Sized to the input length, but empty bills are skipped, so the list can end up shorter.
        List<PayScheDelDtxModel> delDtxModels = new ArrayList<>(dataEntities.length);
        for (DynamicObject payScheBill : dataEntities) {
            // An empty bill is passed over rather than failing the whole batch.
            if (!EmptyUtil.isEmpty(payScheBill)) {
                PayScheDelDtxModel delDtxModel = new PayScheDelDtxModel();
                delDtxModel.setPayScheId(payScheBill.getLong("id"));
                // A bill counts as split when splitno is non-empty by EmptyUtil's test; a null
                // splitno never reaches that test and maps to false through orElseGet.
                boolean isSplit = Optional.ofNullable(payScheBill.getString("splitno"))
                        .map(EmptyUtil::isNoEmpty)
                        .orElseGet(() -> false);
                delDtxModel.setSplit(isSplit);
                // issplit is a separate flag from splitno and is passed on unchanged as the
                // diff-split marker, so a bill can carry either flag without the other.
                boolean isDiffSplit = payScheBill.getBoolean("issplit");
                delDtxModel.setDiffSplit(isDiffSplit);
                delDtxModels.add(delDtxModel);
            }
        }
        PayScheBillDelDtxService dtxService = new PayScheBillDelDtxService();
        // All models go in a single call, with false as the second argument.
        PayRpcResult rpcResult = dtxService.dealPayScheDelete(delDtxModels, false);
        // Compared by reference against the enum constant; any other status becomes a
        // KDBizException carrying the RPC error text, which stops the operation.
        if (RpcStatus.SUCCESS != rpcResult.getStatus()) {
            throw new KDBizException(rpcResult.getErrMsg());
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Adds nothing beyond the parent's after-processing.
        super.afterProcess(dataEntities);
    }
}
