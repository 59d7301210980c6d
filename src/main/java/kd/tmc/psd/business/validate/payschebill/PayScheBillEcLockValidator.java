/*
 * Stops an operation on payment schedule bills that a distributed transaction currently holds.
 * Each bill id is turned into a "pay"-prefixed key, and the whole list is checked in one
 * TxCheckUtil.getLocked call. Every bill whose key comes back gets an error naming the current
 * operation.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 付款排程单 - 分布式事务锁定校验器
 */
public class PayScheBillEcLockValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 获取本次操作名称
        String operationName = this.getOperationName();
        // An empty or missing batch returns before any key is built or lock lookup is made.
        if (EmptyUtil.isEmpty(dataEntity)) {
            return;
        }

        // id 格式： pay + [id]
        List<String> payscheIds = Arrays.stream(dataEntity).map(o -> "pay" + o.getDataEntity().getPkValue()).collect(Collectors.toList());
        //根据id获取被分布式事务锁定的数据
        List<String> lockIds = TxCheckUtil.getLocked(payscheIds);
        // When nothing is locked, the per-bill loop is skipped entirely.
        if (payscheIds.isEmpty() || lockIds.isEmpty()) {
            return;
        }
        // 被锁定的单据提示存在未完成的业务逻辑，不能执行本次操作
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject bill = data.getDataEntity();
            // The key must be built exactly as in the list passed to getLocked, or contains never
            // matches.
            String thisId = "pay" + bill.getPkValue();
            if (lockIds.contains(thisId)) {
                // The operation name fills the %s, so the message names the action that was
                // refused.
                this.addErrorMessage(data, String.format(ResManager.loadKDString("存在未完成的业务逻辑，不能%s，请通过“分布式管理-分布式事务-事务查询”菜单查看相关信息。", "PayScheBillEcLockValidator_0", "tmc-psd-business", new Object[0]), operationName));
            }
        }
    }

}
