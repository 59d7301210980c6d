/*
 * Links one schedule to the payment bill and bill entry created for it. PayRpcResult collects
 * these in successList, and toString prints the three ids on one line.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

/**
 * 一张排程单付款成功的结果：排程单与新生成的付款单及其分录
 */
public class PayScheRpcResult {
    // 排程单id
    private Long payScheId;
    // 付款单id
    private Long payBillId;
    // 付款单分录id
    private Long payBillEntryId;

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public Long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(Long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }

    @Override
    public String toString() {
        // Ids that were never set print as null.
        return "PayScheRpcResult{payScheId=" + payScheId + ", payBillId=" + payBillId
                + ", payBillEntryId=" + payBillEntryId + "}";
    }
}
