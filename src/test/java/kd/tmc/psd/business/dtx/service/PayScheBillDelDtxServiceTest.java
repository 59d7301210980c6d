/*
 * Tests the delete step of the distributed transaction for schedule bills. Each test runs it
 * through the host Runner against the delete fixture, which is reloaded before each test.
 */
package kd.tmc.psd.business.dtx.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Runner;
import host.Store;
import kd.tmc.psd.business.Stores;

class PayScheBillDelDtxServiceTest {

    private static final String PARAM = "kd.tmc.psd.business.dtx.param.PayScheDelDtxParam";

    @BeforeEach
    void seed() {
        Stores.open("delete");
    }

    private static String ec(String ids) {
        // Wraps the given objects in a dtxParam JSON array and runs the ec command with the
        // service name and with PARAM as the param class; the reply comes back as text.
        return Runner.run("ec", new String[]{"PayScheBillDelDtxService", "{\"dtxParam\": [" + ids + "]}", PARAM});
    }

    @Test
    void theStepDeletesThePaymentBillsAndTheScheduleBills() {
        assertEquals("success: true\nresponse: null", ec("{\"payScheId\": 1}, {\"payScheId\": 2}"));
        assertNull(Store.find("cas_paybill", 11L));
        assertNull(Store.find("cas_paybill", 12L));
        assertNull(Store.find("psd_schedulebill", 1L));
        assertNull(Store.find("psd_schedulebill", 2L));
    }

    @Test
    void aPaidPaymentBillRaisesTheMessageAndNothingIsDeleted() {
        assertEquals("success: false\nmessage: 付款单（FK-14）已审核或已付款，不能删除。", ec("{\"payScheId\": 1}, {\"payScheId\": 4}"));
        // The assertions show that bill 1 and payment bill 11 survive as well, so one failing bill
        // stops the whole step.
        assertNotNull(Store.find("cas_paybill", 11L));
        assertNotNull(Store.find("psd_schedulebill", 1L));
        assertNotNull(Store.find("psd_schedulebill", 4L));
    }
}
