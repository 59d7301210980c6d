/*
 * Loads all drafts in the "prerec" seed and checks that getNeedPreRecButNotRec names only
 * receivable drafts R-33 and R-36. These belong to orgs that require receipt first and have not
 * been received. The helper returns one line per draft, joined by CRLF with no trailing separator.
 */
package kd.tmc.psd.business.service.paysche.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.psd.business.Stores;

class NeedPreRecTest {

    @Test
    void onlyReceivableDraftsOfOrgsThatNeedReceiptFirstWithoutReceiptAreNamed() {
        Stores.open("prerec");
        DynamicObject[] drafts = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,billno,rptype,company", new QFilter[0]);
        assertEquals("应收票据 “R-33” 未完成票据收款业务闭环，请先完成票据收款后再用于付款。\r\n"
                + "应收票据 “R-36” 未完成票据收款业务闭环，请先完成票据收款后再用于付款。", PayScheHelper.getNeedPreRecButNotRec(drafts));
    }
}
