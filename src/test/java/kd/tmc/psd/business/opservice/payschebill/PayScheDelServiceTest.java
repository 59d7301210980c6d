/*
 * Checks the schedule-bill delete operation against the "delete" seed, which @BeforeEach reopens
 * before each test. Deleting schedule bills also removes their payment bills. When a payment bill
 * in the set cannot be deleted, the operation fails with the cash side's message and the bills
 * asserted afterwards are still in the store.
 */
package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.psd.business.Stores;

class PayScheDelServiceTest {

    @BeforeEach
    void seed() {
        Stores.open("delete");
    }

    @Test
    void deleteRemovesThePaymentBillsAndThenTheScheduleBills() {
        assertTrue(Stores.op("psd_schedulebill", "delete", new Object[]{1L, 2L}).isSuccess());
        assertNull(Store.find("cas_paybill", 11L));
        assertNull(Store.find("cas_paybill", 12L));
        assertNull(Store.find("psd_schedulebill", 1L));
        assertNull(Store.find("psd_schedulebill", 2L));
        // Bill 3 and payment bill 13 were not named, so they must survive; only the given ids may
        // be removed.
        assertNotNull(Store.find("cas_paybill", 13L));
        assertNotNull(Store.find("psd_schedulebill", 3L));
    }

    @Test
    void anAuditedPaymentBillFailsTheDeleteWithTheCashMessageAndEveryBillStays() {
        OperationResult result = Stores.op("psd_schedulebill", "delete", new Object[]{1L, 3L});
        assertFalse(result.isSuccess());
        // The message quotes the payment bill's number FK-13. Schedule bill 1 and payment bill 11
        // are still found afterwards, so nothing is deleted when any id in the call fails.
        assertEquals("付款单（FK-13）已审核或已付款，不能删除。", result.getMessage());
        assertNotNull(Store.find("cas_paybill", 11L));
        assertNotNull(Store.find("psd_schedulebill", 1L));
        assertNotNull(Store.find("psd_schedulebill", 3L));
    }
}
