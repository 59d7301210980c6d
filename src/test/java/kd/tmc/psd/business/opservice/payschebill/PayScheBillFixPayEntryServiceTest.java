/*
 * Runs fixpayentry on two "pay" bills in one call: bill 9, whose payment bill is gone, returns to
 * yetschedule with a single schebill entry and cleared payment number, while bill 10, whose
 * payment bill stands, stays paying with one paybill entry rebuilt from payment entry 6101.
 */
package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.psd.business.Stores;

class PayScheBillFixPayEntryServiceTest {

    @Test
    void repairRollsBackABillWhosePaymentBillIsGoneAndRebuildsOneWhosePaymentBillStands() {
        Stores.open("pay");
        // One call for both bills succeeds overall although bill 9 is rolled back.
        assertTrue(Stores.op("psd_schedulebill", "fixpayentry", new Object[]{9L, 10L}).isSuccess());

        DynamicObject gone = Store.find("psd_schedulebill", 9L);
        assertEquals("yetschedule", gone.getString("schedulstatus"));
        DynamicObjectCollection goneEntries = gone.getDynamicObjectCollection("entrys");
        assertEquals(1, goneEntries.size());
        assertEquals("schebill", goneEntries.get(0).getString("e_billtype"));
        assertEquals("AP-509", goneEntries.get(0).getString("e_paybillno"));
        assertEquals("", gone.getString("paybillno"));
        // The repair count is left at 0 after the rollback.
        assertEquals(0, gone.getInt("fixcnt"));

        DynamicObject stands = Store.find("psd_schedulebill", 10L);
        assertEquals("paying", stands.getString("schedulstatus"));
        // The payment response status is cleared on the rebuilt bill.
        assertEquals("", stands.getString("payrespstatus"));
        DynamicObjectCollection entries = stands.getDynamicObjectCollection("entrys");
        assertEquals(1, entries.size());
        assertEquals("paybill", entries.get(0).getString("e_billtype"));
        assertEquals(6101L, entries.get(0).getLong("e_payentryid"));
        assertEquals("FK610", stands.getString("paybillno"));
    }
}
