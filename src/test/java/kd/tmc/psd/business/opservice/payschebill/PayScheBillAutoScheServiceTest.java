/*
 * Runs the oneautosche operation on schedule bills, and in two cases calls AutoPayScheBillExecutor
 * directly, then reads the saved bills back to check which drafts were chosen, how each bill's
 * amount was split between its draft part, fund part and balance, and which statuses were set.
 * Every test starts from the "autosche" data opened in seed, and any rule, pool or lock change is
 * made before the run so the run sees it. Mutex locks taken under the owner "other" are released
 * in finally blocks so a failed assertion cannot leave a bill id locked for the following tests.
 */
package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.psd.business.Stores;
import kd.tmc.psd.business.bean.PayScheParam;
import kd.tmc.psd.business.service.paysche.autosche.bill.AutoPayScheBillExecutor;
import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.business.service.paysche.data.PayScheDataTransfer;

class PayScheBillAutoScheServiceTest {

    /**
     * Expected text for a bill whose mutex is already held by another owner, checked after the
     * "|id:billno:" prefix of each bill's message.
     */
    private static final String MUTEX_MSG = "排程单正在被其他操作处理，请稍后再试。";

    @BeforeEach
    void seed() {
        // Runs before every test, so saves made by one test, such as a changed ticket rule or a
        // locked draft, are not what the next test starts from.
        Stores.open("autosche");
    }

    private static DynamicObject bill(long id) {
        // Called again after each operation instead of kept in a variable, so assertions read the
        // bill as the store holds it at that moment.
        return Store.find("psd_schedulebill", id);
    }

    private static List<Long> draftIds(long id) {
        // Sorted so the check does not depend on the order the draft rows were saved; [502, 501]
        // becomes [501, 502] and matches the expected list.
        return bill(id).getDynamicObjectCollection("draftno").stream()
                .map(d -> d.getLong("fbasedataid_id")).sorted().collect(Collectors.toList());
    }

    private static void assertAmt(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "900" matches 900.00 where BigDecimal.equals would fail; the
        // message shows both values when they differ.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " != " + actual);
    }

    private static void useTicketRule(long orgRuleId, long ticketRuleId) {
        // Saves the org's auto-combine rule pointing at another ticket rule, so the next operation
        // run starts from that ticket rule; the tests always pass org rule 31.
        DynamicObject rule = Store.find("psd_autocombinerule", orgRuleId);
        rule.set("scheticketrule", ticketRuleId);
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    private static WaitScheData record(long id, DynamicObject ticketRule) {
        // Builds the executor's input: the bill converted to its calc model, the ticket rule to
        // apply and the bill's applyamt as the amount to schedule.
        return new WaitScheData(new PayScheDataTransfer().transDataToCalcModel(bill(id)), ticketRule, bill(id).getBigDecimal("applyamt"));
    }

    private static OperationResult autoSche(Long... ids) {
        // Goes through the operation layer, so per-bill checks such as the mutex and the entrust
        // check run, unlike the direct executor calls further down.
        return Stores.op("psd_schedulebill", "oneautosche", ids);
    }

    @Test
    void ticketRuleSelectsDraftsAndPutsTheRemainderToTheFundPart() {
        OperationResult result = autoSche(1L, 2L);
        assertTrue(result.isSuccess(), Stores.messages(result));
        // bank 102, in the date window, currency 1, largest first: 600 and 300 for PS-1, the other 300 for PS-2
        assertEquals(Arrays.asList(501L, 502L), draftIds(1));
        assertEquals(Collections.singletonList(506L), draftIds(2));
        DynamicObject first = bill(1);
        // PS-1 takes 600 + 300 = 900 from drafts and the 100 left of its 1000 goes to the fund
        // part; PS-2 takes 300 and puts 100 of its 400 there.
        assertAmt("900", first.getBigDecimal("draftamt"));
        // The draft part and the fund part each carry their own settle type and channel, so both
        // sets of fields are checked.
        assertEquals(61L, first.getLong("draftsettletype_id"));
        assertEquals("counter", first.getString("draftpaychannel"));
        assertEquals("draftbook", first.getString("draftpaymethod"));
        assertAmt("100", first.getBigDecimal("amount"));
        assertEquals(71L, first.getLong("settletype_id"));
        assertEquals("counter", first.getString("paymentchannel"));
        assertEquals("bd_accountbanks", first.getString("acctbanktype"));
        assertEquals(301L, first.getDynamicObject("acctbank").getPkValue());
        assertAmt("300", bill(2).getBigDecimal("draftamt"));
        assertAmt("100", bill(2).getBigDecimal("amount"));
        for (long id : new long[]{1, 2}) {
            assertEquals("C", bill(id).getString("billstatus"));
            assertEquals("yetschedule", bill(id).getString("schedulstatus"));
        }
    }

    @Test
    void billNoRuleFitsIsReportedAndNotSavedWhileTheOtherIs() {
        // Bills are handled one by one: bill 3 fails and is not saved while bill 2 is still
        // scheduled in the same run.
        OperationResult result = autoSche(2L, 3L);
        assertTrue(Stores.messages(result).contains("|3:PS-3:无符合条件的一键自动排程规则，请确认。"), Stores.messages(result));
        // Messages are keyed "|id:billno:", so the absence of "|2:" shows bill 2 produced no
        // error.
        assertFalse(Stores.messages(result).contains("|2:"), Stores.messages(result));
        assertEquals("noschedule", bill(3).getString("schedulstatus"));
        assertAmt("0", bill(3).getBigDecimal("draftamt"));
        assertEquals("yetschedule", bill(2).getString("schedulstatus"));
    }

    @Test
    void billLockedByAnotherRunGetsTheMutexMessageAndEntrustBillIsRefused() {
        // Takes bill 1's lock under another owner before the run, as a concurrent run would hold
        // it.
        MutexServiceHelper.batchRequest(Collections.singletonList("1"), "default_netctrl", "psd_schedulebill", "other");
        try {
            // Bill 1 is locked, bill 4 is refused as entrust-generated, and bill 2 must still be
            // scheduled beside them.
            String messages = Stores.messages(autoSche(1L, 2L, 4L));
            assertTrue(messages.contains("|1:PS-1:" + MUTEX_MSG), messages);
            assertTrue(messages.contains("|4:付款排程单“PS-4”由委托付款生成，不支持一键自动排程。"), messages);
            assertEquals("noschedule", bill(1).getString("schedulstatus"));
            assertEquals("noschedule", bill(4).getString("schedulstatus"));
            assertEquals("yetschedule", bill(2).getString("schedulstatus"));
        } finally {
            MutexServiceHelper.batchRelease(Collections.singletonList("1"), "default_netctrl", "psd_schedulebill", "other");
        }
    }

    @Test
    void billsOfOnePaymentBillInACombiningOrgShareOneBatchNumberAndTheFirstIsMaster() {
        // PS-12 shares the payment bill of the selected PS-11 and is brought in
        OperationResult result = autoSche(11L);
        assertTrue(result.isSuccess(), Stores.messages(result));
        // The selected PS-11 becomes the master and the brought-in PS-12 shares its non-empty
        // batch number.
        String batchNum = bill(11).getString("batchnum");
        assertFalse(batchNum.isEmpty());
        assertEquals(batchNum, bill(12).getString("batchnum"));
        assertTrue(bill(11).getBoolean("ismasterdata"));
        assertFalse(bill(12).getBoolean("ismasterdata"));
        assertAmt("700", bill(11).getBigDecimal("amount"));
        assertEquals(302L, bill(12).getDynamicObject("acctbank").getPkValue());
        assertEquals("yetschedule", bill(12).getString("schedulstatus"));
    }

    @Test
    @Timeout(20)
    void remainderHandsOverToTheNextTicketRuleAndAChainBackToAUsedRuleStops() {
        // Rule 42 passes the remainder to rule 43; the 20-second timeout turns a chain that never
        // stops into a failure instead of a hang.
        useTicketRule(31, 42);
        assertTrue(autoSche(1L).isSuccess());
        // rule 42 takes the bank-105 draft of 500, rule 43 the latest bank-102 draft that fits the 500 left
        assertEquals(Arrays.asList(503L, 506L), draftIds(1));
        // Drafts of 500 and 300 give 800; of PS-1's 1000 the 200 left goes to balanceamt, not to
        // the fund part, which stays 0.
        assertAmt("800", bill(1).getBigDecimal("draftamt"));
        assertAmt("0", bill(1).getBigDecimal("amount"));
        assertAmt("200", bill(1).getBigDecimal("balanceamt"));

        // With rule 44 leading back to a rule already used, PS-2 takes no draft and its whole 400
        // stays as balance.
        useTicketRule(31, 44);
        assertTrue(autoSche(2L).isSuccess());
        assertAmt("0", bill(2).getBigDecimal("draftamt"));
        assertAmt("400", bill(2).getBigDecimal("balanceamt"));
    }

    @Test
    void remainderIsBookedAgainstASplitDraftLargerThanIt() {
        useTicketRule(31, 45);
        assertTrue(autoSche(2L).isSuccess());
        // 350 of 400 from D-504 (no date window in this rule); the 50 left is booked against the split draft D-507 (250)
        assertEquals(Arrays.asList(504L, 507L), draftIds(2));
        // 350 from D-504 plus 50 of the split D-507's 250 gives 400, so nothing is left as
        // balance.
        assertAmt("400", bill(2).getBigDecimal("draftamt"));
        assertAmt("0", bill(2).getBigDecimal("balanceamt"));
    }

    @Test
    void failedSiblingLockDropsTheSelectedBillAndLocksAreReleasedAfterARun() {
        // Only the sibling PS-12 is locked; the selected PS-11 gets no message of its own but is
        // dropped with it.
        MutexServiceHelper.batchRequest(Collections.singletonList("12"), "default_netctrl", "psd_schedulebill", "other");
        try {
            String messages = Stores.messages(autoSche(11L));
            assertTrue(messages.contains("|12:PS-12:" + MUTEX_MSG), messages);
            assertFalse(messages.contains("|11:"), messages);
            assertEquals("noschedule", bill(11).getString("schedulstatus"));
        } finally {
            MutexServiceHelper.batchRelease(Collections.singletonList("12"), "default_netctrl", "psd_schedulebill", "other");
        }
        // A second run after the release succeeds for both bills, which fails if the first run had
        // left its own lock on PS-11.
        assertTrue(autoSche(11L).isSuccess());
        assertEquals("yetschedule", bill(11).getString("schedulstatus"));
        assertEquals("yetschedule", bill(12).getString("schedulstatus"));
    }

    @Test
    void draftsOfACompanyFoundDirectlyAndThroughAnotherOrgsPoolAreAllOffered() {
        // org 100 shows unlocked pool drafts, org 200 does not and has locked D-506 in its pool
        Store.parameters().getJSONObject("app").getJSONObject("cdm").put("100", new JSONObject().fluentPut("isshowunlockbill", true));
        // A pool of company 200 holding D-506 locked by org 200 offers the same draft by a second
        // route; PS-1 must still end with 501 and 502 only.
        DynamicObject pool = BusinessDataServiceHelper.newDynamicObject("cdm_billpool");
        pool.set("company", 200L);
        pool.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{pool});
        DynamicObject draft = Store.find("cdm_draftbillf7", 506L);
        draft.set("billpool", pool.getPkValue());
        draft.set("poollockstatus", "1");
        draft.set("poollockorg", 200L);
        SaveServiceHelper.save(new DynamicObject[]{draft});
        assertTrue(autoSche(1L, 11L).isSuccess());
        assertEquals(Arrays.asList(501L, 502L), draftIds(1));
    }

    @Test
    void chosenDraftsAreLockedForTheirBillAndALaterRunLeavesThem() {
        assertTrue(autoSche(1L).isSuccess());
        BigDecimal rowsAmt = BigDecimal.ZERO;
        // For each draft row, the draft is locked with bill 1's id as source and the row's log
        // record points back to the same draft.
        for (DynamicObject row : bill(1).getDynamicObjectCollection("draftinfoentry")) {
            Object draftId = row.getDynamicObject("de_draftinfo").getPkValue();
            assertEquals("1", Store.find("cdm_draftbillf7", draftId).getString("locksourcebillid"));
            assertEquals(draftId, Store.find("cdm_draftbilllog", row.getLong("de_draftlogid")).getLong("draftbillid"));
            rowsAmt = rowsAmt.add(row.getBigDecimal("de_transferamt"));
        }
        assertEquals(Arrays.asList(501L, 502L), draftIds(1));
        // The rows' transfer amounts add up to the bill's 900 draft amount.
        assertAmt("900", rowsAmt);
        // D-502 (300) is held by PS-1: PS-2 takes the other 300 and puts the 100 left to the fund part
        assertTrue(autoSche(2L).isSuccess());
        assertEquals(Collections.singletonList(506L), draftIds(2));
        assertAmt("100", bill(2).getBigDecimal("amount"));
    }

    @Test
    void draftsChosenBeforeABalanceBookingThatFindsNoSplitDraftAreLocked() {
        useTicketRule(31, 45);
        // Clearing issplit on D-507 leaves no split draft for PS-2's remaining 50.
        DynamicObject split = Store.find("cdm_draftbillf7", 507L);
        split.set("issplit", false);
        SaveServiceHelper.save(new DynamicObject[]{split});
        assertTrue(autoSche(2L).isSuccess());
        // Only D-504 is chosen; the 50 finds no split draft.
        assertEquals(Collections.singletonList(504L), draftIds(2));
        // The page lock cache must still hold [504], so a balance booking that finds nothing does
        // not drop the locks of drafts chosen before it.
        String pageLocks = Store.cache("psd", entries -> entries.toJSONString());
        assertTrue(pageLocks.contains("\"value\":\"[504]\""), pageLocks);
    }

    @Test
    void balanceBookingBesideABoundedRecordStillFindsTheSplitDraftOfAnUnboundedOne() {
        // Each bound is tried in its own round, and the store is reopened first so the previous
        // round's bound is gone.
        for (String bound : new String[]{"limitamountfloor", "limitamount"}) {
            Stores.open("autosche");
            // a floor of 1000 or a ceiling of 100: PS-1 selects nothing and books its whole 1000
            DynamicObject bounded = Store.find("psd_queueticket_rule", 45L);
            bounded.set(bound, new BigDecimal("limitamount".equals(bound) ? "100" : "1000"));
            // The bound is set only on the rule object given to PS-1; PS-2's record is built from
            // a second fetch of rule 45.
            WaitScheData unbounded = record(2, Store.find("psd_queueticket_rule", 45L));
            // Both records run in one execute call, so PS-1's bounded rule runs beside PS-2's
            // unbounded one.
            new AutoPayScheBillExecutor(100L, "page", false).execute(Arrays.asList(record(1, bounded), unbounded), null);
            // PS-2 takes D-504 (350) and books the 50 left against the split D-507 (250)
            assertEquals(Arrays.asList(504L, 507L), unbounded.getPayScheData().getDraftBillIds(), bound);
            assertAmt("400", unbounded.getPayScheData().getDraftBillAmt());
        }
    }

    @Test
    void draftWithoutSettlementTypesIsChosenUnderARuleWithoutDefaultSettleType() {
        // The rule is changed only in memory: no default settle type and balance rule "ignore", so
        // the 100 left of PS-2's 400 needs no booking.
        DynamicObject rule = Store.find("psd_queueticket_rule", 45L);
        rule.set("defaultsettletype", null);
        rule.set("balancerule", "ignore");
        WaitScheData waitScheData = record(2, rule);
        // The bill asks for draft settle type 61, which the draft below does not carry.
        waitScheData.getPayScheData().setDraftSettleTypeId(61L);
        // Draft 900 has amount, bank code, currency and org set but no settlement types.
        DraftBillCoreData draft = new DraftBillCoreData(900L);
        draft.setAvaliableAmount(new BigDecimal("300"));
        draft.setBankCode("102100");
        draft.setCurrencyId(1L);
        draft.setOrgId(100L);
        // Only the bank bills set holds the draft; the other three sets are empty rather than
        // null.
        PayScheParam param = new PayScheParam();
        param.setOrgId(100L);
        param.setPageId("page");
        param.setBankBills(new HashSet<>(Collections.singleton(draft)));
        param.setBankPayBills(new HashSet<>());
        param.setBizBills(new HashSet<>());
        param.setBizPayBills(new HashSet<>());
        new AutoPayScheBillExecutor(param).execute(Collections.singletonList(waitScheData), null);
        // The draft is chosen despite having no settlement types, giving 300 of the 400.
        assertEquals(Collections.singletonList(900L), waitScheData.getPayScheData().getDraftBillIds());
        assertAmt("300", waitScheData.getPayScheData().getDraftBillAmt());
    }
}
