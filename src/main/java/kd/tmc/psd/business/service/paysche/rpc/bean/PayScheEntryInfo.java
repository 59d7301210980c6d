/*
 * Describes one payment entry of a schedule: whether it is still awaiting scheduling, and the
 * payment bill and entry it refers to. PayScheFixInfo sends a list of these and PayScheFixResult
 * returns one.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

/**
 * 排程单付款信息分录：待排程（waitSche）或关联的付款单及其分录
 */
public class PayScheEntryInfo {
    // 是否待排程（分录类型为排程单）
    private boolean waitSche;
    // 付款单id
    private Long payId;
    // 付款单分录id
    private Long payEntryId;

    public boolean isWaitSche() {
        // Defaults to false when the field is never set.
        return waitSche;
    }

    public void setWaitSche(boolean waitSche) {
        this.waitSche = waitSche;
    }

    public Long getPayId() {
        return payId;
    }

    public void setPayId(Long payId) {
        this.payId = payId;
    }

    public Long getPayEntryId() {
        return payEntryId;
    }

    public void setPayEntryId(Long payEntryId) {
        this.payEntryId = payEntryId;
    }
}
