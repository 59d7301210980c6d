/*
 * Checks PayScheHelper.changeDraftLock moving draft locks between payment bills and schedule
 * bills. getPayToSchChangeLockInfo and getSchToPayChangeLockInfo each take a payment bill id and a
 * schedule bill id. A list of their results is applied in one call. The test reads the draft's
 * lock type and id and the log's sourcebillid to confirm the move.
 */
package kd.tmc.psd.business.service.paysche.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.Stores;

class DraftLockHandOverTest {

    @BeforeEach
    void seed() {
        Stores.open("draftlock");
    }

    private static String lockOf(long draftId) {
        DynamicObject draft = Store.find("cdm_draftbillf7", draftId);
        // Joins lock type and id, for example psd_schedulebill:11.
        return draft.getString("locksourcebilltype") + ":" + draft.getString("locksourcebillid");
    }

    private static DynamicObject logOf(long draftId) {
        return Store.all("cdm_draftbilllog").stream().filter(l -> l.getLong("draftbillid") == draftId).findFirst().orElse(null);
    }

    @Test
    void returnedPayBillsHandTheirDraftsAndLogsToTheSchedules() {
        // Payment bills 71 and 72 hand over to schedules 11 and 12 in one call. Draft 1 and log
        // 501 move to 11, and draft 3 moves to 12 with its log's dealamount at 200.
        PayScheHelper.changeDraftLock(Arrays.asList(PayScheHelper.getPayToSchChangeLockInfo(71L, 11L),
                PayScheHelper.getPayToSchChangeLockInfo(72L, 12L)));
        assertEquals("psd_schedulebill:11", lockOf(1));
        assertEquals(11L, Store.find("cdm_draftbilllog", 501L).getLong("sourcebillid"));
        assertEquals("psd_schedulebill:12", lockOf(3));
        assertEquals(0, new BigDecimal("200").compareTo(logOf(3).getBigDecimal("dealamount")));
    }

    @Test
    void scheduleHandsItsDraftAndLogToTheReturnedPayBill() {
        // The reverse move: draft 2 and log 502 of schedule 10 go to payment bill 72, now typed
        // cas_paybill.
        PayScheHelper.changeDraftLock(Collections.singletonList(PayScheHelper.getSchToPayChangeLockInfo(72L, 10L)));
        assertEquals("cas_paybill:72", lockOf(2));
        assertEquals(72L, Store.find("cdm_draftbilllog", 502L).getLong("sourcebillid"));
    }
}
