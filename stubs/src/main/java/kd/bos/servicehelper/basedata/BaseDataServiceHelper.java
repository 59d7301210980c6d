// Stand-in for the host platform's base data service: the exchange rate of a stored exchange-rate table.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The rate of the table's latest bd_exrate row from one currency to the other effective on the date; null when none is. */
    public static BigDecimal getExchangeRate(long exRateTableId, long sourceCurrencyId, long targetCurrencyId, Date date) {
        QFilter filter = new QFilter("exratetable", "=", exRateTableId)
                .and("sourcecurrency", "=", sourceCurrencyId)
                .and("targetcurrency", "=", targetCurrencyId)
                .and("effectdate", "<=", date);
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "rate,effectdate", new QFilter[]{filter}, "effectdate desc", 1);
        return rows.isEmpty() ? null : rows.get(0).getBigDecimal("rate");
    }
}
