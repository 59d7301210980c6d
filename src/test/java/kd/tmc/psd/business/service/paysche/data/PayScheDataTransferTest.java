/*
 * Covers PayScheDataTransfer in both directions. A stored schedule bill becomes a
 * PayScheCalcModel, and a changed model is written back onto the bill. A model can also fill rows
 * of the psd_schedealbill calc page and be read back from such a row. Draft state lives in two
 * places: the draftno list of draft ids and the draftinfoentry rows of draft and transfer amount.
 * Both are checked after each write. Bill 10 in the "schedata" seed has org 100, account 41,
 * drafts 1 and 2 and payment bill 71.
 */
package kd.tmc.psd.business.service.paysche.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.PageModel;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.psd.business.Stores;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;

class PayScheDataTransferTest {

    private final PayScheDataTransfer transfer = new PayScheDataTransfer();

    @BeforeEach
    void seed() {
        Stores.open("schedata");
    }

    /**
     * Builds only what the write-back reads from a draft info: the draft id and its transfer
     * amount.
     */
    private static PayScheDraftInfo draftInfo(long draftId, String amount) {
        PayScheDraftInfo info = new PayScheDraftInfo();
        info.setDraftId(draftId);
        info.setTransferAmt(new BigDecimal(amount));
        return info;
    }

    private static List<Long> ids(DynamicObjectCollection rows) {
        // Rows of a multi-select hold the chosen id in fbasedataid_id.
        return rows.stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    private static List<String> draftRows(DynamicObject bill) {
        // Renders each row as id:amount with trailing zeros stripped, so 400.00 reads as "400".
        return bill.getDynamicObjectCollection("draftinfoentry").stream().map(r -> r.getDynamicObject("de_draftinfo").getPkValue()
                + ":" + r.getBigDecimal("de_transferamt").stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    @Test
    void billBecomesACalcModelAndTheChangedModelIsWrittenBack() {
        PayScheCalcModel model = transfer.transDataToCalcModel(Store.find("psd_schedulebill", 10L));
        assertEquals(Long.valueOf(10L), model.getScheId());
        assertEquals(Long.valueOf(100L), model.getOrgId());
        assertEquals(Long.valueOf(41L), model.getAcctBankId());
        assertEquals(Arrays.asList(1L, 2L), model.getDraftBillIds());
        assertEquals(Long.valueOf(71L), model.getPayBillId());
        // The first draft row brings its lock log id into the model.
        assertEquals(Long.valueOf(501L), model.getPayScheDraftInfos().get(0).getDraftLogId());

        model.getDataMap().get("e_amount").setData(new BigDecimal("700"));
        // Settlement type 32 is stored as an id. The write-back must load it as an object, whose
        // settlementtype reads commdraft.
        model.getDataMap().get("e_settletype").setData(32L);
        model.setDraftBillIds(Arrays.asList(1L, 3L));
        model.setPayScheDraftInfos(new ArrayList<>(Collections.singletonList(draftInfo(3L, "400"))));
        DynamicObject bill = Store.find("psd_schedulebill", 10L);
        // An empty merge map means no batch lookup, so the model's own drafts are written.
        transfer.transCalcModelPropsToPayScheData(Collections.singletonList(bill), Collections.singletonList(model), new HashMap<>());
        assertEquals(0, new BigDecimal("700").compareTo(bill.getBigDecimal("amount")));
        assertEquals("commdraft", bill.getDynamicObject("settletype").getString("settlementtype"));
        // The account is written as an object, so its company id, 100, can be read through it.
        assertEquals(100L, bill.getDynamicObject("acctbank").getLong("company.id"));
        assertEquals(Arrays.asList(1L, 3L), ids(bill.getDynamicObjectCollection("draftno")));
        // draftno lists 1 and 3 from setDraftBillIds, while the rows come only from the draft
        // infos. Draft 2's row is gone and only draft 3 remains, so the two parts can differ.
        assertEquals(Collections.singletonList("3:400"), draftRows(bill));
    }

    @Test
    void batchBillTakesTheDraftsOfItsMergedModel() {
        PayScheCalcModel model = transfer.transDataToCalcModel(Store.find("psd_schedulebill", 10L));
        // With batch number B1, the write-back looks up mergeData under "B1".
        model.setBatchnum("B1");
        PayScheCalcModel merged = new PayScheCalcModel();
        merged.setPayScheDraftInfos(Collections.singletonList(draftInfo(2L, "150")));
        Map<String, PayScheCalcModel> mergeData = new HashMap<>();
        mergeData.put("B1", merged);
        DynamicObject bill = Store.find("psd_schedulebill", 10L);
        // The merged model's draft 2 at 150 replaces the bill's own drafts 1 and 2, in both
        // draftno and the rows.
        transfer.transCalcModelPropsToPayScheData(Collections.singletonList(bill), Collections.singletonList(model), mergeData);
        assertEquals(Collections.singletonList(2L), ids(bill.getDynamicObjectCollection("draftno")));
        assertEquals(Collections.singletonList("2:150"), draftRows(bill));
    }

    @Test
    void calcModelFillsTheCalcPageRowsAndARowReadsBackAsTheSameModel() {
        PayScheCalcModel model = transfer.transDataToCalcModel(Store.find("psd_schedulebill", 10L));
        model.setSkipPropertyChange(true);
        DynamicObject page = new DynamicObject(EntityMetadataCache.getDataEntityType("psd_schedealbill"));
        DynamicObjectCollection rows = page.getDynamicObjectCollection("entryentity");
        rows.addNew();
        rows.addNew();
        PageModel pageModel = new PageModel(page);
        // Row 0 is filled normally. Row 1, written with the last flag true, gets no bill number
        // but the same drafts.
        transfer.transCalcModelToCalcEntry(pageModel, model, 0, false);
        transfer.transCalcModelToCalcEntry(pageModel, model, 1, true);

        DynamicObject row = rows.get(0);
        assertEquals("PS-10", row.getString("e_billno"));
        assertEquals(41L, row.getDynamicObject("e_acctbank").getPkValue());
        assertEquals(Arrays.asList(1L, 2L), ids(row.getDynamicObjectCollection("e_draftno")));
        assertEquals("", rows.get(1).getString("e_billno"));
        assertEquals(Arrays.asList(1L, 2L), ids(rows.get(1).getDynamicObjectCollection("e_draftno")));

        // Reading row 0 back yields bill 10, scheAmt 600 and the drafts from e_draftno.
        PayScheCalcModel back = transfer.transDataToCalcModel(row);
        assertEquals(Long.valueOf(10L), back.getScheId());
        assertEquals(0, new BigDecimal("600").compareTo(back.getScheAmt()));
        assertEquals(Arrays.asList(1L, 2L), back.getDraftBillIds());

        // The list form returns one value map per model instead of writing rows; its draft amount
        // is 400.
        Map<String, Object> values = transfer.transCalcModelToCalcEntry(pageModel, Collections.singletonList(model)).get(0);
        assertEquals(0, new BigDecimal("400").compareTo((BigDecimal) values.get("e_draftamt")));
        assertEquals(Arrays.asList(1L, 2L), ids((DynamicObjectCollection) values.get("e_draftno")));
    }
}
