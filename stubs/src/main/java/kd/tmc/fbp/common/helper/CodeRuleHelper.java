// Stand-in for the treasury foundation's code-rule helper: bill numbers per entity and organisation.
package kd.tmc.fbp.common.helper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleHelper {

    /**
     * A new bill number "<entity>-<org>-<serial>"; the serial comes from the store's sequence, which
     * is kept in the store file, so a number is never handed out twice.
     */
    public static String generateNumber(String entityName, DynamicObject dataEntity, String orgId, String ruleId) {
        return String.format("%s-%s-%d", entityName, orgId == null ? "" : orgId, Store.nextId());
    }
}
