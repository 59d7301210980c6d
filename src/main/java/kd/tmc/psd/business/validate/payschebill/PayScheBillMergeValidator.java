/*
 * Validates a request to merge several payment schedule bills into one merged scheduling run. The
 * checks run in a fixed order: more than one bill selected, all bills in one company, the
 * company's "ontimesche" parameter off, and each bill audited, unscheduled and unfrozen. After
 * that come rules against bills from an entrust payment that produced several schedule bills,
 * bills whose business source was pushed from its header, and a mix of digital-wallet with other
 * settlement types. Only the single-bill case is recorded as an entity error; every other failure
 * throws KDBizException, so the first violated rule stops the whole operation.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.utils.PayScheduleUtil;
import kd.tmc.psd.common.enums.FreezeStatusEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.errorcode.PayScheBillErrorCode;
import kd.tmc.psd.common.helper.PsdParameterHelper;

/**
 * @description: 付款排程单发起合并校验
 */
public class PayScheBillMergeValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("billstatus");
        propertys.add("schedulstatus");
        propertys.add("id");
        propertys.add("company");
        propertys.add("freezestatus");
        propertys.add("entrys.id");
        propertys.add("entrys.e_payid");
        propertys.add("billno");
        propertys.add("applysettletype.id");
        propertys.add("applysettletype.settlementtype");
        return propertys;
    }

    public void validate() {
        // A single selection is reported on that bill and the method returns, since every later
        // rule compares several bills.
        if(dataEntities.length == 1){
            String msg = ResManager.loadKDString("请选择多笔排程单发起合并排程。","CAS-E-436762","tmc-psd-business");
            addErrorMessage(dataEntities[0], msg);
            return;
        }
        // Bills without a company are dropped, so they never count as a second organization.
        Set<Long> companyIds = Arrays.stream(dataEntities)
                .map(d -> {
                    DynamicObject company = d.getDataEntity().getDynamicObject("company");
                    if (company == null){
                        return null;
                    }
                    return company.getLong("id");
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if(companyIds.size() > 1){
            String msg = ResManager.loadKDString("请选择同一组织下的排程单发起合并排程。","CAS-E-561155","tmc-psd-business");
            throw new KDBizException(msg);
        }
        Long companyId = companyIds.iterator().next();
        // The parameter is read for the one company left after the check above.
        boolean isOnTimeSche = PsdParameterHelper.getAppBoolParameter(companyId, "ontimesche");
        if (isOnTimeSche) {
            String msg = ResManager.loadKDString("当前组织启用了按期排程，不允许发起合并排程。", "PSD-E-530684", "tmc-psd-business");
            throw new KDBizException(msg);
        }
        for (ExtendedDataEntity extendedData:dataEntities) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            // A bill must be both audited and unscheduled; failing either condition raises the
            // same message.
            if(!BillStatusEnum.AUDIT.getValue().equals(dataEntity.getString("billstatus"))
                    || !ScheStatusEnum.NOSCHEDULE.getValue().equals(dataEntity.getString("schedulstatus"))){
                String msg = ResManager.loadKDString("所选排程单不满足合并排程条件，只有未排程的排程单才允许发起合并排程。","CAS-E-642464","tmc-psd-business");
                throw new KDBizException(msg);
            }
            // 冻结校验
            if (!FreezeStatusEnum.UnFrozen.getValue().equals(dataEntity.getString("freezestatus"))){
                throw new KDBizException(new PayScheBillErrorCode().FREEZE_STATUS());
            }
        }

        DynamicObject[] payScheBills = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        List<Long> ids = Arrays.stream(payScheBills).map(d -> d.getLong("id")).collect(Collectors.toList());
        // The query result rows carry entrustpayid, id and billno, which the grouping below relies
        // on.
        DynamicObjectCollection sameEntrustScheduleBills = PayScheduleUtil.querySameEntrustScheduleBill(ids);

        // 判断相同是否委托付款单下推的排程是否只有单条明细（若存在多条，返回不支持排程）
        if (EmptyUtil.isNoEmpty(sameEntrustScheduleBills)){
            // A group with more than one row means that entrust payment produced several schedule
            // bills; e.g. if entrust 7 yields bills A and B and A is selected, A's number is
            // thrown.
            Map<Long, List<DynamicObject>> entrustPayIdGroupMap = sameEntrustScheduleBills.stream().collect(Collectors.groupingBy(b -> b.getLong("entrustpayid")));
            for (List<DynamicObject> sameEntrustBills : entrustPayIdGroupMap.values()) {
                if (sameEntrustBills.size() > 1){
                    for (DynamicObject sameEntrustBill : sameEntrustBills) {
                        if (ids.contains(sameEntrustBill.getLong("id"))){
                            String msg = ResManager.loadKDString("付款排程单“{0}”由有多条明细的委托付款单生成，不支持进行付款排程。",
                                    "PayScheBillMergeValidator_1", "tmc-psd-business", sameEntrustBill.getString("billno"));
                            throw new KDBizException(msg);
                        }
                    }
                }
            }
        }

        // 校验业务源单是否为非分录下推，非分录下推的不可合并排程
        Map<Long, DynamicObject> payBillIsHeadPushMap = PayScheHelper.getPayBillIsHeadPushMap(payScheBills);
        if (!payBillIsHeadPushMap.isEmpty()){
            for (DynamicObject payScheBill : payScheBills) {
                // The map is keyed by schedule bill id, and a hit means that bill's source was
                // pushed from the header.
                DynamicObject headPushPayBill = payBillIsHeadPushMap.get(payScheBill.getLong("id"));
                if (headPushPayBill != null){
                    // Positional placeholders fill the bill number, the source bill type and the
                    // source bill id.
                    String errMsg = ResManager.loadKDString("排程单“%1$s”对应的业务源单“类型：%2$s，ID：%3$s”非分录下推，合并失败。",
                            "PayScheServiceImpl_41", "tmc-psd-business");
                    throw new KDBizException(String.format(errMsg, payScheBill.getString("billno"),
                            headPushPayBill.getString("sourcebilltype"),
                            headPushPayBill.getLong("sourcebillid")));
                }
            }
        }

        // 校验是否同时含有“数币钱包”与“非数币钱包”的申请结算方式，不可合并排程
        Set<String> applySettleTypes = Arrays.stream(payScheBills).map(p -> {
            DynamicObject applysettletype = p.getDynamicObject("applysettletype");
            if (applysettletype != null){
                return applysettletype.getString("settlementtype");
            }
            return null;
        }).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        // Fails only for a mix that includes the digital wallet; e.g. {wallet, bank} fails, while
        // {bank, cash} or wallet alone passes.
        if (applySettleTypes.size() > 1 && applySettleTypes.contains(SettleMentTypeEnum.DIGITALWALLET.getValue())) {
            String msg = ResManager.loadKDString(
                    "同时含有申请结算方式为数币钱包与非数币钱包的，不支持合并。",
                    "PayScheCalcPlugin_19", "tmc-psd-formplugin");
            throw new KDBizException(msg);
        }
    }
}
