// Stand-in for the treasury foundation's amount helper: currency amount precisions from the store.
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcAmountHelper {

    /** currency id -> its amtprecision, for the stored currencies among the ids */
    public static Map<Long, Integer> getScaleMap(Set<Long> currencyIds) {
        Map<Long, Integer> scales = new HashMap<>();
        for (DynamicObject currency : QueryServiceHelper.query("bd_currency", "id,amtprecision",
                new QFilter[]{new QFilter("id", "in", currencyIds)})) {
            scales.put(currency.getLong("id"), currency.getInt("amtprecision"));
        }
        return scales;
    }
}
