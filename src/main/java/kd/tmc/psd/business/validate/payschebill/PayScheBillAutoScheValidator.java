/*
 * Blocks one-click auto scheduling for payment schedule bills that carry an entrust payment id.
 * Each such bill gets an error naming its bill number.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 一键自动排程校验：由委托付款生成的付款排程单不支持一键自动排程
 */
public class PayScheBillAutoScheValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // A new list is built instead of extending super.getSelector(), so only these two fields
        // are requested.
        List<String> selector = new ArrayList<>(4);
        selector.add("entrustpayid");
        selector.add("billno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        //由委托付款生成的排程单，不可执行一键自动排程。
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The id alone decides the case; no query is made, and only bills whose entrustpayid
            // EmptyUtil treats as non-empty are flagged.
            if (EmptyUtil.isNoEmpty(dataEntity.getLong("entrustpayid"))) {
                // The localized text is loaded first, and the bill number is then put into its %s
                // by String.format.
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("付款排程单“%s”由委托付款生成，不支持一键自动排程。", "PayScheBillAutoScheValidator_1", "tmc-psd-business",new Object[0]), dataEntity.getString("billno")));
            }
        }
    }

}
