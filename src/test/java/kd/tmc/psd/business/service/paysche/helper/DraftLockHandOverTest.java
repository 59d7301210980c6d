package kd.tmc.psd.business.service.paysche.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.Stores;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockInfo;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;

class DraftLockHandOverTest {

    @BeforeEach
    void seed() {
        Stores.open("draftlock");
    }

    private static String lockOf(long draftId) {
        DynamicObject draft = Store.find("cdm_draftbillf7", draftId);
        return draft.getString("locksourcebilltype") + ":" + draft.getString("locksourcebillid");
    }

    private static DynamicObject logOf(long draftId) {
        return Store.all("cdm_draftbilllog").stream().filter(l -> l.getLong("draftbillid") == draftId).findFirst().orElse(null);
    }

    private static DraftAmountLockInfo lockInfo(long sourceBillId, long... draftIds) {
        DraftAmountLockInfo info = new DraftAmountLockInfo();
        info.setSourceBillId(sourceBillId);
        info.setSourceBillType("psd_schedulebill");
        for (long draftId : draftIds) {
            DraftAmountLockSubInfo sub = new DraftAmountLockSubInfo();
            sub.setBillId(draftId);
            sub.setBillTradeStatus("process");
            sub.setDealAmount(new BigDecimal("150"));
            info.getLockSubInfoList().add(sub);
        }
        return info;
    }

    @Test
    void returnedPayBillsHandTheirDraftsAndLogsToTheSchedules() {
        PayScheHelper.changeDraftLock(Arrays.asList(PayScheHelper.getPayToSchChangeLockInfo(71L, 11L),
                PayScheHelper.getPayToSchChangeLockInfo(72L, 12L)));
        assertEquals("psd_schedulebill:11", lockOf(1));
        assertEquals(11L, Store.find("cdm_draftbilllog", 501L).getLong("sourcebillid"));
        assertEquals("psd_schedulebill:12", lockOf(3));
        assertEquals(0, new BigDecimal("200").compareTo(logOf(3).getBigDecimal("dealamount")));
    }

    @Test
    void scheduleHandsItsDraftAndLogToTheReturnedPayBill() {
        PayScheHelper.changeDraftLock(Collections.singletonList(PayScheHelper.getSchToPayChangeLockInfo(72L, 10L)));
        assertEquals("cas_paybill:72", lockOf(2));
        assertEquals(72L, Store.find("cdm_draftbilllog", 502L).getLong("sourcebillid"));
    }

    @Test
    void lockDraftWritesALogWhoseAmountUpdateDraftChanges() {
        DraftAmountLockInfo info = lockInfo(12L, 3L);
        List<LockResult> locked = PayScheHelper.lockDraft(Collections.singletonList(info));
        assertTrue(locked.get(0).isSuccess());
        Long logId = locked.get(0).getBillIdLogIdMap().get(3L);
        assertEquals("psd_schedulebill:12", lockOf(3));
        assertEquals(logId, (Long) logOf(3).getPkValue());

        info.getLockSubInfoList().get(0).setBillLogId(logId);
        info.getLockSubInfoList().get(0).setDealAmount(new BigDecimal("120"));
        assertTrue(PayScheHelper.updateDraft(Collections.singletonList(info)).get(0).isSuccess());
        assertEquals(0, new BigDecimal("120").compareTo(Store.find("cdm_draftbilllog", logId).getBigDecimal("dealamount")));
    }

    @Test
    void draftLockedByAnotherBillRefusesTheWholeRequest() {
        List<LockResult> results = PayScheHelper.lockDraft(Collections.singletonList(lockInfo(12L, 3L, 4L)));
        assertFalse(results.get(0).isSuccess());
        assertEquals(":", lockOf(3));
        assertEquals(null, logOf(3));
        assertEquals("psd_schedulebill:99", lockOf(4));
    }
}
