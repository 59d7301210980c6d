package kd.tmc.psd.business.opservice.payschebill;

import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 排程单付款异常处理服务的父类
 */
public abstract class PayScheBillErrChangeService extends AbstractTmcBizOppService {
}
