/*
 * Checks the filters PayScheHelper builds for choosing drafts, plus a few draft helpers. Each
 * filter is run through QueryServiceHelper against cdm_receivablebill or cdm_payablebill in the
 * "drafts" seed, and the resulting id set is compared. The filters take either a calc page whose
 * rows already hold chosen drafts or a page id whose DraftBillLockCache holds locked drafts.
 * Drafts chosen or locked there are left out, except those passed as the caller's own.
 */
package kd.tmc.psd.business.service.paysche.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.PageModel;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.psd.business.Stores;
import kd.tmc.psd.business.service.paysche.autosche.bill.DraftBillLockCache;

class DraftChoiceTest {

    @BeforeEach
    void seed() {
        Stores.open("drafts");
    }

    private static Set<Long> ids(String entity, QFilter filter) {
        // A TreeSet makes the comparison independent of query order.
        Set<Long> ids = new TreeSet<>();
        QueryServiceHelper.query(entity, "id", new QFilter[]{filter}).forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    /** A calc page whose first row has already chosen draft 5. */
    private static PageModel pageChoosingDraft5() {
        DynamicObject page = new DynamicObject(EntityMetadataCache.getDataEntityType("psd_schedealbill"));
        // Draft 5 is put in e_draftno of the first calc row, so filters treat it as already chosen
        // on the page.
        page.getDynamicObjectCollection("entryentity").addNew().set("e_draftno", new Object[]{5L});
        return new PageModel(page);
    }

    @Test
    void receivableDraftsLeaveOutLockedForeignChosenPooledAndOtherTypeOrBankDrafts() {
        DynamicObject settleType = Store.find("bd_settlementtype", 31L);
        DynamicObject currency = Store.find("bd_currency", 1L);
        // The two calls differ only by org 100 in the second one, which drops draft 9 from the
        // result.
        QFilter anyCompany = PayScheHelper.getChooseDraftQFilter(10L, settleType, currency, Arrays.asList(51L, 52L),
                null, pageChoosingDraft5(), new BigDecimal("1000"), false);
        assertEquals(new TreeSet<>(Arrays.asList(1L, 4L, 7L, 9L)), ids("cdm_receivablebill", anyCompany));
        QFilter ownCompany = PayScheHelper.getChooseDraftQFilter(10L, 100L, settleType, currency, Arrays.asList(51L, 52L),
                null, pageChoosingDraft5(), new BigDecimal("1000"), false);
        assertEquals(new TreeSet<>(Arrays.asList(1L, 4L, 7L)), ids("cdm_receivablebill", ownCompany));
    }

    @Test
    void lockingScheduleTakesWholeDraftsAndCallerKeepsItsOwnChosenDraft() {
        // Here the settlement type and the fourth argument are null and the last flag is true. The
        // result grows by 5, 6, 10 and 11, and 5 comes back because it is passed as the caller's
        // own draft.
        QFilter filter = PayScheHelper.getChooseDraftQFilter(10L, null, Store.find("bd_currency", 1L), null,
                Collections.singletonList(5L), pageChoosingDraft5(), new BigDecimal("1000"), true);
        assertEquals(new TreeSet<>(Arrays.asList(1L, 4L, 5L, 6L, 7L, 9L, 10L, 11L)), ids("cdm_receivablebill", filter));
    }

    @Test
    void payableDraftsLeaveOutPageLockedPaidOtherPayeeCashAndTooLargeDrafts() {
        // Drafts 22 and 27 are locked under page-pay, the same page id passed to the filter. Draft
        // 27 is still offered because it is listed as the caller's own.
        new DraftBillLockCache("page-pay").lock(Arrays.asList(22L, 27L));
        QFilter filter = PayScheHelper.getChoosePayDraftQFilter(10L, 100L, Store.find("bd_settlementtype", 31L),
                Store.find("bd_currency", 1L), "ACME", Collections.singletonList(27L), "page-pay", new BigDecimal("1000"), false);
        assertEquals(new TreeSet<>(Arrays.asList(21L, 27L)), ids("cdm_payablebill", filter));
    }

    @Test
    void payableDraftStoredWithoutEassrcidIsOfferedLikeABlankOne() {
        QFilter filter = PayScheHelper.getChoosePayDraftQFilter(10L, 100L, null, Store.find("bd_currency", 1L), "Blank",
                null, "page-blank", new BigDecimal("1000"), false);
        // Draft 28 has no eassrcid stored yet still passes for payee "Blank".
        assertEquals(Collections.singleton(28L), ids("cdm_payablebill", filter));
    }

    @Test
    void settlementTypeWithoutLinkedBillTypeFallsBackToUnlinkedTypesOfItsCode() {
        // Neither settlement type has a linked bill type, so each falls back to the unlinked type
        // of its code.
        assertEquals(Collections.singletonList(41L), PayScheHelper.getBillTypeIdList("bankdraft", 31L));
        assertEquals(Collections.singletonList(42L), PayScheHelper.getBillTypeIdList("commdraft", 32L));
    }

    @Test
    void draftsAmountSumsAvailableAmountsAndCacheChangeAppliesOnlyTheDifference() {
        // Drafts 1 and 7 together have 2500 available.
        assertEquals(0, new BigDecimal("2500").compareTo(PayScheHelper.getDraftsAmts(Arrays.asList(1L, 7L))));
        // The first call caches 1, 2 and 3 from nothing. The second compares old and new,
        // releasing 1 and 3 and adding 4, which leaves 2 and 4.
        PayScheHelper.changeDraftLockCache(null, "[1,2,3]", "page-cache");
        PayScheHelper.changeDraftLockCache("[1,2,3]", "[2,4]", "page-cache");
        assertEquals(new TreeSet<>(Arrays.asList(2L, 4L)), new TreeSet<>(new DraftBillLockCache("page-cache").getLockedBillIdSet()));
    }
}
