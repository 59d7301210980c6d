/*
 * Drives PayScheSplitHandler as the processing page does. It loads schedule bill 11 as a calc
 * model and builds the first row from it with initSplitData. It then inserts, deletes and
 * validates split rows, and checks the messages the view collected. The first row is the split
 * source with applied amount 1000. Inserted rows get their own scheIds, and validation passes only
 * when all rows sum to 1000.
 */
package kd.tmc.psd.business.service.paysche.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.psd.business.Stores;
import kd.tmc.psd.business.service.paysche.data.PayScheDataTransfer;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;

class PayScheSplitHandlerTest {

    /**
     * Collects every error message the handler shows, in order, so tests can compare the whole
     * list.
     */
    private final TestSplitView view = new TestSplitView();
    private PayScheSplitHandler handler;

    @BeforeEach
    void openPage() {
        Stores.open("split");
        // Bill 11 is turned into a calc model and handed to the handler. initSplitData then makes
        // it the first row, and every test relies on that row.
        PayScheCalcModel line = new PayScheDataTransfer().transDataToCalcModel(BusinessDataServiceHelper.loadSingle(11L, "psd_schedulebill"));
        handler = new PayScheSplitHandler(view, line);
        handler.initSplitData();
    }

    private List<PayScheCalcModel> rows() {
        return handler.getAllScheDataList();
    }

    private List<Integer> amounts() {
        return rows().stream().map(o -> o.getApplyAmt().intValueExact()).collect(Collectors.toList());
    }

    private static List<BigDecimal> amts(int... values) {
        return Arrays.stream(values).mapToObj(BigDecimal::valueOf).collect(Collectors.toList());
    }

    @Test
    void initShowsTheLineAsTheFirstRow() {
        assertEquals(1, rows().size());
        assertEquals(11L, rows().get(0).getScheId());
        assertEquals(Collections.singletonList(1000), amounts());
    }

    @Test
    void insertedRowsGetTheirOwnIdsAndTheDefaultIsWhatIsLeftUnsplit() {
        rows().get(0).setApplyAmt(new BigDecimal(400));
        // The first row keeps 400, and 300 and 200 are inserted. The plain insert then adds what
        // is left: 1000 - 400 - 300 - 200 = 100.
        handler.batchInsertSplitData(amts(300, 200));
        handler.insertSplitData();
        assertEquals(Arrays.asList(400, 300, 200, 100), amounts());
        assertEquals(4, rows().stream().map(PayScheCalcModel::getScheId).distinct().count());
        assertTrue(view.messages.isEmpty());

        // Deleting the 100 row and inserting again recreates it with 100, so the default follows
        // the current balance and the rows validate.
        handler.deleteSplitData(Collections.singletonList(rows().get(3).getScheId()));
        handler.insertSplitData();
        assertEquals(Arrays.asList(400, 300, 200, 100), amounts());
        assertTrue(handler.validateSplitInfo());
    }

    @Test
    void validateSplitInfoPassesOnlyWhenRowsSumToTheOrigin() {
        rows().get(0).setApplyAmt(new BigDecimal(700));
        handler.batchInsertSplitData(amts(300));
        assertTrue(handler.validateSplitInfo());
        assertTrue(view.messages.isEmpty());

        // Adding 0 and -50 breaks three rules, and each message appears in this order: the balance
        // is not 0, an amount is zero, and an amount's sign differs from the positive 1000.
        handler.batchInsertSplitData(amts(0, -50));
        assertFalse(handler.validateSplitInfo());
        assertEquals(Arrays.asList("拆分余额不为0", "拆分单据中，拆分金额不可为0。", "拆分单据中，拆分金额应与原申请金额符号相同。"), view.messages);
    }

    @Test
    void deletingTheFirstRowOrAllRowsIsRefused() {
        handler.batchInsertSplitData(amts(300, 200));
        List<Long> ids = rows().stream().map(PayScheCalcModel::getScheId).collect(Collectors.toList());
        // Both delete lists contain the first row's id 11. Both are refused with the same message,
        // and none of the rows in the second list are removed.
        handler.deleteSplitData(Collections.singletonList(11L));
        handler.deleteSplitData(ids);
        assertEquals(3, rows().size());
        assertEquals(Arrays.asList("无法删除第一行数据(拆分源单)。", "无法删除第一行数据(拆分源单)。"), view.messages);

        // ids.get(1) is the 300 row. Removing it leaves 1000 and 200, because inserting rows never
        // reduced the first row here.
        handler.deleteSplitData(Collections.singletonList(ids.get(1)));
        assertEquals(Arrays.asList(1000, 200), amounts());
    }

    @Test
    void fundSplitTakesTheRemainderAsScheduledAmountAndAnOppositeRemainderBecomesZero() {
        rows().get(0).setApplyAmt(new BigDecimal(600));
        // The first flag makes a fund split. The 400 remainder becomes both the applied and the
        // scheduled amount, leaving a zero balance.
        handler.insertSplitData(true, false, false);
        PayScheCalcModel fundRow = rows().get(1);
        assertEquals(0, new BigDecimal(400).compareTo(fundRow.getApplyAmt()));
        assertEquals(0, new BigDecimal(400).compareTo(fundRow.getScheAmt()));
        assertEquals(0, BigDecimal.ZERO.compareTo(fundRow.getBalance()));

        handler.batchInsertSplitData(amts(100));
        // After adding 100 the rows sum to 1100. The remainder, -100, has the opposite sign to
        // 1000, so the new row gets 0.
        handler.insertSplitData(false, true, false);
        assertEquals(Arrays.asList(600, 400, 100, 0), amounts());
    }
}
