/*
 * Checks how saving schedule bills takes, keeps and releases draft locks. Tests shape a bill with
 * withDrafts, which edits the draftinfoentry rows and the draftno list together, and save it
 * through the save operation. They then read the draft's locksourcebillid and its cdm_draftbilllog
 * entry back from the store. A draft counts as locked by bill N when locksourcebillid is "N", and
 * the bill row's de_draftlogid must equal that log's id. An empty string means the draft is
 * released. Draft 13 is seeded as held by bill 99.
 */
package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.psd.business.Stores;

class PayScheSaveDraftServiceTest {

    @BeforeEach
    void seed() {
        Stores.open("save");
    }

    /** The bill with its draft rows set to these drafts: kept rows stay as they are, new rows take the draft's amount. */
    private static DynamicObject withDrafts(DynamicObject bill, long... draftIds) {
        // Drops rows whose draft is not listed, then adds a row for each listed draft not yet
        // present. Rows already there are left untouched, so their amount and de_draftlogid
        // survive into the save.
        List<Long> ids = LongStream.of(draftIds).boxed().collect(Collectors.toList());
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("draftinfoentry");
        rows.removeIf(r -> !ids.contains(r.getLong("de_draftinfo_id")));
        for (long draftId : draftIds) {
            if (rows.stream().noneMatch(r -> r.getLong("de_draftinfo_id") == draftId)) {
                DynamicObject row = rows.addNew();
                row.set("de_draftinfo", draftId);
                // A new row takes the draft's whole amount as read from cdm_draftbillf7.
                row.set("de_transferamt", draft(draftId).getBigDecimal("amount"));
            }
        }
        // draftno mirrors the ids in the order given; draftsNamedWithoutDraftRows below shows that
        // the save also acts on draftno alone.
        bill.set("draftno", ids.toArray());
        return bill;
    }

    private static DynamicObject withDrafts(long billId, long... draftIds) {
        return withDrafts(Store.find("psd_schedulebill", billId), draftIds);
    }

    private static DynamicObject newBill(String billNo) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("psd_schedulebill");
        bill.set("billno", billNo);
        bill.set("exratetable", 50L);
        return bill;
    }

    private static DynamicObject draft(long id) {
        return Store.find("cdm_draftbillf7", id);
    }

    private static DynamicObject log(long draftId) {
        // Returns the first log entry for the draft, or null when it has none; a released draft is
        // expected to have no log left.
        return Store.all("cdm_draftbilllog").stream().filter(l -> l.getLong("draftbillid") == draftId).findFirst().orElse(null);
    }

    private static long logIdOnBill(long billId, long draftId) {
        // Reads the bill back from the store rather than the object passed to save, so it sees the
        // log id the save wrote. get() throws if the bill has no row for the draft.
        return Store.find("psd_schedulebill", billId).getDynamicObjectCollection("draftinfoentry").stream()
                .filter(r -> r.getLong("de_draftinfo_id") == draftId).findFirst().get().getLong("de_draftlogid");
    }

    private static OperationResult save(Object... bills) {
        // Each argument may be a bill object or a bare id, as save(7L) shows.
        return Stores.op("psd_schedulebill", "save", bills);
    }

    @Test
    void savingTwoDraftsLocksBothForTheBillAndKeepsTheirLogIds() {
        // Bill 5 gains drafts 11 and 12. Each one must end up locked under "5", and the bill row
        // must point at the log entry created for it.
        assertTrue(save(withDrafts(5, 11, 12)).isSuccess());
        for (long draftId : new long[]{11, 12}) {
            assertEquals("5", draft(draftId).getString("locksourcebillid"));
            assertEquals(log(draftId).getPkValue(), logIdOnBill(5, draftId));
        }
    }

    @Test
    void savingWithOneDraftRemovedReleasesIt() {
        // Bill 6 holds 14 and 15, as failedSaveUndoesOnlyTheLocksItTook confirms. Dropping 15
        // releases it and deletes its log, while 14 keeps its seeded log id 601.
        assertTrue(save(withDrafts(6, 14)).isSuccess());
        assertEquals("", draft(15).getString("locksourcebillid"));
        assertNull(log(15));
        assertEquals("6", draft(14).getString("locksourcebillid"));
        assertEquals(601L, logIdOnBill(6, 14));
    }

    @Test
    void savingUnchangedDraftsSendsNothingAndAChangedAmountLocksAgain() {
        // Saving bill 7 unchanged leaves draft 16 unlocked and the row's log id at 700, so an
        // unchanged draft triggers no lock call.
        assertTrue(save(7L).isSuccess());
        assertEquals("", draft(16).getString("locksourcebillid"));
        assertEquals(700L, logIdOnBill(7, 16));

        DynamicObject bill = Store.find("psd_schedulebill", 7L);
        // Changing the row amount to 25 makes the next save lock draft 16 for bill 7 with
        // dealamount 25, and 700 is replaced by the new log's id.
        bill.getDynamicObjectCollection("draftinfoentry").get(0).set("de_transferamt", new BigDecimal("25"));
        assertTrue(save(bill).isSuccess());
        assertEquals("7", draft(16).getString("locksourcebillid"));
        // compareTo is used so that 25 and 25.00 count as equal.
        assertEquals(0, new BigDecimal("25").compareTo(log(16).getBigDecimal("dealamount")));
        assertEquals(log(16).getPkValue(), logIdOnBill(7, 16));
    }

    @Test
    void draftLockedByAnotherBillIsReportedOnTheBill() {
        OperationResult result = save(withDrafts(5, 13));
        // Draft 13 is held by bill 99. The failure appears as a message naming bill 5 and its
        // number PS-5, and 99's lock is left as it was.
        assertTrue(Stores.messages(result).contains("|5:排程单（PS-5）锁票失败，详情请检查票据管理锁票日志信息。"), Stores.messages(result));
        assertEquals("99", draft(13).getString("locksourcebillid"));
    }

    @Test
    void newBillNamingADraftAnotherBillHoldsIsReportedByItsNumber() {
        OperationResult result = save(withDrafts(newBill("SB-N3"), 13));
        // Only the text from the colon on is matched, so the key before it is not checked for an
        // unsaved bill; the number SB-N3 identifies it.
        assertTrue(Stores.messages(result).contains(":排程单（SB-N3）锁票失败"), Stores.messages(result));
        assertEquals("99", draft(13).getString("locksourcebillid"));
    }

    @Test
    void twoNewBillsLockTheirDraftsUnderTheirOwnIds() {
        DynamicObject n1 = withDrafts(newBill("SB-N1"), 11, 12);
        DynamicObject n2 = withDrafts(newBill("SB-N2"), 16);
        assertTrue(save(n1, n2).isSuccess());
        // Pk values are read after the save, which assigned them. Each draft must be locked under
        // its own bill's id and point at its own log.
        for (long[] billDraft : new long[][]{{(Long) n1.getPkValue(), 11}, {(Long) n1.getPkValue(), 12}, {(Long) n2.getPkValue(), 16}}) {
            assertEquals(String.valueOf(billDraft[0]), draft(billDraft[1]).getString("locksourcebillid"));
            assertEquals(log(billDraft[1]).getPkValue(), logIdOnBill(billDraft[0], billDraft[1]));
        }
    }

    @Test
    void draftsNamedWithoutDraftRowsAreLockedForTheEditedOrNewBill() {
        DynamicObject edited = Store.find("psd_schedulebill", 5L);
        // Only draftno is set, with no draftinfoentry row for draft 11, yet the save still locks
        // it for bill 5.
        edited.set("draftno", new Object[]{11L});
        assertTrue(save(edited).isSuccess());
        assertEquals("5", draft(11).getString("locksourcebillid"));

        DynamicObject added = newBill("SB-N4");
        added.set("draftno", new Object[]{12L});
        assertTrue(save(added).isSuccess());
        // For a new bill, the lock uses the id the save assigned.
        assertEquals(String.valueOf(added.getPkValue()), draft(12).getString("locksourcebillid"));
    }

    @Test
    void failedSaveUndoesOnlyTheLocksItTook() {
        // getRaw always throws, so writing this second bill fails the whole save.
        DynamicObject failsToBeWritten = new DynamicObject(EntityMetadataCache.getDataEntityType("psd_schedulebill")) {
            @Override
            public Object getRaw(String name) {
                throw new KDBizException("the host's save failed");
            }
        };
        failsToBeWritten.set("exratetable", 50L);
        assertFalse(save(withDrafts(6, 14, 11), failsToBeWritten).isSuccess());
        // Draft 11 was locked for bill 6 only in this save, so it must be released with its log
        // removed. Drafts 14 and 15 were held before and keep their locks and log ids, 15 even
        // though withDrafts dropped its row.
        assertEquals("", draft(11).getString("locksourcebillid"));
        assertNull(log(11));
        for (long draftId : new long[]{14, 15}) {
            assertEquals("6", draft(draftId).getString("locksourcebillid"));
            assertEquals(log(draftId).getPkValue(), logIdOnBill(6, draftId));
        }
    }

    @Test
    void procDelModeNeitherLocksNorReleases() {
        // With the mode=proc_del variable the save takes no lock: 11 stays unlocked with no log.
        // Draft 15, dropped from bill 6, stays locked.
        assertTrue(Stores.op("psd_schedulebill", "save", new Object[]{withDrafts(5, 11), withDrafts(6, 14)}, "mode=proc_del").isSuccess());
        assertEquals("", draft(11).getString("locksourcebillid"));
        assertNull(log(11));
        assertEquals("6", draft(15).getString("locksourcebillid"));
    }

    @Test
    void mergedBillsLockOnceUnderTheMasterAndShareItsLogIds() {
        // Bills 8 and 10 both name draft 17. It is locked once, under 8, and both bills store the
        // same log id.
        assertTrue(save(withDrafts(8, 17), withDrafts(10, 17)).isSuccess());
        assertEquals("8", draft(17).getString("locksourcebillid"));
        assertEquals(log(17).getPkValue(), logIdOnBill(8, 17));
        assertEquals(log(17).getPkValue(), logIdOnBill(10, 17));
    }
}
