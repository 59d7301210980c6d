package kd.tmc.psd.business.service.paysche.data.provider;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 基础资料提供者：按实体类型和id取基础资料
 */
public interface IBaseDataProvider {

    /**
     * 按id列表取多个基础资料
     */
    List<DynamicObject> getMultiBaseData(String entityType, List<Object> idList);

    /**
     * 按id取基础资料
     */
    DynamicObject getBaseData(String entityType, Object id);
}
