/*
 * Runs the SyncEBankPayInfoToSchedule command through Runner with a JSON parameter that maps
 * payment bills 21 and 23 to e-bank bills 900 and 901, and maps those e-bank ids to their numbers.
 * It then reads the schedule bills back from Store.
 */
package kd.tmc.psd.business.service.paysche.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.Stores;

class SyncEBankPayInfoToScheduleTest {

    @Test
    void eBankInfoGoesOnlyOnBillsWhosePaybillEntriesCarryThePaymentBill() {
        Stores.open("delete");
        String param = "{\"eBankBillIdsToBillIds\": {\"21\": 900, \"23\": 901}, \"eBankBillIdsToNos\": {\"900\": \"EB-900\", \"901\": \"EB-901\"}}";
        assertTrue(Runner.run("ec", new String[]{"SyncEBankPayInfoToSchedule", param}).startsWith("success: true"));
        DynamicObject paid = Store.find("psd_schedulebill", 5L);
        assertEquals(900L, paid.getLong("ebankpayid"));
        assertEquals("EB-900", paid.getString("ebankpayno"));
        // Bills 6 and 7 must keep 0 and an empty number, even though the parameter also maps
        // payment bill 23.
        for (long other : new long[]{6L, 7L}) {
            assertEquals(0L, Store.find("psd_schedulebill", other).getLong("ebankpayid"));
            assertEquals("", Store.find("psd_schedulebill", other).getString("ebankpayno"));
        }
    }
}
