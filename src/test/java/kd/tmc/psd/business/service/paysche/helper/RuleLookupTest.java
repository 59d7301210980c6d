/*
 * Checks PayScheHelper's rule lookups on the "combine" seed: an org's combine rule, the filter
 * selecting prime rules and the values offered for supplier or project sort. A missing rule or an
 * unstored project sort gives null rather than an empty result.
 */
package kd.tmc.psd.business.service.paysche.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.psd.business.Stores;
import kd.tmc.psd.business.service.paysche.sumsche.data.PrimeRuleVal;

class RuleLookupTest {

    @BeforeEach
    void seed() {
        Stores.open("combine");
    }

    @Test
    void combineRuleIsTheOrgsOwnWithItsFieldRows() {
        // Org 100's rule lists its fields in row order, payee then currency, read from feildname.
        // Org 200 has no rule and gets null.
        DynamicObject rule = PayScheHelper.getCombineRule(100L);
        assertEquals(Arrays.asList("payee", "currency"), rule.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("feildname")).collect(Collectors.toList()));
        assertNull(PayScheHelper.getCombineRule(200L));
    }

    @Test
    void primeRulesAreEnabledStartedAndMeantForTheOrgOrForAllOrgs() {
        Set<Long> ids = new TreeSet<>();
        // Only rules 1 and 2 pass: they are enabled, started and meant for org 100 or for all
        // orgs.
        QueryServiceHelper.query("test_primerule", "id", new QFilter[]{PayScheHelper.getPrimeRuleFiler(100L)})
                .forEach(r -> ids.add(r.getLong("id")));
        assertEquals(new TreeSet<>(Arrays.asList(1L, 2L)), ids);
    }

    @Test
    void sortValuesAreSupplierGroupsUnlessProjectSortIsAskedAndNoneIsStored() {
        // Supplier sort returns groups 21 and 22 in that order. Project sort returns null when
        // none is stored.
        List<PrimeRuleVal> groups = PayScheHelper.getProjectOrSupplierSort("suppliersort");
        assertEquals(Arrays.asList("21", "22"), groups.stream().map(PrimeRuleVal::getValue).collect(Collectors.toList()));
        assertNull(PayScheHelper.getProjectOrSupplierSort("projectsort"));
    }
}
