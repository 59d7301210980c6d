/*
 * Runs save and submit on processing bills through Stores.op. Some calls take a fourth argument:
 * key_payschemodel set to a JSON list of calc rows built by row and joined by model. The checks
 * cover a fund application bill that cannot be split or scheduled in part, mixed cash and draft
 * scheduling, a merged batch not fully scheduled, and a draft chosen on two rows. The last test
 * turns on the custom psd reSelectDraft parameter in Store.parameters, after which the same
 * duplicate passes submit.
 */
package kd.tmc.psd.business.validate.payscheprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.psd.business.Stores;

class ProcessingBillSaveSubmitTest {

    private static final String SPLIT = "资金付款申请单不允许拆分，不可同时排款排票，也不可部分排款或部分排票。";
    private static final String MIXED = "通过发起排款或发起排票生成的排程处理单不支持款和票混合排程";

    @BeforeEach
    void seed() {
        Stores.open("schedeal");
    }

    /** One calc row: batch (or null), cash, draft, applied amount at rate 6.5, drafts chosen. */
    private static String row(String batch, int amount, int draftAmt, int applyAmt, boolean billDibs, long... drafts) {
        // Each field sits under dataMap as a data entry. A null batch becomes JSON null and any
        // other batch a quoted string. Drafts go through JSON.toJSONString, so row(null, 0, 0, 0,
        // false, 7, 8) gives e_draftno data [7,8].
        return String.format("{\"dataMap\":{\"e_batchnum\":{\"data\":%s},\"e_currency\":{\"data\":1},\"e_exchangerate\":{\"data\":6.5},"
                        + "\"e_applyamt\":{\"data\":%d},\"e_amount\":{\"data\":%d},\"e_draftamt\":{\"data\":%d},\"e_isbilldibs\":{\"data\":%s},"
                        + "\"e_draftno\":{\"data\":%s}}}",
                batch == null ? "null" : "\"" + batch + "\"", applyAmt, amount, draftAmt, billDibs, JSON.toJSONString(drafts));
    }

    private static String model(String... rows) {
        return "key_payschemodel=[" + String.join(",", rows) + "]";
    }

    @Test
    void saveReportsUnsplittableApplicationScheduledInPartAndFundBillWithDrafts() {
        OperationResult result = Stores.op("psd_schedealbill", "save", new Object[]{1L, 2L, 3L});

        String messages = Stores.messages(result);
        assertTrue(messages.contains("1:" + SPLIT), messages);
        // Equal first and last indexes mean the split message appears once, only for bill 1.
        assertEquals(messages.indexOf(SPLIT), messages.lastIndexOf(SPLIT), messages);
        assertTrue(messages.contains("2:" + MIXED), messages);
        // Of the three bills only bill 3 saves.
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals(3L, ((Number) result.getSuccessPkIds().get(0)).longValue());
    }

    @Test
    void saveWithAMergedBatchNotFullyScheduledFailsNamingTheBatch() {
        // At rate 6.5 the applied 100 is 650. B1 gives 600 + 40 = 640 and B2 gives 600 + 50 = 650,
        // and only B1 is named in the failure.
        OperationResult result = Stores.op("psd_schedealbill", "save", new Object[]{3L}, model(
                row("B1", 600, 40, 100, false), row("B2", 600, 50, 100, false), row("B3", 10, 0, 100, true)));

        assertFalse(result.isSuccess());
        assertEquals("操作失败。合并批次号B1未全额排程，请修改后再保存。", result.getMessage());
    }

    @Test
    void draftChosenTwiceIsReportedOnSaveAndSubmitUnlessReSelectDraftIsOn() {
        // Draft 7 on two rows of the same batch B1 is not reported, so this save passes.
        String sameBatch = model(row("B1", 0, 0, 0, false, 7), row("B1", 0, 0, 0, false, 7), row(null, 0, 0, 0, false, 8));
        assertTrue(Stores.op("psd_schedealbill", "save", new Object[]{3L}, sameBatch).isSuccess());

        // Draft 7 now sits on a B1 row and again on a row without a batch. Save and submit both
        // report this and name it D-7.
        String twice = model(row("B1", 0, 0, 0, false, 7), row(null, 0, 0, 0, false, 7, 8));
        assertTrue(Stores.messages(Stores.op("psd_schedealbill", "save", new Object[]{3L}, twice))
                .contains("当前单据存在重复的票据号码：票据号码“D-7”，请删除后再保存。"));
        OperationResult submit = Stores.op("psd_schedealbill", "submit", new Object[]{3L}, twice);
        assertTrue(Stores.messages(submit).contains("当前单据存在重复的票据号码：票据号码“D-7”，请删除后再提交。"), Stores.messages(submit));
        // The failed submit leaves the status at A.
        assertEquals("A", Store.find("psd_schedealbill", 3L).getString("billstatus"));

        Store.parameters().put("custom", JSON.parseObject("{\"psd\": {\"reSelectDraft\": \"true\"}}"));
        assertTrue(Stores.op("psd_schedealbill", "submit", new Object[]{3L}, twice).isSuccess());
        assertEquals("B", Store.find("psd_schedealbill", 3L).getString("billstatus"));
    }
}
