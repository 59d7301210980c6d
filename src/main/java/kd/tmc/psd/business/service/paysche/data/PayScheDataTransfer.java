/*
 * Converts payment schedule data between DynamicObject form and PayScheCalcModel, using the
 * mapping list loaded once from PayScheConfigData. In the forward direction each configured
 * property is read from either a schedule bill or a calc page row, and base data values are
 * reduced to primary keys. In the reverse direction models are written back onto bills, resolving
 * ids through PayScheBaseDataProvider and rebuilding the draft entry rows. Models can also be
 * written into the calc page entry through IDataModel, or turned into value maps for a full
 * refresh. Every model built here uses the calc property names as keys, which the reverse methods
 * rely on.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PaySchePropVal;
import kd.tmc.psd.business.service.paysche.data.config.PayScheConfigData;
import kd.tmc.psd.business.service.paysche.data.provider.PayScheBaseDataProvider;
import kd.tmc.psd.common.untils.StringUtils;

/**
 * 付款计划单据和算法实体的转换器
 *
 */
public class PayScheDataTransfer {

    private static Log logger = LogFactory.getLog(PayScheDataTransfer.class);

    //转换配置
    private List<PayScheConfigData> psdConfigDataList;

    /**
     * One config list per instance; every conversion loops over it, so all models built by this
     * instance share the same keys.
     */
    public PayScheDataTransfer() {
        //初始化转换配置
        this.psdConfigDataList = PayScheConfigData.load();
    }

    /**
     * 将动态对象类型的付款计划单据集合实体数据转换为算法模型
     *
     * @param dataList
     * @return
     */
    public List<PayScheCalcModel> transScheDataToCalcModelList(List<DynamicObject> dataList) {

        // A null or empty input returns an immutable empty list, so callers must not add to it.
        // The capacity of 10 is only an initial size.
        if (dataList == null || dataList.size() == 0) {
            return Collections.emptyList();
        }
        //象征性的初始化一些，来自于ArrayList的扩容机制
        List<PayScheCalcModel> modelList = new ArrayList<>(10);
        for (DynamicObject data : dataList) {
            PayScheCalcModel calcModel = transDataToCalcModel(data);
            modelList.add(calcModel);
        }
        return modelList;
    }

    /**
     * 将动态单据对象转换为计算模型
     *
     * @param data
     * @return
     */
    public PayScheCalcModel transDataToCalcModel(DynamicObject data) {
        // The map is keyed by calc property name. Every config entry gets a PaySchePropVal even
        // when the source lacks the property, in which case its data is left unset.
        Map<String, PaySchePropVal> dataMap = new HashMap<>(10);
        PayScheCalcModel calcModel = new PayScheCalcModel(dataMap);

        //动态对象类型
        DynamicObjectType objectType = data.getDynamicObjectType();

        for (PayScheConfigData configData : psdConfigDataList) {
            String scheCalcProp = configData.getScheCalcProp();
            String scheBillProp = configData.getScheBillProp();
            boolean editable = configData.isEditable();
            boolean unique = configData.isUnique();

            PaySchePropVal propVal = new PaySchePropVal();
            propVal.setScheCalcProp(scheCalcProp);
            propVal.setScheProp(scheBillProp);
            propVal.setEditable(editable);
            propVal.setCombineUnique(unique);
            propVal.setPayScheDataSetting(configData.getPayScheDataSetting());
            //单据属性
            DynamicProperty prop = null;

            //付款计划单据取单据属性，否则取算法模型属性
            if ("psd_schedulebill".equals(objectType.getName())) {
                if (EmptyUtil.isNotEmpty(scheBillProp)) {
                    prop = objectType.getProperty(scheBillProp);
                }
            } else {
                prop = objectType.getProperty(scheCalcProp);
            }

            if (prop != null) {
                //设置属性值
                setPropVal(propVal, prop, prop.getValue(data));
            }
            //记录属性值
            dataMap.put(scheCalcProp, propVal);
        }
        // A bill takes its id from its primary key and also loads its draft entries, while other
        // rows carry the schedule id in the e_id field.
        if ("psd_schedulebill".equals(objectType.getName())) {
            calcModel.setScheId((Long) data.getPkValue());
            calcModel.initPayScheDraftInfo(data.getDynamicObjectCollection("draftinfoentry"));
        } else {
            //付款计划id
            calcModel.setScheId(data.getLong("e_id"));
        }

        // The pay bill id comes only from the first row of entrys, and only when that collection
        // exists and is not empty.
        if (data.containsProperty("entrys")) {
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
            if (entries != null && entries.size() > 0) {
                DynamicObject entry = entries.get(0);
                long payBillId = entry.getLong("e_payid");
                calcModel.setPayBillId(payBillId);
            }
        }

        return calcModel;
    }

    /**
     * 设置属性值
     *
     * @param propVal
     * @param prop
     * @param val
     */
    private void setPropVal(PaySchePropVal propVal, DynamicProperty prop, Object val) {
        // Base data is stored as its primary key. Multi base data becomes a list of the
        // fbasedataid keys of each row; example: two rows referencing 11 and 12 give [11, 12]. A
        // null value stays null.
        if (val != null) {
            if (prop instanceof BasedataProp) {
                //基础数据取主键值
                DynamicObject baseDataVal = (DynamicObject) val;
                val = baseDataVal.getPkValue();
            } else if (prop instanceof MulBasedataProp) {
                //多基础数据一个动态对象与基础数据属性一一对应
                DynamicObjectCollection multiBaseDataVal = (DynamicObjectCollection) val;
                val = multiBaseDataVal.stream().map(o -> {
                    //基础数据主键id
                    return (o.getDynamicObject("fbasedataid")).getPkValue();
                }).collect(Collectors.toList());
            }
            //设置字段值
            propVal.setData(val);
        } else {
            //设置字段值
            propVal.setData(null);
        }
    }

    /**
     * 将算法模型中的数据赋值给付款计划单据
     *
     * @param scheDataList 来自于单据的数据
     * @param calcModelList
     */
    public void transCalcModelPropsToPayScheData(List<DynamicObject> scheDataList, List<PayScheCalcModel> calcModelList, Map<String, PayScheCalcModel> mergeData) {
        // The provider is built from all models, so base data can be resolved by id for every row.
        PayScheBaseDataProvider dataProvider = new PayScheBaseDataProvider(calcModelList);

        //单据和计算模型相映射的

        Map<Object, DynamicObject> scheDataMap = scheDataList.stream()
                .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (a, b) -> a));

        //目前calc只负责动态对象抓取出算法实体属性的值
        //设置参与计算的属性值，对于基础数据的需要结合数据中心的数据一起传递来加强功能
        for (PayScheCalcModel calcModel : calcModelList) {
            Long scheId = calcModel.getScheId();
            DynamicObject scheData = scheDataMap.get(scheId);
            // Models with no matching bill, such as newly split rows, are skipped and not written.
            if (scheData == null) {
                //拆分单据不存在于scheDataList中
                continue;
            }
            transCalcModelPropsToPayScheData(scheData, calcModel, dataProvider,mergeData);
        }
    }

    /**
     * 将算法模型中的数据赋值给付款计划单据
     *
     * @param scheData
     * @param calcModel
     * @param dataProvider
     */
    public void transCalcModelPropsToPayScheData(DynamicObject scheData, PayScheCalcModel calcModel, PayScheBaseDataProvider dataProvider, Map<String, PayScheCalcModel> mergeData) { //目前calc只负责动态对象抓取出算法实体属性的值
        //设置参与计算的属性值，对于基础数据的需要结合数据中心的数据一起传递来加强功能
        for (PaySchePropVal propVal : calcModel.getDataMap().values()) {
            //单据实体属性名称
            String propName = propVal.getScheProp();
            // Config entries with no bill property have nowhere to go on the bill.
            if (EmptyUtil.isEmpty(propName)) {
                //当前配置属性不在单据中出现
                continue;
            }
            //单据属性
            DynamicProperty prop = dataProvider.getCalcEntryProp().getProperty(propVal.getScheCalcProp());
            if (prop instanceof BasedataProp) {
                logger.info("{} 为基础数据类型。", prop);
                String entityType;
                // For an ItemClassProp the base entity comes from the model's own value of its
                // type property. Other base data uses the fixed base entity id. Both pass through
                // StringUtils.checkEntityType with the two receipt entity names before the lookup.
                if (prop instanceof ItemClassProp) {
                    //核算项为类型属性
                    entityType = (String) calcModel.getCalcPropVal(((ItemClassProp) prop).getTypePropName());
                } else {
                    entityType = ((BasedataProp) prop).getBaseEntityId();
                }
                //校验一下BasedataProp的entityType的正确性，cas_recbill_f7可能会出现错误，双方肯定有一个不对
                entityType = StringUtils.checkEntityType(entityType, "cas_recbill_f7", "cas_recbill");
                //基础数据属性赋值
                DynamicObject baseDataVal = dataProvider.getBaseData(entityType, propVal.getData());
                scheData.set(propName, baseDataVal);
            } else if (prop instanceof MulBasedataProp) {
                logger.info("{} 为多基础数据类型。", prop);
                String entityType = ((MulBasedataProp) prop).getBaseEntityId();
                List<DynamicObject> baseDataList = dataProvider.getMultiBaseData(entityType, (List) propVal.getData());
                // An empty list of resolved multi base data writes null instead of an empty
                // collection.
                if (baseDataList.size() > 0) {
                    DynamicObjectCollection multiPropVal = TmcDataServiceHelper.generateMultiPropValue(scheData, propName, baseDataList.toArray(new DynamicObject[0]));
                    scheData.set(propName, multiPropVal);
                } else {
                    scheData.set(propName, null);
                }
            } else {
                // Any non base data value is written as stored in the model.
                scheData.set(propName, propVal.getData());
            }
        }

        //票据信息
        List<PayScheDraftInfo> payScheDraftInfos = calcModel.getPayScheDraftInfos();
        //存在批次号且合并数据中有票据信息时，改用合并数据的票据信息
        payScheDraftInfos = getPayScheDraftInfos(scheData, calcModel, dataProvider, mergeData, payScheDraftInfos);

        //票据分录ddc
        DynamicObjectCollection draftinfoEntryCol = scheData.getDynamicObjectCollection("draftinfoentry");
        //先清理
        draftinfoEntryCol.clear();
        //再覆盖赋值
        if (EmptyUtil.isNoEmpty(payScheDraftInfos)) {
            for (PayScheDraftInfo payScheDraftInfo : payScheDraftInfos) {
                DynamicObject dynamicObject = draftinfoEntryCol.addNew();
                dynamicObject.set("de_draftinfo", payScheDraftInfo.getDraftId());
                dynamicObject.set("de_transferamt", payScheDraftInfo.getTransferAmt());
                dynamicObject.set("de_draftlogid", payScheDraftInfo.getDraftLogId());
            }
        }
    }

    /**
     * Returns the model's own draft infos unless it has a batch number, mergeData holds a model
     * for that number, and that model has draft infos. mergeData must therefore be non-null
     * whenever a batch number is set. In the merge case it also loads the distinct draft ids and
     * sets the draftno multi base data on the bill as a side effect.
     */
    private List<PayScheDraftInfo> getPayScheDraftInfos(DynamicObject scheData, PayScheCalcModel calcModel, PayScheBaseDataProvider dataProvider, Map<String, PayScheCalcModel> mergeData, List<PayScheDraftInfo> payScheDraftInfos) {
        String batchNum = calcModel.getBatchnum();
        if (StringUtils.isEmpty(batchNum)) {
            return payScheDraftInfos;
        }
        PayScheCalcModel payScheCalcModel = mergeData.get(batchNum);
        if (payScheCalcModel == null) {
            return payScheDraftInfos;
        }
        List<PayScheDraftInfo> draftInfos = payScheCalcModel.getPayScheDraftInfos();
        if (draftInfos == null || draftInfos.size() == 0) {
            return payScheDraftInfos;
        }
        Set<Long> draftIds = draftInfos.stream().map(o -> o.getDraftId()).collect(Collectors.toSet());
        DynamicObject[] drafts = TmcDataServiceHelper.load(draftIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        if (drafts.length > 0) {
            DynamicObjectCollection multiPropVal = TmcDataServiceHelper.generateMultiPropValue(scheData, "draftno", drafts);
            scheData.set("draftno", multiPropVal);
        }
        return draftInfos;
    }

    /**
     * 将算法模型中的数据赋值给计算页面分录
     *
     * @param dataModel          计算页面单据模型
     * @param calcModel          算法模型数据
     * @param rowIndex           行号
     * @param onlyForMulBaseData 仅仅用于给多基础数据赋值，非多基础数据不插入数据
     */
    public void transCalcModelToCalcEntry(IDataModel dataModel, PayScheCalcModel calcModel, int rowIndex, boolean onlyForMulBaseData) {
        //分录数据集合
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        //分录属性信息
        DynamicObjectType entityType = entryEntity.getDynamicObjectType();
        //计算模型中的属性值集合
        Map<String, PaySchePropVal> dataMap = calcModel.getDataMap();
        //基础数据属性排在后面赋值
        List<PaySchePropVal> propValList = new ArrayList<>(dataMap.values());
        // Returns 0 or 100 per side, so base data and multi base data properties sort after all
        // others. List.sort is stable, so the rest keep their map order. Plain values are set
        // first, before any base data is assigned.
        propValList.sort((o1, o2) -> {
            int sort1 = 0;
            int sort2 = 0;
            DynamicProperty prop1 = entityType.getProperty(o1.getScheCalcProp());
            DynamicProperty prop2 = entityType.getProperty(o2.getScheCalcProp());
            if (prop1 instanceof BasedataProp || prop1 instanceof MulBasedataProp) {
                sort1 = 100;
            }
            if (prop2 instanceof BasedataProp || prop2 instanceof MulBasedataProp) {
                sort2 = 100;
            }
            return sort1 - sort2;
        });
        //初始化计算算法关闭属性联动
        boolean skipPropertyChange = calcModel.isSkipPropertyChange();
        // beginInit and endInit bracket the writes only when the model asks to skip property
        // change handling.
        if (skipPropertyChange) {
            dataModel.beginInit();
        }

        //设置分录值
        for (PaySchePropVal propVal : propValList) {
            String propName = propVal.getScheCalcProp();
            Object val = propVal.getData();
            DynamicProperty property = entityType.getProperty(propName);
            // Multi base data is written even when onlyForMulBaseData is set, and a null or empty
            // id list clears the field. Other properties are written only when the flag is off. A
            // failing setValue is logged and the loop moves on to the next property.
            if (property instanceof MulBasedataProp) {
                //设置多基础数据属性
                List<Object> valList = (List<Object>) val;
                if (valList != null && valList.size() > 0) {
                    dataModel.setValue(propName, valList.toArray(), rowIndex);
                } else {
                    dataModel.setValue(propName, null, rowIndex);
                }
            } else if (!onlyForMulBaseData) {
                try {
                    dataModel.setValue(propName, val, rowIndex);
                } catch (Exception e) {
                    logger.info("error:", e);
                }
            }
        }
        //还原设置
        if (skipPropertyChange) {
            dataModel.endInit();
        }
    }

    /**
     * 全量刷新付款计划分录
     *
     * @param dataModel
     * @param calcModelList
     */
    public List<Map<String, Object>> transCalcModelToCalcEntry(IDataModel dataModel, List<PayScheCalcModel> calcModelList) {
        //分录数据集合
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        //分录属性信息
        DynamicObjectType entityType = entryEntity.getDynamicObjectType();
        //付款计划单据动态对象
        DynamicObject dataEntity = dataModel.getDataEntity();

        // Builds one map per model keyed by calc property name, reading only the entry type and
        // data entity, not setting any page values.
        return calcModelList.stream().map(o -> {
            Map<String, Object> dataMap = new HashMap<>();
            for (PaySchePropVal propVal : o.getDataMap().values()) {
                DynamicProperty prop = entityType.getProperty(propVal.getScheCalcProp());
                // Non multi base data values go in as stored. Multi base data given as a
                // collection or an array becomes DynamicObjects created in memory from each id,
                // with no load, wrapped by generateMultiPropValue. Multi base data holding
                // anything else, such as null, is left out of the map.
                if (!(prop instanceof MulBasedataProp)) {
                    dataMap.put(propVal.getScheCalcProp(), propVal.getData());
                } else if (propVal.getData() instanceof Collection || propVal.getData() instanceof Object[]) {
                    //将多基础数据信息转换为集合赋值
                    Object[] ids = propVal.getData() instanceof Collection ? ((Collection) propVal.getData()).toArray() : (Object[]) propVal.getData();
                    MainEntityType basedataEntity = EntityMetadataCache.getDataEntityType(((MulBasedataProp) prop).getBaseEntityId());
                    DynamicObject[] baseDatas = Stream.of(ids).map(id -> new DynamicObject(basedataEntity, id)).toArray(DynamicObject[]::new);
                    DynamicObjectCollection mulBaseDatas = TmcDataServiceHelper.generateMultiPropValue(dataEntity, entityType, propVal.getScheCalcProp(), baseDatas);
                    dataMap.put(propVal.getScheCalcProp(), mulBaseDatas);
                }
            }
            return dataMap;
        }).collect(Collectors.toList());
    }
}
