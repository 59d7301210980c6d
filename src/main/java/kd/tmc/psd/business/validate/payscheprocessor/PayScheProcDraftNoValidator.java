/*
 * Blocks a payment-schedule operation when the same draft bill id is assigned more than once in
 * the schedule data. validate reads a serialized PayScheCalcModel list from the option variable
 * "key_payschemodel". checkDraftNoDuplicate keeps one row per non-empty batch number plus every
 * row without a batch. doCheckDraftNoDuplicate then counts draft ids across those rows, looks up
 * the bill numbers of any repeats and builds a save- or submit-worded message. The whole check is
 * skipped when the app parameter "reSelectDraft" is "true".
 */
package kd.tmc.psd.business.validate.payscheprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.common.helper.PsdParameterHelper;

public class PayScheProcDraftNoValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> list = new ArrayList<>();
        list.add("entryentity");
        list.add("entryentity.e_draftno");
        list.add("entryentity.e_batchnum");
        return list;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Boolean.parseBoolean gives false for null or any text other than "true" (ignoring case),
        // so an unset parameter leaves the check on.
        String reSelectDraft = PsdParameterHelper.getAppCustomParameter("reSelectDraft");
        if (Boolean.parseBoolean(reSelectDraft)) {
            return;
        }

        // The default is an empty string, so when no cached model was passed in, nothing is
        // validated.
        String cacheDataStr = this.getOption().getVariableValue("key_payschemodel", "");
        if (EmptyUtil.isNoEmpty(cacheDataStr)) {
            List<PayScheCalcModel> scheDataList = PayScheCalcModel.deserializeList(cacheDataStr);
            String draftNoDuplicateMsg = checkDraftNoDuplicate(scheDataList);
            if (EmptyUtil.isNoEmpty(draftNoDuplicateMsg)) {
                // The error goes only on the first entity, because the duplicate check spans all
                // cached rows rather than one bill; an empty array would fail here.
                this.addErrorMessage(dataEntity[0], draftNoDuplicateMsg);
            }
        }
    }

    // 校验票号是否重复
    private String checkDraftNoDuplicate(List<PayScheCalcModel> scheDataList) {
        // 按交易批次分组
        // 根据交易批次校验汇票号码是否重复
        Map<String, List<PayScheCalcModel>> batchNumGroupMap = scheDataList.stream()
                .filter(v -> EmptyUtil.isNoEmpty(v.getBatchnum()))
                .collect(Collectors.groupingBy(PayScheCalcModel::getBatchnum));
        // Only the first row of each batch is kept, so draft ids on a batch's other rows are never
        // counted. Example: batch B1 has rows holding draft 7 and draft 7, and one row without a
        // batch holds draft 7; B1 adds one 7 and the unbatched row adds another, so the count is 2
        // and 7 is reported.
        List<PayScheCalcModel> batchNumEntrys = new ArrayList<>(batchNumGroupMap.size());
        for (Map.Entry<String, List<PayScheCalcModel>> groupEntry : batchNumGroupMap.entrySet()) {
            List<PayScheCalcModel> entrys = groupEntry.getValue();
            // 同一批次不进行校验
            batchNumEntrys.add(entrys.get(0));
        }
        // 无批次的记录
        List<PayScheCalcModel> entrys = scheDataList.stream()
                .filter(v -> EmptyUtil.isEmpty(v.getBatchnum()))
                .collect(Collectors.toList());
        batchNumEntrys.addAll(entrys);

        return doCheckDraftNoDuplicate(batchNumEntrys);
    }

    /**
     * A draft id listed twice inside one row's own id list also counts as 2 and is reported.
     */
    private String doCheckDraftNoDuplicate(List<PayScheCalcModel> entrys) {
        // 收集并统计每个对象的出现次数
        Map<Long, Long> draftNoCountMap = entrys.stream()
                .filter(v -> EmptyUtil.isNoEmpty(v.getDraftBillIds()))
                .flatMap(entry -> entry.getDraftBillIds().stream())
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

        // 找出出现次数大于1的对象（即重复的对象）
        Set<Long> duplicateKeys = draftNoCountMap.entrySet().stream()
                .filter(entry -> entry.getValue() > 1)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(duplicateKeys)) {
            // Only ids counted more than once are queried; their bill numbers are joined with
            // commas in query result order.
            DynamicObjectCollection draftBills = QueryServiceHelper.query("cdm_draftbillf7", "id,draftbillno", new QFilter[]{new QFilter("id", "in", duplicateKeys)});
            String draftBillNos = draftBills.stream()
                    .map(o -> o.getString("draftbillno"))
                    .collect(Collectors.joining(","));
            // The operation key "save" gets the save wording; any other key gets the submit
            // wording.
            String opKey = this.getOperateKey();
            if ("save".equals(opKey)) {
                return ResManager.loadKDString("当前单据存在重复的票据号码：票据号码“%s”，请删除后再保存。",
                        "PayScheProcDraftNoValidator_1", "tmc-psd-business", draftBillNos);
            } else {
                return ResManager.loadKDString("当前单据存在重复的票据号码：票据号码“%s”，请删除后再提交。",
                        "PSD-E-861410", "tmc-psd-business", draftBillNos);
            }
        }
        // null means no duplicates, which validate treats as a pass.
        return null;
    }
}
