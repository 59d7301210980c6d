/*
 * Runs the pay operation on schedule bills from the "pay" data, directly and through the "ec"
 * PayScheBillPayHandler, and checks the bills' status, batch ids, payment numbers, remaining
 * amounts, entries and the count of cas_paybill records. The data starts with 7 payment bills, so
 * each bill or batch paid alone adds one to that count. assertPaid holds the shared expectation
 * for paying bills 1, 2 and 3, reused by the plain, session and pooled runs. Settings are switched
 * through the "custom" parameter, and handler registrations and sessions are checked when pay goes
 * through a session.
 */
package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.alibaba.fastjson.JSON;

import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.psd.business.Stores;

class PayScheBillPayServiceTest {

    @BeforeEach
    void seed() {
        Stores.open("pay");
    }

    private static DynamicObject bill(long id) {
        return Store.find("psd_schedulebill", id);
    }

    private static String types(DynamicObject bill) {
        // Joined in entry order, so "schebill,paybill" checks order as well as content.
        return bill.getDynamicObjectCollection("entrys").stream().map(e -> e.getString("e_billtype")).collect(Collectors.joining(","));
    }

    private static int payBills() {
        return Store.all("cas_paybill").size();
    }

    private static void custom(String json) {
        // Replaces the whole "custom" parameter with {"psd": json}, so each call overwrites
        // earlier custom settings.
        Store.parameters().put("custom", JSON.parseObject("{\"psd\": " + json + "}"));
    }

    private static OperationResult pay(Object... ids) {
        return Stores.op("psd_schedulebill", "pay", ids);
    }

    /** Bill 1 paid alone by transfer, bills 2 and 3 paid together as batch B1 by a bank draft settlement. */
    private static void assertPaid() {
        DynamicObject one = bill(1);
        DynamicObject two = bill(2);
        DynamicObject three = bill(3);
        for (DynamicObject paid : new DynamicObject[]{one, two, three}) {
            assertEquals("paying", paid.getString("schedulstatus"));
            assertNotEquals(0L, paid.getLong("batchpayid"));
            String payBillNo = paid.getString("paybillno");
            // Each bill's payment number matches exactly one payment bill.
            assertEquals(1, Store.all("cas_paybill").stream().filter(p -> p.getString("billno").equals(payBillNo)).count());
        }
        assertEquals(two.getLong("batchpayid"), three.getLong("batchpayid"));
        assertNotEquals(one.getLong("batchpayid"), two.getLong("batchpayid"));
        assertEquals(two.getString("paybillno"), three.getString("paybillno"));
        // The transfer-paid bill records its payment number in paymentno, the draft-settled ones
        // in draftpayno.
        assertEquals(one.getString("paybillno"), one.getString("paymentno"));
        assertEquals(two.getString("paybillno"), two.getString("draftpayno"));
        assertEquals(three.getString("paybillno"), three.getString("draftpayno"));
        // Amounts still to pay: 30 for bill 1, 0 for bill 2 and 10 for bill 3.
        assertEquals(0, new BigDecimal("30").compareTo(one.getBigDecimal("waitpayamt")));
        assertEquals(0, BigDecimal.ZERO.compareTo(two.getBigDecimal("waitpayamt")));
        assertEquals(0, new BigDecimal("10").compareTo(three.getBigDecimal("waitpayamt")));
        // the schedule entry stays while a balance remains to be scheduled
        assertEquals("schebill,paybill", types(one));
        assertEquals("paybill", types(two));
        assertEquals(one.getString("paybillno"), one.getDynamicObjectCollection("entrys").get(1).getString("e_paybillno"));
        // 7 existing plus one for bill 1 and one for batch B1 gives 9.
        assertEquals(9, payBills());
    }

    @Test
    void payingABillAloneAndABatchOfTwoMakesTheirPaymentBills() {
        assertTrue(pay(1L, 2L, 3L).isSuccess());
        assertPaid();
    }

    @Test
    void aBillNotInYetscheduleFailsTheWholePayAndNothingChanges() {
        // Bill 4 is not yetschedule, so the whole pay fails, bill 1 gets no batch id and the count
        // stays 7.
        OperationResult result = pay(1L, 4L);
        assertFalse(result.isSuccess());
        assertEquals("排程单付款失败， 排程单状态不全为已排程。", result.getMessage());
        assertEquals("yetschedule", bill(1).getString("schedulstatus"));
        assertEquals(0L, bill(1).getLong("batchpayid"));
        assertEquals(7, payBills());
    }

    @Test
    void aBillTheCashSideRefusesGetsPushErrAndTheOthersPay() {
        // Bill 5 is refused by the cash side and marked push_err but stays paying; bill 1 pays,
        // giving 7 + 1 = 8.
        OperationResult result = pay(1L, 5L);
        assertTrue(Stores.messages(result).contains("PS-5:付款失败"));
        assertEquals("push_err", bill(5).getString("payrespstatus"));
        assertEquals("排程单（5）没有结算方式，不能生成付款单。", bill(5).getString("payerrmsg"));
        assertEquals("paying", bill(5).getString("schedulstatus"));
        assertEquals("schebill,paybill", types(bill(1)));
        assertEquals(8, payBills());
    }

    @Test
    void aBatchWithARefusedBillIsRolledBackToYetschedule() {
        // Bills 6 and 7 share a batch, so bill 7's refusal rolls both back with its message and no
        // payment bill is made.
        pay(6L, 7L);
        for (long id : new long[]{6, 7}) {
            assertEquals("yetschedule", bill(id).getString("schedulstatus"));
            assertEquals("", bill(id).getString("payrespstatus"));
            assertEquals("排程单（7）没有付款账户，不能生成付款单。", bill(id).getString("payerrmsg"));
        }
        assertEquals(7, payBills());
    }

    @Test
    void withPayScheEcTheSessionPaysTheSameWay() {
        // With PayScheEc set, pay runs through a session; the outcome must match the direct run
        // and no session may remain.
        custom("{\"PayScheEc\": \"1\"}");
        assertTrue(pay(1L, 2L, 3L).isSuccess());
        assertPaid();
        assertTrue(Store.sessions().isEmpty());
    }

    @Test
    void aSecondDeliveryWithTheSameIdempotentKeyDoesNothing() {
        // nanoTime gives a fresh idempotent key, so a key from another test cannot match.
        String param = "{\"payScheIds\": [1], \"idempotentKey\": \"paySche_Pay:" + System.nanoTime() + "\"}";
        assertTrue(Runner.run("ec", new String[]{"PayScheBillPayHandler", param}).startsWith("success: true"));
        Store.open(Store.text());
        assertTrue(Runner.run("ec", new String[]{"PayScheBillPayHandler", param}).startsWith("success: true"));
        // 7 + 1 = 8: the second delivery made no payment bill.
        assertEquals(8, payBills());
        assertEquals("schebill,paybill", types(bill(1)));
    }

    @Test
    @Timeout(60)
    void concurrentDeliveriesWithTheSameIdempotentKeyPayOnce() throws InterruptedException {
        // Twenty rounds with fresh data and key each, so a race has several chances to pay twice.
        for (int round = 0; round < 20; round++) {
            Stores.open("pay");
            String param = "{\"payScheIds\": [1], \"idempotentKey\": \"paySche_Pay:" + System.nanoTime() + "\"}";
            List<Thread> calls = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                calls.add(new Thread(() -> Runner.run("ec", new String[]{"PayScheBillPayHandler", param})));
            }
            // the deliveries start together: each waits for the store, or is already refused
            synchronized (Store.class) {
                for (Thread call : calls) {
                    call.start();
                }
                for (Thread call : calls) {
                    // A thread still RUNNABLE may not have reached the store yet, so each is
                    // polled every millisecond until it is BLOCKED or finished before the monitor
                    // is released.
                    while (call.getState() != Thread.State.BLOCKED && call.getState() != Thread.State.TERMINATED) {
                        Thread.sleep(1);
                    }
                }
            }
            for (Thread call : calls) {
                call.join();
            }
            // Exactly one payment bill is added per round.
            assertEquals(8, payBills(), "round " + round);
        }
    }

    @Test
    void aSessionThatCannotBeRegisteredFailsThePayAndLeavesTheBillScheduled() {
        custom("{\"PayScheEc\": \"1\"}");
        // The handler registration is removed so the session cannot be registered, and restored in
        // finally for later tests.
        String handler = DispatchServiceHelper.registrations().remove("tmc.psd.PayScheBillPayHandler");
        try {
            assertFalse(pay(1L).isSuccess());
        } finally {
            DispatchServiceHelper.registrations().put("tmc.psd.PayScheBillPayHandler", handler);
        }
        assertEquals("yetschedule", bill(1).getString("schedulstatus"));
        assertTrue(Store.sessions().isEmpty());
        // After the registration is restored the same bill pays normally, giving 8.
        assertTrue(pay(1L).isSuccess());
        assertEquals(8, payBills());
    }

    @Test
    void whileASessionHasNotSucceededPayOnItsBillsIsRefused() {
        custom("{\"PayScheEc\": \"1\"}");
        // the exchange rate is not 1 and nothing is scheduled: the handler fails
        assertTrue(pay(8L).isSuccess());
        assertEquals("unknown_err", bill(8).getString("payrespstatus"));
        assertEquals(1, Store.sessions().size());
        OperationResult again = pay(8L);
        // While that session has not succeeded, paying its bill again is refused.
        assertFalse(again.isSuccess());
        assertTrue(Stores.messages(again).contains("存在未完成的业务逻辑，不能付款"));
    }

    @Test
    void withTaskAndBillCountsTheBillsArePaidInGroupsThroughThePool() {
        // Paying in groups of two through the pool must reach the same result as a single run.
        custom("{\"PayScheTaskCount\": \"2\", \"PayScheBillCount\": \"2\"}");
        assertTrue(pay(1L, 2L, 3L).isSuccess());
        assertPaid();
    }
}
