/*
 * Tests the afreshsche operation against the afreshsche fixture. A rescheduled bill turns
 * afreshsche and gets one scheduling clone, and its drafts and receiving bill are freed. Batch
 * mates move together under one new batch number. A failed release rolls back the bill, its clones
 * and its locks, and reports a message.
 */
package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateFormatUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import host.cas.ReceiveBillSynUse;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.psd.business.Stores;
import kd.tmc.psd.business.utils.CombineUtil;
import kd.tmc.psd.common.enums.ScheStatusEnum;

class PayScheBillAfreshScheServiceTest {

    @BeforeEach
    void seed() {
        Stores.open("afreshsche");
    }

    private static OperationResult afresh(Long... ids) {
        // Runs the operation by key with no variables, passing the ids as the data-or-ids array.
        return Stores.op("psd_schedulebill", "afreshsche", ids);
    }

    private static DynamicObject bill(long id) {
        return Store.find("psd_schedulebill", id);
    }

    private static List<DynamicObject> clonesOf(long id) {
        // A clone is any bill whose sourcescheduleid equals the original bill's id.
        return Store.all("psd_schedulebill").stream().filter(b -> b.getLong("sourcescheduleid") == id).collect(Collectors.toList());
    }

    private static String lockedBy(long draftId) {
        // An empty value means the draft is unlocked; otherwise it holds the id text of the
        // locking bill.
        return Store.find("cdm_draftbillf7", draftId).getString("locksourcebillid");
    }

    @Test
    void reschedulingClonesTheBillWithItsDraftSettlementAndReleasesItsDrafts() {
        // The original keeps its id, takes status afreshsche and loses its drafts and payment
        // number (which reads as an empty string, not null). Exactly one clone, with a new bill
        // number, starts as scheduling.
        assertTrue(afresh(1L).isSuccess());
        DynamicObject original = bill(1);
        assertEquals("afreshsche", original.getString("schedulstatus"));
        assertTrue(original.getDynamicObjectCollection("draftno").isEmpty());
        assertEquals("", original.getString("paymentno"));
        List<DynamicObject> clones = clonesOf(1);
        assertEquals(1, clones.size());
        assertEquals("scheduling", clones.get(0).getString("schedulstatus"));
        assertNotEquals("PS-1", clones.get(0).getString("billno"));
        assertEquals("", lockedBy(501));
        assertEquals("", lockedBy(502));
        // The clone keeps the fixture's draft settlement id, leaves settletype empty and has a
        // bank account type.
        assertEquals(22L, clones.get(0).getLong("draftsettletype_id"));
        assertNull(clones.get(0).getDynamicObject("settletype"));
        assertEquals("bd_accountbanks", clones.get(0).getString("acctbanktype"));
    }

    @Test
    void aDraftBatchIsRescheduledWholeUnderOneNewBatchNumber() {
        // Generates a number once to read the current serial, which is the text after the last
        // '-'.
        String before = CombineUtil.generateCombineNum(100L);
        long serial = Long.parseLong(before.substring(before.lastIndexOf('-') + 1));
        Store.open(Store.text());
        assertTrue(afresh(3L).isSuccess());
        // The expected number is 100, today's date as yyyyMMdd, and the next serial padded to
        // eight digits, e.g. serial 7 becomes 00000008.
        String expected = String.format("100-%s-%08d", DateFormatUtils.format(System.currentTimeMillis(), "yyyyMMdd"), serial + 1);
        // Only bill 3 was passed, yet bill 2 also gets a clone under the same number, so the batch
        // moves as a whole.
        assertEquals(expected, clonesOf(2).get(0).getString("batchnum"));
        assertEquals(expected, clonesOf(3).get(0).getString("batchnum"));
        assertEquals("afreshsche", bill(2).getString("schedulstatus"));
        assertEquals("", lockedBy(503));
        assertEquals("", lockedBy(504));
    }

    @Test
    void refusedDraftReleaseRollsTheBillBack() {
        OperationResult result = afresh(4L);
        assertTrue(Stores.messages(result).contains("排程单（PS-4）票据释放失败"));
        assertEquals("yetschedule", bill(4).getString("schedulstatus"));
        assertTrue(clonesOf(4).isEmpty());
        assertEquals("99", lockedBy(505));
    }

    @Test
    void aBillRolledBackBesideARescheduledOneKeepsItsReceivingBillAndIsReported() {
        // With two bills, bill 1 still completes while bill 4 rolls back, and bill 4's failure is
        // reported under its pk as 4:.
        OperationResult result = afresh(1L, 4L);
        assertTrue(Stores.messages(result).contains("4:排程单（PS-4）票据释放失败"));
        assertEquals("afreshsche", bill(1).getString("schedulstatus"));
        assertEquals("yetschedule", bill(4).getString("schedulstatus"));
        assertTrue(Store.find("cas_recbill", 705L).getBoolean("isused"));
        assertEquals(4L, Store.find("cas_recbill", 705L).getLong("usesourcebill"));
    }

    /** The cash application's service refusing every release while it still locks. */
    public static class ReleaseRefused extends ReceiveBillSynUse {
        /**
         * Only the release call throws, so locking still works and the failure comes when
         * receiving bills are released.
         */
        @Override
        public void releaseReceiveBill(String json) {
            throw new KDBizException("收款单服务不可用。");
        }
    }

    @Test
    void aFailedReceivingBillReleaseRollsTheUnselectedBatchMateBackAndIsReported() {
        Map<String, String> services = DispatchServiceHelper.registrations();
        // Swaps the implementation registered for the receiving-bill service and keeps the
        // previous one for the finally block.
        String cas = services.put("fi.cas.receiveBillSynUse", ReleaseRefused.class.getName());
        try {
            OperationResult result = afresh(3L);
            assertFalse(result.isSuccess());
            assertTrue(Stores.messages(result).contains("3:排程单（PS-3）收款单释放失败：收款单服务不可用。"));
            // Bill 2 was not passed but rolls back with bill 3 as its batch mate, and receiving
            // bill 704 keeps batch B1.
            assertEquals("yetschedule", bill(2).getString("schedulstatus"));
            assertEquals("yetschedule", bill(3).getString("schedulstatus"));
            assertTrue(clonesOf(2).isEmpty());
            assertEquals("B1", Store.find("cas_recbill", 704L).getString("usebatchnum"));
        } finally {
            // Restoring in finally keeps the swap from leaking into other tests, even when an
            // assertion fails.
            services.put("fi.cas.receiveBillSynUse", cas);
        }
    }

    @Test
    void reschedulingFreesTheReceivingBillAndTheCloneKeepsItsCashSettlement() {
        assertTrue(afresh(5L).isSuccess());
        DynamicObject receiving = Store.find("cas_recbill", 701L);
        assertFalse(receiving.getBoolean("isused"));
        assertEquals(0L, receiving.getLong("usesourcebill"));
        DynamicObject cashClone = clonesOf(5).get(0);
        // A freed receiving bill reads isused false and usesourcebill 0. The cash clone keeps the
        // fixture's settletype id, has no draft settlement and has a cash account type.
        assertEquals(23L, cashClone.getLong("settletype_id"));
        assertNull(cashClone.getDynamicObject("draftsettletype"));
        assertEquals("cas_accountcash", cashClone.getString("acctbanktype"));
    }

    @Test
    void refusedReceivingBillDeletesClonesAndRelocksDrafts() {
        OperationResult result = afresh(6L);
        // Receiving bill 702 stays held by bill 999 and the step fails. Rollback deletes the
        // clones and relocks draft 506 to bill 6 with isendorsepay set.
        assertTrue(Stores.messages(result).contains("收款单（REC-702）已被其他单据使用"));
        assertEquals("yetschedule", bill(6).getString("schedulstatus"));
        assertTrue(clonesOf(6).isEmpty());
        assertEquals("6", lockedBy(506));
        assertTrue(Store.find("cdm_draftbillf7", 506L).getBoolean("isendorsepay"));
        assertEquals(999L, Store.find("cas_recbill", 702L).getLong("usesourcebill"));
    }

    @Test
    void chargeBackCloneTakesTheGivenStatusWithoutBatchOrReceivingBill() {
        // Drives the service directly: with chargeBack on and the status given, the clone takes
        // yetchargeback with no batch number, no bill-dibs flag and no dibs balance.
        PayScheBillAfreshScheService service = new PayScheBillAfreshScheService();
        service.setChargeBack(true);
        service.setStatus(ScheStatusEnum.YETCHARGEBACK.getValue());
        service.process(new DynamicObject[]{bill(7)});
        DynamicObject clone = clonesOf(7).get(0);
        assertEquals("yetchargeback", clone.getString("schedulstatus"));
        assertEquals("", clone.getString("batchnum"));
        assertFalse(clone.getBoolean("isbilldibs"));
        assertNull(clone.getDynamicObject("dibsbalance"));
    }

    @Test
    void aRefusedMasterRollsTheWholeBatchBack() {
        DynamicObject draft = Store.find("cdm_draftbillf7", 504L);
        // Giving draft 504 the lock holder 99 makes its release fail, and the assertions show that
        // bills 2 and 3 both roll back with no clones.
        draft.set("locksourcebillid", "99");
        Store.update(draft);
        afresh(3L);
        assertEquals("yetschedule", bill(2).getString("schedulstatus"));
        assertEquals("yetschedule", bill(3).getString("schedulstatus"));
        assertTrue(clonesOf(2).isEmpty());
        assertTrue(clonesOf(3).isEmpty());
    }

    @Test
    void aBatchWithoutDraftSettlementIsNotPulledInAndItsCloneLosesTheBatch() {
        assertTrue(afresh(9L).isSuccess());
        assertEquals("yetschedule", bill(10).getString("schedulstatus"));
        assertTrue(clonesOf(10).isEmpty());
        DynamicObject clone = clonesOf(9).get(0);
        assertEquals("", clone.getString("batchnum"));
        assertFalse(clone.getBoolean("ismasterdata"));
    }

    @Test
    void anOldBillWithoutDraftEntriesReleasesTheDraftsOfItsDraftNumbers() {
        // Draft 507 is released for bill 8, which the test name calls an old bill without draft
        // entries.
        assertTrue(afresh(8L).isSuccess());
        assertEquals("", lockedBy(507));
    }
}
