/*
 * Splits payment schedule bills into the part already handled and the remaining difference.
 * dealDiffSplitOfPaySche fully reloads each bill and clones it. createDiffSplitDataOfDy then turns
 * the clone into a new unscheduled bill for the remainder and cuts the original down to the
 * handled amount, with a zero balance. Both objects are returned, clone first, and nothing is
 * saved here, so the caller must persist the list. The process-level split is not supported.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.business.opservice.payschebill.PayScheBillPayHandler;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.rpc.bean.PaySchePayInfo;
import kd.tmc.psd.business.service.paysche.service.IDiffSplitService;
import kd.tmc.psd.common.enums.BillTypeEnum;
import kd.tmc.psd.common.enums.DraftPayTypeEnum;
import kd.tmc.psd.common.enums.PayChannelEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 支付排程单-差额拆分-业务处理类
 */
public class PayScheDiffSplitService implements IDiffSplitService {

    private static final Log logger = LogFactory.getLog(PayScheDiffSplitService.class);

    @Override
    public PayScheProcessResult<PayScheCalcModel> dealDiffSplitOfScheProcess(List<PayScheCalcModel> scheDataList,
                                                                             PayScheProcessResult<PayScheCalcModel> result) {
        // Always throws; only the bill-level split is available here.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<DynamicObject> dealDiffSplitOfPaySche(List<DynamicObject> toBeDiffSplitEntities) {
        // Sized for two entries per input bill: the new split bill and the changed original.
        List<DynamicObject> saveOrUpdateEntities = new ArrayList<>(toBeDiffSplitEntities.size()*2);
        // 完全拷贝支付排程单数据
        Set<Long> ids = toBeDiffSplitEntities.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        // A full load by id, rather than the passed entities, gives the clone every field and
        // entry row of the original.
        DynamicObject[] originDataEntities = BusinessDataServiceHelper.load(ids.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        for (int i = 0; i < originDataEntities.length; i++) {
            DynamicObject dataEntity = originDataEntities[i];
            DynamicObject diffSplitDataEntity = TmcDataServiceHelper.clone(dataEntity);
            createDiffSplitDataOfDy(dataEntity, diffSplitDataEntity);
            saveOrUpdateEntities.add(diffSplitDataEntity);
            saveOrUpdateEntities.add(dataEntity);
        }
        return saveOrUpdateEntities;
    }

    private void createDiffSplitDataOfDy(DynamicObject originData, DynamicObject cloneData) {
        // Decides how applyamt is divided between the original and the clone, then resets the
        // clone to a fresh unscheduled state.
        BigDecimal waitPayAmt;
        BigDecimal totalOriginCurrencyAmt;
        String scheStatus = originData.getString("schedulstatus");
        // 支付中/已支付且待支付金额不等于申请金额时，按待支付金额拆分；否则按排程金额与票据金额拆分
        if ((ScheStatusEnum.PAYING.getValue().equals(scheStatus) || ScheStatusEnum.YETPAY.getValue().equals(scheStatus))
                        && originData.getBigDecimal("waitpayamt").compareTo(originData.getBigDecimal("applyamt")) != 0) {
            // Paying or paid with a partial wait amount: with applyamt 100 and waitpayamt 30, the
            // clone gets 30 and the original keeps 70.
            waitPayAmt = originData.getBigDecimal("waitpayamt");
            totalOriginCurrencyAmt = originData.getBigDecimal("applyamt").subtract(originData.getBigDecimal("waitpayamt"));
        } else{
            // Otherwise the original keeps its schedule amount plus its draft bill amount: scheAmt
            // 60 and draftBillAmt 10 keep 70 out of 100, and the clone gets 30.
            PaySchePayInfo originPayInfo = PayScheHelper.beanFromDynamicObject(originData);
            totalOriginCurrencyAmt = originPayInfo.getScheAmt().add(originPayInfo.getDraftBillAmt());
            waitPayAmt = originData.getBigDecimal("applyamt").subtract(totalOriginCurrencyAmt);
        }

        // 修改拷贝出的排程单字段
        Long pkId = DB.genLongId(EntityMetadataCache.getDataEntityType("psd_schedulebill").getAlias());
        // A new id makes the clone save as a new record instead of overwriting the original it was
        // copied from.
        cloneData.set("id", pkId);
        // 清空批次号，申请日期和预计付款日期取当前日期
        cloneData.set("batchnum", null);
        // issplit, together with splitid, marks the clone as split off from the original.
        cloneData.set("issplit", true);
        cloneData.set("expectpaydate", DateUtils.getCurrentDate());
        cloneData.set("expectdate", DateUtils.getCurrentDate());
        // 申请金额=待支付金额
        cloneData.set("applyamt", waitPayAmt);
        cloneData.set("waitpayamt", waitPayAmt);
        // 余额沿用原单
        cloneData.set("balanceamt", originData.getBigDecimal("balanceamt"));
        // 编码
        cloneData.set("billno", null);
        // 拆分ID
        cloneData.set("splitid", originData.getLong("id"));
        // 未排程
        cloneData.set("schedulstatus", ScheStatusEnum.NOSCHEDULE.getValue());
        // 排程金额
        cloneData.set("amount", BigDecimal.ZERO);
        cloneData.set("draftamt", BigDecimal.ZERO);
        cloneData.set("paymentno", null);
        cloneData.set("paybillstatus", null);
        cloneData.set("nopayamt", BigDecimal.ZERO);
        cloneData.set("draftpayno", null);
        cloneData.set("draftpaystatus", null);
        cloneData.set("draftnopayamt", BigDecimal.ZERO);
        cloneData.set("iscasexitbill", "0");
        cloneData.set("backreason", null);

        cloneData.set("transferpost", originData.getString("transferpost"));
        cloneData.set("withdrawtotalamt", BigDecimal.ZERO);
        cloneData.set("withdrawamt", BigDecimal.ZERO);
        cloneData.set("checkdraftamt", BigDecimal.ZERO);
        cloneData.set("draftno", null);
        cloneData.set("limitbank", null);
        cloneData.set("checkamt", BigDecimal.ZERO);
        cloneData.set("acctbank", originData.get("acctbank"));
        cloneData.set("acctbanktype", originData.get("acctbanktype"));
        cloneData.set("checktotalamt", BigDecimal.ZERO);
        cloneData.set("scheduletotalamt", BigDecimal.ZERO);

        // 结算方式沿用原单，支付渠道默认柜台
        cloneData.set("settletype", originData.get("settletype"));
        // Payment channels are reset to counter instead of being copied, while settlement types
        // and accounts are copied from the original.
        cloneData.set("paymentchannel", PayChannelEnum.COUNTER.getValue());
        cloneData.set("draftpaymethod",DraftPayTypeEnum.DRAFTPAY.getValue());
        cloneData.set("draftsettletype" ,originData.get("draftsettletype"));
        cloneData.set("draftpaychannel", PayChannelEnum.COUNTER.getValue());
        cloneData.set("draftpayacct",originData.get("draftpayacct"));
        // 支付处理单ID
        cloneData.set("schedealid", null);
        cloneData.set("payerrmsg", null);
        // 修改原支付排程单字段（申请金额、余额、待支付金额等）
        originData.set("applyamt", totalOriginCurrencyAmt);
        // The balance was handed to the clone, so the original's balance becomes zero.
        originData.set("balanceamt", BigDecimal.ZERO);
        // A paying or paid original has nothing left to pay; any other original waits on exactly
        // its kept amount.
        if (ScheStatusEnum.PAYING.getValue().equals(scheStatus) || ScheStatusEnum.YETPAY.getValue().equals(scheStatus)) {
            originData.set("waitpayamt", BigDecimal.ZERO);
        } else {
            originData.set("waitpayamt", totalOriginCurrencyAmt);
        }

        // A paying original loses its SCHEBILL entry rows.
        if(ScheStatusEnum.PAYING.getValue().equals(scheStatus)){
            DynamicObjectCollection originPayBillEntry = originData.getDynamicObjectCollection("entrys");
            List<DynamicObject> scheBillRows = originPayBillEntry.stream().filter(Objects::nonNull).filter(item -> BillTypeEnum.SCHEBILL.getValue().equals(item.getString("e_billtype"))).collect(Collectors.toList());
            originPayBillEntry.removeAll(scheBillRows);
        }
        DynamicObjectCollection payBillEntry = cloneData.getDynamicObjectCollection("entrys");
        // The clone keeps its PAYBILL entry rows only when the original was already scheduled; in
        // every other status they are removed.
        if(!ScheStatusEnum.YETSCHEDULE.getValue().equals(scheStatus)){
            List<DynamicObject> payBillRows = payBillEntry.stream().filter(Objects::nonNull).filter(item -> BillTypeEnum.PAYBILL.getValue().equals(item.getString("e_billtype"))).collect(Collectors.toList());
            payBillEntry.removeAll(payBillRows);
            cloneData.set("entrys",payBillEntry);
        } else {
            cloneData.set("entrys",payBillEntry);
        }
        // 设置付款单号
        PayScheBillPayHandler.setPayBillNo(cloneData);
        //清空e银行付款请求号
        cloneData.set("ebankpayno","");
        // 清空票据信息分录
        DynamicObjectCollection draftinfoEntryCol = cloneData.getDynamicObjectCollection("draftinfoentry");
        // The clone starts with no draft information rows.
        draftinfoEntryCol.clear();

        // Logs the original and the new id together so a split can be traced.
        logger.info("差额拆分的源单为：{}，\n差额拆分的源新单为：{}", originData.getPkValue(), cloneData.getPkValue());
    }

}
