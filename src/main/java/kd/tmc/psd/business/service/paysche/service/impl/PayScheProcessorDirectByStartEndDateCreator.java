/*
 * Creates a processing bill directly for the given payment schedule bills. The company is theirs
 * and the start and end dates are the earliest and latest expected pay dates among them; only
 * those of the bills that are still audited, unscheduled and unfrozen are bound.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.common.enums.FreezeStatusEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 直接按照开始结束日期创建支付排程处理单
 *
 */
public class PayScheProcessorDirectByStartEndDateCreator extends AbstractPayScheProcessorCreator {

    private final List<Long> scheBillIds;

    public PayScheProcessorDirectByStartEndDateCreator(List<Long> scheBillIds) {
        // A null id list becomes an empty list, so the filters below always get a list.
        this.scheBillIds = scheBillIds == null ? new ArrayList<>() : scheBillIds;
    }

    /**
     * Loads only company and expectdate, which are all that getScheInfo and validate read.
     */
    private DynamicObject[] loadScheBills() {
        return TmcDataServiceHelper.load("psd_schedulebill", "company,expectdate",
                new QFilter[]{new QFilter("id", "in", scheBillIds)});
    }

    @Override
    protected Pair<DynamicObject, Object> getScheInfo() {
        // Bills are loaded again here rather than reused from validate.
        DynamicObject[] scheBills = loadScheBills();
        List<Date> expectDates = new ArrayList<>();
        // Bills without an expected date are left out; when none has one, both dates become null.
        for (DynamicObject scheBill : scheBills) {
            if (scheBill.getDate("expectdate") != null) {
                expectDates.add(scheBill.getDate("expectdate"));
            }
        }
        Map<String, Object> dateMap = new HashMap<>(2);
        // Expected dates D1 < D2 < D3 give startdate D1 and enddate D3, whatever order the bills
        // load in.
        dateMap.put("startdate", expectDates.stream().min(Date::compareTo).orElse(null));
        dateMap.put("enddate", expectDates.stream().max(Date::compareTo).orElse(null));
        // The first bill's company stands for all of them only when validate has accepted the set,
        // that is, the set is non-empty and has one company.
        return Pair.of(scheBills[0].getDynamicObject("company"), dateMap);
    }

    @Override
    protected void validate() {
        DynamicObject[] scheBills = loadScheBills();
        // Finding no bill gives one message, and the company check is skipped.
        if (scheBills.length == 0) {
            errMsgList.add(ResManager.loadKDString("未找到所选的排程单。", "PayScheProcessorDirectByStartEndDateCreator_1", "tmc-psd-business"));
            return;
        }
        Set<Long> companyIds = new HashSet<>();
        for (DynamicObject scheBill : scheBills) {
            DynamicObject company = scheBill.getDynamicObject("company");
            // A bill without a company adds null to the set, so the check below reports it.
            companyIds.add(company == null ? null : company.getLong("id"));
        }
        // Companies {A, A} pass; {A, B} or {A, null} give the same-organisation message.
        if (companyIds.contains(null) || companyIds.size() > 1) {
            errMsgList.add(ResManager.loadKDString("所选排程单须属于同一组织。", "PayScheProcessorDirectByStartEndDateCreator_2", "tmc-psd-business"));
        }
    }

    @Override
    protected List<QFilter> getPayScheBillFilter() {
        // Only the listed bills that are audited, unscheduled and unfrozen meet these filters,
        // while the dates from getScheInfo come from every listed bill whatever its status.
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("id", "in", scheBillIds));
        filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filters.add(new QFilter("schedulstatus", "=", ScheStatusEnum.NOSCHEDULE.getValue()));
        filters.add(new QFilter("freezestatus", "=", FreezeStatusEnum.UnFrozen.getValue()));
        return filters;
    }
}
