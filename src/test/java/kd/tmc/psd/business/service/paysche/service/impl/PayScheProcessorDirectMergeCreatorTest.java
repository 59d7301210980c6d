/*
 * Drives PayScheProcessorDirectMergeCreator, which takes schedule bill ids and creates a
 * processing bill (psd_schedealbill). Each test reads the new processing bill and the bound bills
 * back from Store. A PayScheProcessResult carries the outcome: its result is the new processing
 * bill id, and its error list holds refusals. A set with no bindable bill throws KDBizException
 * instead. The tests cover a plain merge, the fund variant switched on through setFund(true),
 * bills of two companies, and a set where every bill is left out.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.business.Stores;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;

class PayScheProcessorDirectMergeCreatorTest {

    @BeforeEach
    void seed() {
        Stores.open("merge");
    }

    private static DynamicObject bill(long id) {
        return Store.find("psd_schedulebill", id);
    }

    @Test
    void mergedProcessingBillBindsTheBillsAndTheFirstBecomesTheMaster() {
        // This test runs the merge operation on the same three bills first and requires it to
        // succeed.
        assertTrue(Stores.op("psd_schedulebill", "merge", new Object[]{1L, 2L, 3L}).isSuccess());
        PayScheProcessResult<Long> result = new PayScheProcessorDirectMergeCreator(Arrays.asList(1L, 2L, 3L)).createProcessor();

        // The error list is the failure message, so a refused creation shows why.
        assertTrue(result.isSuccess(), String.valueOf(result.getErrMsgList()));
        DynamicObject processor = Store.find("psd_schedealbill", result.getResult());
        assertFalse(processor.getString("billno").isEmpty());
        assertEquals(100L, processor.getLong("company_id"));
        // The expected date asserted on each bill below lies between the start and end dates
        // asserted here.
        assertEquals(DateUtils.stringToDate("2026-12-20", "yyyy-MM-dd"), processor.getDate("startdate"));
        assertEquals(DateUtils.stringToDate("2026-12-25", "yyyy-MM-dd"), processor.getDate("enddate"));
        String batchNum = bill(1).getString("batchnum");
        // The batch number is company id 100 followed by two groups of eight digits. Every bound
        // bill must carry this same value. Only bill 1, the first id passed, is marked as master;
        // bill 2 is checked below as a non-master.
        assertTrue(batchNum.matches("100-\\d{8}-\\d{8}"), batchNum);
        assertTrue(bill(1).getBoolean("ismasterdata"));
        for (long id : new long[]{1, 2, 3}) {
            DynamicObject bill = bill(id);
            assertEquals("scheduling", bill.getString("schedulstatus"));
            assertEquals(result.getResult().longValue(), bill.getLong("schedealid"));
            assertEquals(processor.getString("billno"), bill.getString("scheduleeditnum"));
            assertEquals(batchNum, bill.getString("batchnum"));
            assertEquals(DateUtils.stringToDate("2026-12-22", "yyyy-MM-dd"), bill.getDate("expectdate"));
            assertEquals(11L, bill.getLong("settletype_id"));
            assertEquals("bei", bill.getString("paymentchannel"));
            assertEquals(31L, bill.getDynamicObject("acctbank").getLong("id"));
        }
        assertFalse(bill(2).getBoolean("ismasterdata"));
    }

    @Test
    void fundProcessingBillTakesTheActualApplyAmountAsAmount() {
        // No merge operation runs here. setFund returns the creator, so the call chains straight
        // into createProcessor.
        PayScheProcessResult<Long> result = new PayScheProcessorDirectMergeCreator(Arrays.asList(1L, 2L, 3L)).setFund(true).createProcessor();

        assertTrue(Store.find("psd_schedealbill", result.getResult()).getBoolean("isfund"));
        // Amount takes the actual apply amount, 650.00 on bill 1 and 200 on bill 2, and the draft
        // amount is zero.
        assertEquals(0, new BigDecimal("650.00").compareTo(bill(1).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("200").compareTo(bill(2).getBigDecimal("amount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(bill(1).getBigDecimal("draftamt")));
    }

    @Test
    void billsOfTwoCompaniesGiveAnErrorAndNoBillIsWritten() {
        // The merge validator test shows bills 1 and 4 belong to different organizations. Here
        // that gives exactly one error.
        PayScheProcessResult<Long> result = new PayScheProcessorDirectMergeCreator(Arrays.asList(1L, 4L)).createProcessor();

        assertFalse(result.isSuccess());
        assertEquals(1, result.getErrMsgList().size());
        // Nothing is written on failure: no processing bill is stored, and bill 1 stays
        // noschedule.
        assertTrue(Store.all("psd_schedealbill").isEmpty());
        assertEquals("noschedule", bill(1).getString("schedulstatus"));
    }

    @Test
    void noBindableBillRollsTheSavedHeaderBack() {
        // 6 is already scheduling; 8 and 9 come from one entrust payment and are both left out
        KDBizException e = assertThrows(KDBizException.class,
                () -> new PayScheProcessorDirectMergeCreator(Arrays.asList(6L, 8L, 9L)).createProcessor());

        assertEquals("排程开始、结束日期内，未找到符合条件的排程单。", e.getMessage());
        // Per the test name, the header was saved before the bills proved unbindable. The empty
        // store shows it was removed again, and bill 8 keeps noschedule.
        assertTrue(Store.all("psd_schedealbill").isEmpty());
        assertEquals("noschedule", bill(8).getString("schedulstatus"));
    }
}
