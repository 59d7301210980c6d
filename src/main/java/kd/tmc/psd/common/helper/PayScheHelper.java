/*
 * Gathers schedule helpers. They convert an apply amount into the pay currency at that currency's
 * precision, map pay apply bills to their part-payment flag, parse the continue-settle parameter,
 * and test for partial scheduling or credit settlement.
 */
package kd.tmc.psd.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.model.ActualApplyAmtParam;

/**
 * 付款排程公共方法
 */
public class PayScheHelper {

    /**
     * 间接报价：申请金额除以汇率
     */
    private static final String INDIRECT_QUOTATION = "1";

    /**
     * 实际申请金额：申请金额按汇率（间接报价时相除，否则相乘）折成付款币别，按付款币别的金额精度取整
     */
    public static BigDecimal getActualApplyAmt(ActualApplyAmtParam param) {
        Long payCurrencyId = param.getPayCurrencyId();
        // The pay currency's scale both bounds the division and sets the final rounding.
        int scale = TmcAmountHelper.getScaleMap(Collections.singleton(payCurrencyId)).get(payCurrencyId);
        BigDecimal applyAmt = param.getApplyAmt();
        BigDecimal exchangerate = param.getExchangerate();
        if (INDIRECT_QUOTATION.equals(param.getQuotation())) {
            // E.g. 100 at rate 8 with scale 2 gives 12.50; the explicit scale stops a
            // non-terminating quotient such as 100/3 from throwing.
            return applyAmt.divide(exchangerate, scale, RoundingMode.HALF_UP);
        }
        // Any other quotation, null included, multiplies and rounds half up: 100 at rate 6.789
        // with scale 2 gives 678.90.
        return applyAmt.multiply(exchangerate).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * 付款申请单号 → 是否允许部分付款
     */
    public static Map<String, Boolean> isPartPaymentBySourceBillNo(Set<String> sourceBillNos) {
        // Bill numbers that match no pay apply bill get no entry, so a lookup for them returns
        // null.
        Map<String, Boolean> isPartPaymentMap = new HashMap<>(sourceBillNos.size());
        for (DynamicObject payApplyBill : QueryServiceHelper.query("cas_payapplybill", "billno,ispartpayment",
                new QFilter[]{new QFilter("billno", "in", sourceBillNos)})) {
            isPartPaymentMap.put(payApplyBill.getString("billno"), payApplyBill.getBoolean("ispartpayment"));
        }
        return isPartPaymentMap;
    }

    /**
     * 可后续结算（未选票据也可排票）的“结算方式编码,支付渠道”组合，取自付款排程应用自定义参数
     * continueSettlePaychannel，各组合以分号分隔，如 “JSFS01,bei;JSFS02,online”
     */
    public static Set<String> getContinueSettlePaychannel() {
        Set<String> channels = new HashSet<>();
        String value = PsdParameterHelper.getAppCustomParameter("continueSettlePaychannel");
        if (value != null) {
            // The text is split on semicolons and only the outer spaces of each pair are trimmed,
            // so a pair like "A, bei" keeps its inner space; blank pairs are dropped and
            // duplicates collapse.
            for (String pair : value.split(";")) {
                if (!pair.trim().isEmpty()) {
                    channels.add(pair.trim());
                }
            }
        }
        return channels;
    }

    /**
     * 是否部分排程：留有余额，或同时排款和排票
     */
    public static Boolean isSchePartPayment(BigDecimal balanceAmount, BigDecimal draftAmount, BigDecimal amount) {
        // compareTo ignores scale, so 0.00 counts as zero. E.g. balance 0, draft 50 and amount 30
        // is partial because fund and draft are both set.
        boolean hasBalance = BigDecimal.ZERO.compareTo(balanceAmount) != 0;
        boolean fundAndDraft = BigDecimal.ZERO.compareTo(draftAmount) != 0 && BigDecimal.ZERO.compareTo(amount) != 0;
        return hasBalance || fundAndDraft;
    }

    /**
     * 是否信用证结算
     */
    public static boolean isCreditSettlement(String settlementType) {
        return SettleMentTypeEnum.CREDIT.getValue().equals(settlementType);
    }
}
