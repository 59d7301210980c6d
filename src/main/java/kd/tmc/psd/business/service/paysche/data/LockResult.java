/*
 * A mutable bean for one lock outcome. success starts false, so a result counts as failed until
 * setSuccess(true) is called. billIdLogIdMap starts as an empty mutable map.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.util.HashMap;
import java.util.Map;

/**
 * 锁票服务对一个锁票请求的处理结果：来源单据、是否成功，以及票据id到新锁票日志id的对应关系。
 */
public class LockResult {
    // 来源单据id
    private Long sourceBillId;
    // 是否成功
    private boolean success;
    // 票据id -> 票据日志id
    private Map<Long, Long> billIdLogIdMap = new HashMap<>(8);

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Returns the live map, so callers can put entries into it directly.
     */
    public Map<Long, Long> getBillIdLogIdMap() {
        return billIdLogIdMap;
    }

    public void setBillIdLogIdMap(Map<Long, Long> billIdLogIdMap) {
        this.billIdLogIdMap = billIdLogIdMap;
    }
}
