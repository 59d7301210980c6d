/*
 * Save check for schedule periods, run for each entity. When holiday skipping is on, a work
 * calendar must be set. The period entries must not be empty. Any stored period of the same year
 * and schedule type that is missing from the entries would be dropped by the save, so the save is
 * blocked if such a period is referenced elsewhere. The checks run independently, so one entity
 * can collect several errors.
 */
package kd.tmc.psd.business.validate.period;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: 排程周期保存校验
 *
 */
public class SchePeriodSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("enddate");
        selector.add("periodid");
        selector.add("skiphol");
        selector.add("workcalendar");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject schePeriod = data.getDataEntity();
            boolean skipHol = schePeriod.getBoolean("skiphol");
            if (skipHol) {
                // A missing calendar becomes 0, so the empty check below reports it the same way
                // as an unset id.
                long workCalendarId =  Optional.ofNullable(schePeriod.getDynamicObject("workcalendar"))
                        .map(o -> o.getLong("id"))
                        .orElse(0L);
                if (EmptyUtil.isEmpty(workCalendarId)) {
                    this.addErrorMessage(data, ResManager.loadKDString("请填写工作日历。", "SchePeriodSaveValidator_1", "tmc-psd-business"));
                }
            }
            DynamicObjectCollection entrys = schePeriod.getDynamicObjectCollection("entrys");
            // With no entries there is nothing to compare, so the reference check is skipped.
            if (entrys.size() == 0) {
                this.addErrorMessage(data, ResManager.loadKDString("请生成排程周期。", "SchePeriodSaveValidator_0", "tmc-psd-business"));
            } else {
                List<Long> periodIdFromModel = entrys.stream().map(p -> p.getLong("periodid")).collect(Collectors.toList());
                // Loads the ids of every stored period with this bill's year and group (schedule
                // type).
                DynamicObject[] periods = TmcDataServiceHelper.load("psd_schedule_period", "id",
                        new QFilter[]{
                                new QFilter("periodyear", "=", schePeriod.getInt("periodyear")),
                                new QFilter("schetype", "=", schePeriod.getDynamicObject("group").getPkValue())
                        });
                List<Long> periodIdFromDB = Arrays.stream(periods).map(v -> v.getLong("id")).collect(Collectors.toList());
                // Leaves the stored ids that the entries no longer hold, i.e. periods this save
                // would remove. Example: stored [1,2,3] and entries [1,3] leave [2].
                periodIdFromDB.removeAll(periodIdFromModel);
                if (!CollectionUtils.isEmpty(periodIdFromDB)) {
                    // Any reference to any of the removed ids adds a single message, however many
                    // periods are referenced.
                    Map<Object, BaseDataCheckRefrenceResult> checkRefrenced = BaseDataRefrenceHelper.checkRefrenced("psd_schedule_period", periodIdFromDB.toArray(), null, null, this.getOption());
                    if (!CollectionUtils.isEmpty(checkRefrenced)) {
                        this.addErrorMessage(data, ResManager.loadKDString("该周期已被引用，无法删除。", "SchePeriodDelValidator_0", "tmc-psd-business"));
                    }
                }
            }
        }

    }
}
