/*
 * Checks ticket-usage rules before they are saved. Names are compared against stored
 * psd_queueticket_rule rows fetched in one query for the batch. Each record then gets three
 * checks: a name held by another id, a due-date range whose end is below its start, and a REDEFINE
 * account type with no default account. Each failure adds a message to that entity without
 * stopping the rest.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.DraftAccountTypeEnum;

/**
 * 票据取用规则保存时的合法性校验
 * 1.规则名称不能重复
 * 2.票据到期截止区间应晚于票据到期开始区间
 * 3.账户取值为重新定义时，必须填写账户默认取值
 */
public class QueueTicketRuleSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Extends the parent's selector with every field read in validate, so they are loaded.
        List<String> selector = super.getSelector();
        selector.add("bookbegin");
        selector.add("bookend");
        selector.add("draftaccounttype");
        selector.add("defaultaccount");
        selector.add("name");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // One lookup for the whole batch, reused by every record in the loop.
        Map<String, Set<Long>> nameToIdMap = buildNameToIdMap(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject queue = dataEntity.getDataEntity();
            String name = queue.getString("name");
            if (EmptyUtil.isNotBlank(name)) {
                long currentId = (Long)queue.getPkValue();
                Set<Long> existingIds = nameToIdMap.get(name);
                // Only an id different from the current one counts, so a record keeps its own name
                // when resaved. With "Q" mapped to {5}, record 5 passes and record 6 is flagged.
                if (existingIds != null && existingIds.stream().anyMatch(id -> id != currentId)) {
                    //规则名称已被使用，请检查。
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("规则名称已被使用，请检查。", "QueueTicketRuleSaveValidator_3", "tmc-psd-business", new Object[0]));
                }
            }
            String beginDateStr = queue.getString("bookbegin");
            String endDateStr = queue.getString("bookend");
            // The range check runs only when both bounds are filled, so a half-filled range is
            // accepted.
            if (EmptyUtil.isNotEmpty(beginDateStr) && EmptyUtil.isNotEmpty(endDateStr)) {
                // Integer.parseInt throws NumberFormatException on non-numeric text. Nothing here
                // catches it, so it escapes validate.
                int beginDate = Integer.parseInt(beginDateStr);
                int endDate = Integer.parseInt(endDateStr);
                // Only a strictly smaller end fails: begin 30 with end 10 is flagged, while begin
                // 10 with end 10 passes.
                if (endDate < beginDate) {
                    //票据到期截止区间应晚于票据到期开始区间。
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("票据到期截止区间应晚于票据到期开始区间。", "QueueTicketRuleSaveValidator_1", "tmc-psd-business", new Object[0]));
                }
            }
            String draftAccountType = queue.getString("draftaccounttype");
            // StringUtils.equals is null-safe, so a missing account type just skips the check. Any
            // type other than REDEFINE does not require a default account.
            if (StringUtils.equals(draftAccountType, DraftAccountTypeEnum.REDEFINE.getValue()) && EmptyUtil.isEmpty(queue.getDynamicObject("defaultaccount"))) {
                //请按要求填写“账户默认取值”。
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“账户默认取值”。", "QueueTicketRuleSaveValidator_2", "tmc-psd-business", new Object[0]));
            }
        }
    }

    /**
     * 按名称查询已有规则的id
     */
    private Map<String, Set<Long>> buildNameToIdMap(ExtendedDataEntity[] dataEntities) {
        // Blank names are filtered out so they are neither queried nor compared.
        Set<String> nameSet = Arrays.stream(dataEntities)
                .map(data -> data.getDataEntity().getString("name"))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        // Returning an empty map here skips the query when no record has a name.
        if (nameSet.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection records = QueryServiceHelper.query("psd_queueticket_rule",
                "id,name", new QFilter[]{
                        new QFilter("name", "in", nameSet)
                });
        // Keyed by name with a set of ids, because more than one stored rule may share a name.
        return records.stream().collect(Collectors.groupingBy(
                obj -> obj.getString("name"),
                Collectors.mapping(obj -> obj.getLong("id"), Collectors.toSet())
        ));
    }

}
