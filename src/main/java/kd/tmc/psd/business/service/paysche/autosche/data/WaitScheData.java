/*
 * One schedule row waiting for bill selection, as handed in order to IAutoPayScheExecutor.execute
 * and IPayScheBill.selectBill. The model, the current rule and the amount are set at construction.
 * The balance starts null and the two follow-up flags start false until they are set. Those flags
 * tell whether the remainder tries the next ticket rule or moves to fund scheduling under the pay
 * rule.
 */
package kd.tmc.psd.business.service.paysche.autosche.data;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;

/**
 * 一条待选票的排程记录：计算模型、当前适用的规则和本轮要选票的金额；选票后留下的差额及其去向
 */
public class WaitScheData {

    /**
     * Has no setter, so the row keeps its model for life; only the rule, amount and outcome fields
     * change.
     */
    private PayScheCalcModel payScheData;

    /** 当前规则：票据取用规则，差额转资金排程时为付款规则 */
    private DynamicObject scheRule;

    /** 本轮要选票的金额 */
    private BigDecimal amount;

    /** 选票后的差额 */
    private BigDecimal balance;

    /** 差额按下一个票据取用规则继续选票 */
    private boolean needDoBillSche;

    /** 差额按付款规则转资金排程 */
    private boolean needDoFundSche;

    public WaitScheData(PayScheCalcModel payScheData, DynamicObject scheRule, BigDecimal amount) {
        this.payScheData = payScheData;
        this.scheRule = scheRule;
        this.amount = amount;
    }

    public PayScheCalcModel getPayScheData() {
        return payScheData;
    }

    public DynamicObject getScheRule() {
        return scheRule;
    }

    /**
     * Swapping the rule lets the same row go through another round without building a new object.
     */
    public void setScheRule(DynamicObject scheRule) {
        this.scheRule = scheRule;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Replacing the amount lets the next round select bills for the remaining balance only.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public boolean isNeedDoBillSche() {
        return needDoBillSche;
    }

    public void setNeedDoBillSche(boolean needDoBillSche) {
        this.needDoBillSche = needDoBillSche;
    }

    public boolean isNeedDoFundSche() {
        return needDoFundSche;
    }

    public void setNeedDoFundSche(boolean needDoFundSche) {
        this.needDoFundSche = needDoFundSche;
    }
}
