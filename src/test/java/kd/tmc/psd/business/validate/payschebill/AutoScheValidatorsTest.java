/*
 * Runs one-click auto-schedule on bills 1, 2 and 5 and checks the id-prefixed messages. Bill 1 is
 * refused as coming from an entrust payment, bill 2 as coming from a multi-entry one, and bill 5
 * draws nothing.
 */
package kd.tmc.psd.business.validate.payschebill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.psd.business.Stores;

class AutoScheValidatorsTest {

    @BeforeEach
    void seed() {
        Stores.open("entrust");
    }

    @Test
    void billFromEntrustPaymentIsRefusedAndTwoCountedBillsOfOneEntrustPaymentToo() {
        String messages = Stores.messages(Stores.op("psd_schedulebill", "oneautosche", new Object[]{1L, 2L, 5L}));
        assertTrue(messages.contains("1:付款排程单“PS-1”由委托付款生成，不支持一键自动排程。"), messages);
        assertTrue(messages.contains("2:付款排程单“PS-2”由有多条明细的委托付款单生成，不支持进行付款排程。"), messages);
        // Bill 1 gets only the first refusal, not the multi-entry one as well.
        assertTrue(!messages.contains("1:付款排程单“PS-1”由有多条"), messages);
        assertTrue(!messages.contains("|5:"), messages);
    }
}
