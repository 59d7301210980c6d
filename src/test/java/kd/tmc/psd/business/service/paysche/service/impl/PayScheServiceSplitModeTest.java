package kd.tmc.psd.business.service.paysche.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.psd.business.Stores;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.data.PayScheDataTransfer;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.service.PayScheServiceFactory;

class PayScheServiceSplitModeTest {

    @Test
    void outsideSplitModeNothingIsSplit() {
        Stores.open("split");
        PayScheCalcModel line = new PayScheDataTransfer().transDataToCalcModel(BusinessDataServiceHelper.loadSingle(11L, "psd_schedulebill"));
        IPayScheService service = PayScheServiceFactory.getPayScheService(new HashMap<>());
        PayScheProcessResult<PayScheCalcModel> result = service.split(line, new BigDecimal(300));
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList("非拆分模式，无法拆分。"), result.getErrMsgList());
        assertFalse(service.createSplitOriginData(line).isSuccess());
    }
}
