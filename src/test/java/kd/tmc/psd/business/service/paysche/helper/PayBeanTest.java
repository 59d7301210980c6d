/*
 * Checks the beans PayScheHelper builds from a schedule bill for payment and charge-back. amounts
 * renders a bean as scheAmt/draftBillAmt. Foreign-currency bills have these shares rescaled to the
 * amount still waiting, and a bill whose scheduling is unfinished is refused with a
 * KDBizException.
 */
package kd.tmc.psd.business.service.paysche.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tmc.psd.business.Stores;
import kd.tmc.psd.business.service.paysche.rpc.bean.ChargeBackInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PaySchePayInfo;

class PayBeanTest {

    @BeforeEach
    void seed() {
        Stores.open("schedata");
    }

    private static PaySchePayInfo bean(long scheId) {
        return PayScheHelper.beanFromDynamicObject(Store.find("psd_schedulebill", scheId));
    }

    private static String amounts(PaySchePayInfo info) {
        // stripTrailingZeros makes 600.00 read as 600.
        return info.getScheAmt().stripTrailingZeros().toPlainString() + "/" + info.getDraftBillAmt().stripTrailingZeros().toPlainString();
    }

    @Test
    void payBeanCarriesTheBillsAmountsAccountsDraftsAndScheduledPayEntries() {
        PaySchePayInfo info = bean(10L);
        assertEquals("600/400", amounts(info));
        assertEquals(Long.valueOf(41L), info.getAcctBankId());
        assertEquals("commdraft", info.getDraftSettleType());
        assertEquals(Arrays.asList(1L, 2L), info.getDraftBillIds());
        // Only payment bill 71 and its scheduled entries 711 and 712 are carried.
        assertEquals(Collections.singletonList(71L), info.getPayIdList());
        assertEquals(new TreeSet<>(Arrays.asList(711L, 712L)), new TreeSet<>(info.getPayEntryIdList()));
        Map<Long, Long> logIds = new HashMap<>();
        logIds.put(1L, 501L);
        logIds.put(2L, 502L);
        // Each draft maps to the lock log id of its row on the bill.
        assertEquals(logIds, info.getDraftIdLogIdMap());
    }

    @Test
    void foreignCurrencySharesAreRescaledToTheWaitingAmount() {
        // Bills 20 to 22 give different rescaled shares. Bill 23 throws, asking that scheduling be
        // completed before payment.
        assertEquals("120/80", amounts(bean(20L)));
        assertEquals("90/60", amounts(bean(21L)));
        assertEquals("120/0", amounts(bean(22L)));
        KDBizException e = assertThrows(KDBizException.class, () -> bean(23L));
        assertEquals("请先完成排程，再进行付款。", e.getMessage());
    }

    @Test
    void partlyScheduledForeignSharesAreRoundedToTheCurrencyScale() {
        DynamicObject bill = Store.find("psd_schedulebill", 21L);
        // balanceamt is changed only on this loaded object before the bean is built.
        bill.set("balanceamt", new BigDecimal("10"));
        PaySchePayInfo info = PayScheHelper.beanFromDynamicObject(bill);
        // cash 30, drafts 20 of 60: 300 * 20/60 is 100.00, not 99.999...
        assertEquals("150.00/100.00", info.getScheAmt().toPlainString() + "/" + info.getDraftBillAmt().toPlainString());
    }

    @Test
    void chargeBackInfoTakesOnlyScheduledPayEntries() {
        // Charge-back info carries bill 10's id, its scheduled payment entries and its applied
        // amount 1000.
        ChargeBackInfo info = PayScheHelper.createChargeBackInfo(Store.find("psd_schedulebill", 10L));
        assertEquals(Long.valueOf(10L), info.getScheId());
        assertEquals(Collections.singletonList(71L), info.getPayIdList());
        assertEquals(new TreeSet<>(Arrays.asList(711L, 712L)), new TreeSet<>(info.getPayEntryIdList()));
        assertEquals(0, new BigDecimal("1000").compareTo(info.getApplyAmt()));
    }
}
