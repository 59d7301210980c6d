/*
 * Checks dealDiffSplitOfPaySche one schedule bill at a time. split wraps the stored bill in a
 * one-element list. The returned list holds the split-off clone first and the original bill
 * second. Amounts are compared with compareTo, so a scale difference such as 400 against 400.00
 * does not fail a check. The first test also reads the stored bill and counts the stored bills
 * afterwards, which proves the split changes only the returned objects.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.Stores;

class PayScheDiffSplitServiceTest {

    @BeforeEach
    void seed() {
        Stores.open("split");
    }

    private static List<DynamicObject> split(long id) {
        return new PayScheDiffSplitService().dealDiffSplitOfPaySche(Collections.singletonList(Store.find("psd_schedulebill", id)));
    }

    private static void assertAmt(int expected, DynamicObject bill, String field) {
        // The field name is the assertion message, so a failing check names the amount that
        // differs.
        assertEquals(0, new BigDecimal(expected).compareTo(bill.getBigDecimal(field)), field);
    }

    private static List<String> billTypes(DynamicObject bill) {
        return bill.getDynamicObjectCollection("entrys").stream().map(e -> e.getString("e_billtype")).collect(Collectors.toList());
    }

    @Test
    void payingBillSplitsOffTheUnpaidAmountWithoutSaving() {
        // Worked case for bill 12, whose stored apply amount is 1000: the split leaves 600 on the
        // original and gives the unpaid 400 to the clone, and 600 + 400 = 1000.
        List<DynamicObject> result = split(12L);
        DynamicObject clone = result.get(0);
        DynamicObject origin = result.get(1);
        assertEquals(12L, origin.getLong("id"));
        assertNotEquals(12L, clone.getLong("id"));
        assertEquals("noschedule", clone.getString("schedulstatus"));
        assertTrue(clone.getBoolean("issplit"));
        assertEquals(12L, clone.getLong("splitid"));
        assertAmt(400, clone, "applyamt");
        assertAmt(400, clone, "waitpayamt");
        assertAmt(600, origin, "applyamt");
        assertAmt(0, origin, "waitpayamt");
        assertEquals(Collections.singletonList("schebill"), billTypes(clone));
        assertEquals("", clone.getString("paybillno"));
        assertEquals(Collections.singletonList("paybill"), billTypes(origin));

        // The stored bill 12 still holds 1000 and the store still has three bills, so nothing was
        // saved.
        assertAmt(1000, Store.find("psd_schedulebill", 12L), "applyamt");
        assertEquals(3, Store.all("psd_schedulebill").size());
    }

    @Test
    void scheduledBillSplitsOffWhatIsNotYetScheduled() {
        // Unlike bill 12, this clone keeps the payment-bill number and copies the stored entry
        // types. The original keeps 600 waiting to pay with a zero balance.
        List<DynamicObject> result = split(13L);
        DynamicObject clone = result.get(0);
        DynamicObject origin = result.get(1);
        assertAmt(400, clone, "applyamt");
        assertAmt(0, clone, "amount");
        assertAmt(600, origin, "applyamt");
        assertAmt(600, origin, "waitpayamt");
        assertAmt(0, origin, "balanceamt");
        assertEquals("PAY-2", clone.getString("paybillno"));
        assertEquals(billTypes(Store.find("psd_schedulebill", 13L)), billTypes(clone));
    }
}
