/*
 * Builds the payment schedule service from a map of default rules.
 */
package kd.tmc.psd.business.service.paysche.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.service.impl.PayScheServiceImpl;

/**
 * 付款排程服务工厂
 */
public class PayScheServiceFactory {

    /**
     * @param defaultRules 付款单ID -> 其合并排程的排程单所用的自动排程规则
     */
    public static IPayScheService getPayScheService(Map<Long, DynamicObject> defaultRules) {
        // Each call creates a new instance, so split state held in the service is never shared
        // between callers.
        return new PayScheServiceImpl(defaultRules);
    }
}
