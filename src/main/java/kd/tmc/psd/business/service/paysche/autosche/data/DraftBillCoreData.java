/*
 * Holds the facts automatic bill selection needs about one draft bill, covering amounts, due date,
 * accepting bank, currency, ownership, lock state, settlement types, source, medium, accounts and
 * payee. Equality and hashing use only the id. Two instances with the same id but different
 * amounts therefore count as the same bill in the Set<DraftBillCoreData> pools used by
 * PayScheParam and the providers, and a set keeps only the first one added. Every other field is a
 * free mutable property.
 */
package kd.tmc.psd.business.service.paysche.autosche.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

/**
 * 自动排程选票用的票据核心数据，按票据id判等
 */
public class DraftBillCoreData {

    /**
     * The id is the identity key. Changing it while the object sits in a hash-based set leaves the
     * object under its old hash, where lookups can no longer find it.
     */
    private Long id;

    /** 票面金额 */
    private BigDecimal amt;

    /** 可用金额 */
    private BigDecimal avaliableAmount;

    /** 到期日 */
    private Date date;

    /** 承兑行行号 */
    private String bankCode;

    /** 承兑行名称 */
    private String bankName;

    private Long currencyId;

    /** 所属组织 */
    private Long orgId;

    /** 锁定来源单据id */
    private Long lockSourceId;

    /** 已被锁定（背书支付占用） */
    private boolean locked;

    /** 票据类型关联的结算方式 */
    private Set<Long> settleTypeIdLst;

    /** 来源系统 */
    private String sourceSys;

    /** 票据存放介质 */
    private String billMedium;

    /** 收票账号 */
    private Long bankAccountId;

    /** 出票账号 */
    private Long accountId;

    /** 收款人名称 */
    private String recName;

    /**
     * Leaves the id null. Any two objects built this way are equal to each other, because
     * Objects.equals(null, null) is true.
     */
    public DraftBillCoreData() {
    }

    /**
     * An object carrying only an id is enough to match an existing entry in a set, since equality
     * ignores every other field.
     */
    public DraftBillCoreData(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public BigDecimal getAvaliableAmount() {
        return avaliableAmount;
    }

    public void setAvaliableAmount(BigDecimal avaliableAmount) {
        this.avaliableAmount = avaliableAmount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getLockSourceId() {
        return lockSourceId;
    }

    public void setLockSourceId(Long lockSourceId) {
        this.lockSourceId = lockSourceId;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * A primitive, so it reads false unless it is set.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Set<Long> getSettleTypeIdLst() {
        return settleTypeIdLst;
    }

    public void setSettleTypeIdLst(Set<Long> settleTypeIdLst) {
        this.settleTypeIdLst = settleTypeIdLst;
    }

    public String getSourceSys() {
        return sourceSys;
    }

    public void setSourceSys(String sourceSys) {
        this.sourceSys = sourceSys;
    }

    public String getBillMedium() {
        return billMedium;
    }

    public void setBillMedium(String billMedium) {
        this.billMedium = billMedium;
    }

    public Long getBankAccountId() {
        return bankAccountId;
    }

    public void setBankAccountId(Long bankAccountId) {
        this.bankAccountId = bankAccountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getRecName() {
        return recName;
    }

    public void setRecName(String recName) {
        this.recName = recName;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test makes null and other types unequal. A subclass instance with the
        // same id compares equal.
        return o instanceof DraftBillCoreData && Objects.equals(id, ((DraftBillCoreData) o).id);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null id, which keeps it consistent with equals.
        return Objects.hashCode(id);
    }
}
