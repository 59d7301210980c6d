/*
 * Runs the merge operation on schedule bills and checks that each broken rule refuses it with its
 * own message. The LinkedHashMap keeps the cases in insertion order. Its array keys compare by
 * identity, which does not matter because the map is only iterated. Bills 1, 2 and 3 together
 * pass. So do bills 1 and 14, because the entrust payment of bill 14 has its other schedule bill
 * rescheduled.
 */
package kd.tmc.psd.business.validate.payschebill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.psd.business.Stores;

class PayScheBillMergeValidatorTest {

    @BeforeEach
    void seed() {
        Stores.open("merge");
    }

    private static OperationResult merge(Object... ids) {
        return Stores.op("psd_schedulebill", "merge", ids);
    }

    @Test
    void eachBrokenRuleRefusesTheMergeWithItsMessageAndThreeGoodBillsPass() {
        Map<Object[], String> refused = new LinkedHashMap<>();
        // Only this case expects the bill id prefix. The other messages are matched with contains,
        // so any prefix they carry passes.
        refused.put(new Object[]{1L}, "1:请选择多笔排程单发起合并排程。");
        refused.put(new Object[]{1L, 4L}, "请选择同一组织下的排程单发起合并排程。");
        refused.put(new Object[]{12L, 13L}, "当前组织启用了按期排程，不允许发起合并排程。");
        refused.put(new Object[]{1L, 5L}, "只有未排程的排程单才允许发起合并排程。");
        refused.put(new Object[]{1L, 6L}, "只有未排程的排程单才允许发起合并排程。");
        refused.put(new Object[]{1L, 7L}, "所选排程单已冻结，请先解冻。");
        refused.put(new Object[]{1L, 8L}, "付款排程单“PS-8”由有多条明细的委托付款单生成，不支持进行付款排程。");
        refused.put(new Object[]{1L, 10L}, "排程单“PS-10”对应的业务源单“类型：ap_finapbill，ID：900”非分录下推，合并失败。");
        refused.put(new Object[]{1L, 11L}, "同时含有申请结算方式为数币钱包与非数币钱包的，不支持合并。");
        refused.forEach((ids, message) -> {
            OperationResult result = merge(ids);
            assertFalse(result.isSuccess(), message);
            assertTrue(Stores.messages(result).contains(message), Stores.messages(result));
        });
        OperationResult good = merge(1L, 2L, 3L);
        assertTrue(good.isSuccess(), Stores.messages(good));
    }

    @Test
    void anEntrustPaymentWhoseOtherScheduleBillWasRescheduledDoesNotCount() {
        OperationResult result = merge(1L, 14L);
        assertTrue(result.isSuccess(), Stores.messages(result));
    }
}
