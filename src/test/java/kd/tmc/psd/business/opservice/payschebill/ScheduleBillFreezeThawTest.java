/*
 * Checks freeze and thaw on schedule bills, reading freezestatus as "1" for frozen and "0" for
 * not. Freezing or thawing one bill acts on every bill of its batch, with batch numbers matched as
 * text. A bill without a batch is acted on alone. Thaw moves expectdate only when the
 * expectDateStr variable is passed.
 */
package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.business.Stores;

class ScheduleBillFreezeThawTest {

    @BeforeEach
    void seed() {
        Stores.open("freeze");
    }

    private static String status(long id) {
        return Store.find("psd_schedulebill", id).getString("freezestatus");
    }

    @Test
    void freezingOneBillOfABatchFreezesTheBatchAndABillWithoutBatchAlone() {
        // Bill 1 shares a batch with bill 2, so 2 freezes too. Bill 3 has no batch and freezes
        // alone, and bill 4 is untouched.
        assertTrue(Stores.op("psd_schedulebill", "freeze", new Object[]{1L, 3L}).isSuccess());
        assertEquals("1", status(1));
        assertEquals("1", status(2));
        assertEquals("1", status(3));
        assertEquals("0", status(4));
    }

    @Test
    void aBatchNumberIsComparedAsText() {
        // Bills 6 and 7 stay unfrozen because their batch numbers differ from bill 5's when
        // compared as text.
        assertTrue(Stores.op("psd_schedulebill", "freeze", new Object[]{5L}).isSuccess());
        assertEquals("1", status(5));
        assertEquals("0", status(6));
        assertEquals("0", status(7));
    }

    @Test
    void thawMovesExpectDateOnlyWhenTheVariableIsGiven() {
        Stores.op("psd_schedulebill", "freeze", new Object[]{1L, 3L});
        // Thawing bill 2 also thaws bill 1 of the same batch and sets bill 1's expectdate from the
        // variable. Thawing 3 without the variable keeps its seeded date.
        assertTrue(Stores.op("psd_schedulebill", "thaw", new Object[]{2L}, "expectDateStr=2027-01-15").isSuccess());
        assertEquals("0", status(1));
        assertEquals(DateUtils.stringToDate("2027-01-15", "yyyy-MM-dd"), Store.find("psd_schedulebill", 1L).getDate("expectdate"));
        assertTrue(Stores.op("psd_schedulebill", "thaw", new Object[]{3L}).isSuccess());
        assertEquals("0", status(3));
        assertEquals(DateUtils.stringToDate("2026-12-20", "yyyy-MM-dd"), Store.find("psd_schedulebill", 3L).getDate("expectdate"));
    }
}
