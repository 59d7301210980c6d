/*
 * Runs the save operation on schedule bills from the "save" data and checks what it fills in: an
 * account field matching the account type with the other cleared, the payee from the item payee,
 * and the company's exchange rate table and rate.
 */
package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.Stores;

class PayScheBillSaveServiceTest {

    @BeforeEach
    void seed() {
        Stores.open("save");
    }

    private static DynamicObject bill(long id) {
        return Store.find("psd_schedulebill", id);
    }

    @Test
    void saveFillsTheAccountOfItsTypeThePayeeFromTheItemPayeeAndTheCompanysTableAndRate() {
        // Bill 1 gets bank account 70 and no cash account; bill 2 gets cash account 80 and no bank
        // account.
        assertTrue(Stores.op("psd_schedulebill", "save", new Object[]{1L, 2L}).isSuccess());
        assertEquals(70L, bill(1).getLong("accountbanks_id"));
        assertNull(bill(1).getDynamicObject("accountcash"));
        assertEquals(80L, bill(2).getLong("accountcash_id"));
        assertNull(bill(2).getDynamicObject("accountbanks"));
        assertEquals(90L, bill(1).getLong("payee"));
        assertEquals("Supplier S", bill(1).getString("payeename"));
        // Both bills take the company's table 50; bill 2's rate becomes 7.1 and bill 1's becomes
        // 1.
        assertEquals(50L, bill(2).getLong("exratetable_id"));
        assertEquals(0, new BigDecimal("7.1").compareTo(bill(2).getBigDecimal("exchangerate")));
        assertEquals(50L, bill(1).getLong("exratetable_id"));
        assertEquals(0, BigDecimal.ONE.compareTo(bill(1).getBigDecimal("exchangerate")));
    }

    @Test
    void billWithItsOwnTableOrACompanyWithoutOneKeepsItsRate() {
        // After save bill 3 has no table and keeps rate 3, and bill 4 keeps 6.5.
        assertTrue(Stores.op("psd_schedulebill", "save", new Object[]{3L, 4L}).isSuccess());
        assertNull(bill(3).getDynamicObject("exratetable"));
        assertEquals(0, new BigDecimal("3").compareTo(bill(3).getBigDecimal("exchangerate")));
        assertEquals(0, new BigDecimal("6.5").compareTo(bill(4).getBigDecimal("exchangerate")));
    }
}
