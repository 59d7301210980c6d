/*
 * Runs save on schedule-period bills and compares the joined messages exactly, each starting with
 * null| before the id-prefixed text. Bill 21 lacks a work calendar, 22 has no generated periods,
 * 23 drops a referenced period, and 24 saves.
 */
package kd.tmc.psd.business.validate.period;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.psd.business.Stores;

class SchePeriodSaveValidatorTest {

    @BeforeEach
    void seed() {
        Stores.open("period");
    }

    private static String save(long id) {
        return Stores.messages(Stores.op("psd_scheperiod", "save", new Object[]{id}));
    }

    @Test
    void skippingHolidaysNeedsACalendarAndAPeriodBillNeedsEntries() {
        assertEquals("null|21:请填写工作日历。", save(21));
        assertEquals("null|22:请生成排程周期。", save(22));
    }

    @Test
    void droppingAReferencedPeriodFailsAndAnUnreferencedOnePasses() {
        assertEquals("null|23:该周期已被引用，无法删除。", save(23));
        assertTrue(Stores.op("psd_scheperiod", "save", new Object[]{24L}).isSuccess());
    }
}
