/*
 * Runs save on payment rules and queue-ticket rules through Stores.op and checks the validation
 * messages. messages collects these from every error or validate info of the OperationResult. Save
 * is given either a new unsaved DynamicObject or the id of a stored rule. The cases cover a name
 * already held by another rule, a default-value row missing its value, and a ticket rule whose end
 * precedes its begin or whose redefine account type lacks an account value.
 */
package kd.tmc.psd.business.validate.payorticketrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.psd.business.Stores;

class RuleSaveValidatorTest {

    @BeforeEach
    void seed() {
        Stores.open("rules");
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(OperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void paymentRuleNameHeldByAnotherRuleFailsAndOwnNamePasses() {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("psd_payment_rule");
        rule.set("name", "A");
        // A new rule named A clashes with a stored rule. Rule 21, which the test name says owns
        // that name, then saves, so a rule's own name is not a clash.
        OperationResult clash = Stores.op("psd_payment_rule", "save", new Object[]{rule});
        assertFalse(clash.isSuccess());
        assertEquals("规则名称已被使用，请检查。", messages(clash).get(0));
        assertTrue(Stores.op("psd_payment_rule", "save", new Object[]{21L}).isSuccess());
    }

    @Test
    void proposalRowWithoutValueIsReportedWithItsRowNumber() {
        OperationResult result = Stores.op("psd_payment_rule", "save", new Object[]{22L});
        assertFalse(result.isSuccess());
        assertEquals(1, messages(result).size());
        // Only row 2 lacks its value, and the message quotes that row number.
        assertEquals("请填写“默认值设置”第2行的”默认取值”。", messages(result).get(0));
    }

    @Test
    void ticketRuleWithEndBeforeBeginOrRedefineWithoutAccountFails() {
        assertTrue(Stores.op("psd_queueticket_rule", "save", new Object[]{41L}).isSuccess());
        OperationResult result = Stores.op("psd_queueticket_rule", "save", new Object[]{42L});
        // Rule 42 breaks both rules and gets both messages, so validation does not stop at the
        // first failure.
        assertEquals(2, messages(result).size());
        assertTrue(messages(result).contains("票据到期截止区间应晚于票据到期开始区间。"));
        assertTrue(messages(result).contains("请按要求填写“账户默认取值”。"));
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("psd_queueticket_rule");
        other.set("name", "Q");
        other.set("draftaccounttype", "redefine");
        other.set("defaultaccount", 31L);
        // Even with redefine and a default account set, this new rule still gets one message; the
        // test does not check which.
        assertEquals(1, messages(Stores.op("psd_queueticket_rule", "save", new Object[]{other})).size());
    }
}
