/*
 * Checks payment default-value rules before they are saved. The names in the batch are looked up
 * against stored psd_payment_rule rows in a single query. A record fails if its name belongs to
 * another id. Each default entry whose proposal number is CONDITION or CONST must also have an
 * evaldesc. Problems are recorded per entity through addErrorMessage rather than thrown, so one
 * record can collect several messages.
 */
package kd.tmc.psd.business.validate.payorticketrule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.DefaultProposalEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 付款默认值规则保存时的合法性校验
 * 1.规则名称不能重复
 * 2、明细的取值方案为条件或者常量时，必须填写对应的“默认取值”
 */
public class PaymentDefValueSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds the fields that validate reads to the parent's selector, so they are loaded on the
        // data entities.
        List<String> selector = super.getSelector();
        selector.add("defaultentry.eproposal");
        selector.add("defaultentry.evaldesc");
        selector.add("name");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Built once for the whole batch, so the loop below does map lookups instead of one query
        // per record.
        Map<String, Set<Long>> nameToIdMap = buildNameToIdMap(extendedDataEntities);
        for (ExtendedDataEntity extendedData : extendedDataEntities) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            // 检查规则名称
            String name = dataEntity.getString("name");
            if (EmptyUtil.isNotBlank(name)) {
                long currentId = (Long) dataEntity.getPkValue();
                Set<Long> existingIds = nameToIdMap.get(name);
                // A name clashes only when some id other than this record's holds it, so resaving
                // a rule under its own name passes. With "A" mapped to {101}, record 101 passes
                // and record 102 is flagged.
                if (existingIds != null && existingIds.stream().anyMatch(id -> id != currentId)) {
                    addErrorMessage(extendedData, ResManager.loadKDString("规则名称已被使用，请检查。", "PaymentDefValueSaveValidator_1", "tmc-psd-business", new Object[0]));
                }
            }
            // 检查取值规则
            DynamicObjectCollection defList = dataEntity.getDynamicObjectCollection("defaultentry");
            for (int i = 0; i < defList.size(); i++) {
                DynamicObject rule = defList.get(i);
                DynamicObject proposal = rule.getDynamicObject("eproposal");
                // A missing proposal means no value is required, and the number must equal one of
                // the two enum values exactly.
                boolean isValRequired = EmptyUtil.isNoEmpty(proposal) &&
                        StringUtils.equalsAny(proposal.getString("number"),
                                DefaultProposalEnum.CONDITION.getValue(),
                                DefaultProposalEnum.CONST.getValue());
                if (isValRequired && EmptyUtil.isBlank(rule.getString("evaldesc"))) {
                    // The row is reported one-based, so the first entry (i = 0) shows as row 1.
                    addErrorMessage(extendedData, ResManager.loadKDString("请填写“默认值设置”第%s行的”默认取值”。", "PaymentDefValueSaveValidator_0", "tmc-psd-business", String.valueOf(i + 1)));
                }
            }
        }
    }

    /**
     * 按名称查询已有规则的id
     */
    private Map<String, Set<Long>> buildNameToIdMap(ExtendedDataEntity[] dataEntities) {
        // Blank names are dropped here and skipped in validate, so they never reach the query and
        // never clash.
        Set<String> nameSet = Arrays.stream(dataEntities)
                .map(data -> data.getDataEntity().getString("name"))
                .filter(kd.bos.dataentity.utils.StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        // With no names to look up, the query is skipped and validate finds no existing ids.
        if (nameSet.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection records = QueryServiceHelper.query("psd_payment_rule",
                "id,name", new QFilter[]{
                        new QFilter("name", "in", nameSet)
                });
        // Groups stored rows by name. If several stored rules share a name, they all land in one
        // id set.
        return records.stream().collect(Collectors.groupingBy(
                obj -> obj.getString("name"),
                Collectors.mapping(obj -> obj.getLong("id"), Collectors.toSet())
        ));
    }

}
