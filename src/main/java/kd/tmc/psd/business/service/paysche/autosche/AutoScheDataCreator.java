/*
 * Loads the automatic scheduling rules for a set of organizations. When a rule merges scheduling,
 * it also issues a combine batch number for any payment bill that has been split into two or more
 * schedule rows. getRules queries psd_autocombinerule on every call. getBatchNum counts the
 * matching rows in scheDataList and records the applied rule in defaultRules. getDefaultRules
 * therefore reflects only the batch numbers already issued. With the set-of-orgs constructor the
 * row list is empty, so getBatchNum always returns null.
 */
package kd.tmc.psd.business.service.paysche.autosche;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.utils.CombineUtil;

/**
 * 一键自动排程的数据准备：组织的自动排程规则（psd_autocombinerule），合并排程的批次号和付款单的默认规则
 */
public class AutoScheDataCreator {

    private final Set<Long> orgIds;

    /** 同一付款单拆分出的排程数据 */
    private final List<PayScheCalcModel> scheDataList;

    /** 付款单ID -> 其合并排程的排程单所用的规则 */
    private final Map<Long, DynamicObject> defaultRules = new HashMap<>(4);

    /**
     * The immutable empty row list means every count in getBatchNum is 0, so no batch number or
     * default rule is ever produced.
     */
    public AutoScheDataCreator(Set<Long> orgIds) {
        this.orgIds = orgIds;
        this.scheDataList = Collections.emptyList();
    }

    /**
     * @param pageId       排程页面，一键自动排程时为虚拟页面
     * @param scheDataList 同一付款单拆分出的排程数据
     * @param oneKeySche   一键自动排程
     */
    public AutoScheDataCreator(Long orgId, String pageId, List<PayScheCalcModel> scheDataList, boolean oneKeySche) {
        // Narrows rule loading to this one organization.
        this.orgIds = Collections.singleton(orgId);
        this.scheDataList = scheDataList;
    }

    /**
     * 组织 -> 其自动排程规则，组织有多条规则时取第一条，无规则的组织不在其中
     */
    public Map<Long, DynamicObject> getRules() {
        // Loads every matching rule, with its entry fields, in one query; orgIds is matched with
        // an "in" filter.
        DynamicObject[] rules = TmcDataServiceHelper.load("psd_autocombinerule",
                "org,iscombine,scheticketrule,schepayrule,entryentity,entryentity.feildname,entryentity.feildvalue",
                new QFilter[]{new QFilter("org", "in", orgIds)});
        Map<Long, DynamicObject> orgRules = new HashMap<>(rules.length);
        for (DynamicObject rule : rules) {
            // putIfAbsent keeps the first rule returned for each org. For example, if two rules
            // load for org 100, the second one is ignored.
            orgRules.putIfAbsent(rule.getDynamicObject("org").getLong("id"), rule);
        }
        return orgRules;
    }

    /**
     * 规则是否合并排程同一付款单拆分出的排程单
     */
    public boolean isCombine(DynamicObject rule) {
        return rule != null && rule.getBoolean("iscombine");
    }

    /**
     * 合并排程的规则下，为拆分出多张排程单的付款单生成一个批次号，并记录该付款单按此规则排程；否则返回 null
     */
    public String getBatchNum(long payBillId, DynamicObject org, DynamicObject rule) {
        // Example: for rows with payBillIds [7, 7, 9], payBillId 7 gives a count of 2 and gets a
        // batch number, while 9 gives a count of 1 and returns null.
        long count = scheDataList.stream().filter(o -> Objects.equals(payBillId, o.getPayBillId())).count();
        // isCombine also covers a null rule, so an organization with no rule never merges.
        if (!isCombine(rule) || count < 2) {
            return null;
        }
        defaultRules.put(payBillId, rule);
        // The cast to Long throws ClassCastException if the org's primary key is not a Long.
        return CombineUtil.generateCombineNum((Long) org.getPkValue());
    }

    public Map<Long, DynamicObject> getDefaultRules() {
        return defaultRules;
    }
}
