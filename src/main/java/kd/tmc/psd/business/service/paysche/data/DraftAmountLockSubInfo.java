/*
 * A mutable bean for one bill's amount line on a lock request. DraftLockInfo holds a list of
 * these. DraftAmountLockInfo.changeDraftOpMode rewrites operateType and billTradeStatus to turn a
 * lock into a release or back.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.math.BigDecimal;

/**
 * 票据锁定/释放子单据信息：一张票据在一条锁票日志上的锁定或释放金额。
 * 锁定时 billTradeStatus 为 {@link LogBizStatusEnum#PROCESS}，释放时 operateType 为
 * {@link LogOperateTypeEnum#DELETE}。
 */
public class DraftAmountLockSubInfo {
    // 票据id
    private Long billId;
    // 票据日志id
    private Long billLogId;
    // 业务交易：relatedpay 关联付款、endorse 背书支付
    private String billTrade;
    // 交易状态
    private String billTradeStatus;
    // 操作类型
    private String operateType;
    // 锁定/释放金额
    private BigDecimal dealAmount;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillLogId() {
        return billLogId;
    }

    public void setBillLogId(Long billLogId) {
        this.billLogId = billLogId;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    /**
     * changeDraftOpMode sets this to null when it turns an entry into a release, so a released
     * entry carries no trade status.
     */
    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }

    /**
     * Only a value equal to LogOperateTypeEnum.DELETE is treated as a release. Null or any other
     * string is treated as a lock by changeDraftOpMode.
     */
    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }
}
