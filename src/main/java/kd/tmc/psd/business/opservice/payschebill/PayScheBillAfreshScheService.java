/*
 * Re-schedules payment schedule bills by cloning each selected bill, together with the other bills
 * of its batch where it settles by draft, into a new SCHEDULING bill, and marking the original
 * AFRESHSCHE. process saves originals and clones together and keeps the clones in instance state.
 * afterProcess then releases the draft locks of the originals and frees their receiving bills.
 * When the draft release fails, it deletes the clones and sets the originals back to YETSCHEDULE,
 * keeping their receiving bills used.
 * When freeing the receiving bills fails, it also resubmits the released drafts and locks the
 * receiving bills again. Messages collected on the way are added to the operation result in
 * onReturnOperation, so process, afterProcess and onReturnOperation must run on the same instance
 * in that order.
 */
package kd.tmc.psd.business.opservice.payschebill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockInfo;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;
import kd.tmc.psd.business.utils.CombineUtil;
import kd.tmc.psd.common.enums.DraftPayTypeEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;
import kd.tmc.psd.common.untils.StringUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * @Description 排程单的重新排程服务
 **/
public class PayScheBillAfreshScheService extends AbstractTmcBizOppService {
     private static final Log LOGGER = LogFactory.getLog(PayScheBillAfreshScheService.class);


    /**
     * Clones built in process; afterProcess reads their ids and sourcescheduleid to delete the
     * clones of any bill whose draft release did not succeed.
     */
    private List<DynamicObject> newAfreshSche = new ArrayList<DynamicObject>(10);
    /**
     * Only applied to a clone when isChargeBack is true, where it replaces the SCHEDULING status
     * set earlier in assignmentNewValue.
     */
    private String status = "";
    /**
     * When true, each clone also loses its batch, master flag, receiving-bill link and draft payer
     * account.
     */
    private Boolean isChargeBack = false;
    /**
     * 错误消息集合
     */
    private List<OperateErrorInfo> failureMsgs = new ArrayList<>();

    /**
     * Adds the draft entry fields and the master flag to the loaded fields, because afterProcess
     * and buildDraftAmountLockInfo read them from the entities passed in.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("draftinfoentry");
        selector.add("ismasterdata");
        selector.add("draftinfoentry.de_transferamt");
        selector.add("draftinfoentry.de_draftinfo");
        selector.add("draftinfoentry.de_draftlogid");
        return selector;
    }

    /**
     * Works on the entities reloaded by getData, not on the ones passed in, so batch mates that
     * were not selected are re-scheduled too.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        Set<Object> queryIds = Arrays.stream(dataEntities).filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toSet());
        Set<DynamicObject> data = getData(queryIds);
        List<Object> ids = new ArrayList<>(data.size());
        // Groups bill ids by their old batch number; bills with an empty batch number take no part
        // in batching.
        Map<String, List<Long>> batchBillIds = new HashMap<String, List<Long>>();
        data.stream().forEach(dynamicObject -> {
            Long id = dynamicObject.getLong("id");
            String batchNum = dynamicObject.getString("batchnum");
            if (StringUtils.isNotEmpty(batchNum)) {
                List<Long> billIds = batchBillIds.get(batchNum);
                if (billIds == null) {
                    billIds = new ArrayList<>(10);
                    batchBillIds.put(batchNum, billIds);
                }
                billIds.add(id);
            }
        });
        // Each old batch gets one fresh combine number shared by all its bills, e.g. old batch B1
        // with bills 11 and 12 gives both clones the same new number, while a second batch B2 gets
        // a different one.
        Map<Long, String> billIdsBatch = new HashMap<Long, String>(10);
        for (List<Long> idList : batchBillIds.values()) {
            String batchNum = CombineUtil.generateCombineNum(RequestContext.get().getOrgId());
            idList.stream().forEach(id -> billIdsBatch.put(id, batchNum));
        }
       // The clone is taken before assignmentNewValue runs, so it still carries the source values
       // that assignmentNewValue then overwrites or clears.
       for (DynamicObject dataEntity : data) {
            DynamicObject clonePaySche = TmcDataServiceHelper.clone(dataEntity);
            assignmentNewValue(clonePaySche, dataEntity, billIdsBatch);
            newAfreshSche.add(clonePaySche);
            // The original is kept with status AFRESHSCHE and no payment number; afterProcess may
            // set it back to YETSCHEDULE.
            dataEntity.set("schedulstatus", ScheStatusEnum.AFRESHSCHE.getValue());
            dataEntity.set("paymentno", null);
            ids.add(dataEntity.getPkValue());
        }
        LOGGER.info("通过重新排程校验的排程单ID为：{}", LoggerPrintHelper.printCollectionLogger(ids));
        // Originals and clones are saved in one call, so the clones exist in storage before
        // afterProcess releases the drafts.
        data.addAll(newAfreshSche);
        SaveServiceHelper.save(data.toArray(new DynamicObject[0]));

    }

    /**
     * Runs after process has saved; a draft-release failure returns early, so the receiving bills
     * are only released after the draft step succeeded.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);

        List<DraftLockInfo> draftAmountLockInfos = new ArrayList<DraftLockInfo>(10);
        Map<String, Long> batchSourceBillIds = new HashMap<String, Long>(10);
        Set<Object> queryIds = Arrays.stream(dataEntities).filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toSet());
        Set<DynamicObject> data = getData(queryIds);
        // Records batch numbers whose bill has a draft lock in cdm_draftbillf7; the map is only
        // logged below.
        data.stream().forEach(dynamicObject -> {
            Long sourceBillId = dynamicObject.getLong("id");
            String batchNum = dynamicObject.getString("batchnum");
            QFilter qFilter = new QFilter("locksourcebillid", "=", sourceBillId.toString());
            qFilter = qFilter.and(new QFilter("locksourcebilltype", "=", "psd_schedulebill"));
            boolean isExistsDraft = QueryServiceHelper.exists("cdm_draftbillf7", new QFilter[]{qFilter});
            if (StringUtils.isNotEmpty(batchNum) && isExistsDraft) {
                batchSourceBillIds.put(batchNum, sourceBillId);
            }
        });
        if (batchSourceBillIds.size() > 0) {
            LOGGER.info("合并下批次号对应的源单ID信息:{}", batchSourceBillIds);
        }
        // Ensures each batch contributes one lock info only, built from its master bill.
        Set<String> dealBatchNums = new HashSet<>(dataEntities.length);
        Set<String> batchNumbers = new HashSet<String>(10);
        for (DynamicObject dataEntity : dataEntities) {
            String batchNum = dataEntity.getString("batchnum");
            if (!StringUtils.isEmpty(batchNum)) {
                batchNumbers.add(batchNum);
            }
        }
        // Maps every batch number of the passed bills to all bill ids in storage with that number,
        // including bills not selected; used to treat a batch as a unit.
        Map<String, Set<Long>> batchBillIds = new HashMap<String, Set<Long>>(10);
        if (CollectionUtils.isNotEmpty(batchNumbers)) {
            DynamicObjectCollection payScheBills = QueryServiceHelper.query("psd_schedulebill",
                    "id,batchnum", new QFilter[]{new QFilter("batchnum", "in", batchNumbers)});
            batchBillIds = payScheBills.stream().collect(Collectors.groupingBy(e -> e.getString("batchnum"),
                    Collectors.mapping(o -> o.getLong("id"), Collectors.toSet())));
        }
        for (DynamicObject dataEntity : dataEntities) {
            String batchNum = dataEntity.getString("batchnum");
            if(EmptyUtil.isNoEmpty(batchNum)){
                // The first bill seen for a batch builds the lock info; later bills of the same
                // batch are skipped.
                if(dealBatchNums.add(batchNum)){
                    boolean isMasterData = dataEntity.getBoolean("ismasterdata");
                    if(isMasterData){
                        draftAmountLockInfos.add(buildDraftAmountLockInfo(dataEntity));
                    }else{
                        // A non-master bill reaches the batch's master bill through this query on
                        // the batch number with ismasterdata = 1.
                        DynamicObject masterPaySche = BusinessDataServiceHelper.loadSingle("psd_schedulebill", new QFilter[]{new QFilter("batchnum", "=", batchNum), new QFilter("ismasterdata", "=", "1")});
                        draftAmountLockInfos.add(buildDraftAmountLockInfo(masterPaySche));
                    }
                }
            } else {
                // A bill without a batch always gets its own lock info.
                draftAmountLockInfos.add(buildDraftAmountLockInfo(dataEntity));
            }
        }
        Set<Long> receiveIds = new HashSet<>(dataEntities.length);
        List<JSONObject> releaseReceiveBills = new ArrayList<>(dataEntities.length);
        List<JSONObject> callbackReceiveBills = new ArrayList<>(dataEntities.length);
        // Builds two JSON lists per distinct receiving bill: one marking it unused for the release
        // call, and a mirror marking it used to restore the link if that release fails.
        data.stream().forEach(dataEntity -> {
            DynamicObject receiveBill = (DynamicObject) dataEntity.get("dibsbalance");
            Boolean isBillDibs = dataEntity.getBoolean("isbilldibs");
            // Skips bills that are not flagged isbilldibs, have no receiving bill, or whose
            // receiving bill was already handled by another bill.
            if (!isBillDibs || !EmptyUtil.isNoEmpty(receiveBill) || receiveIds.contains(receiveBill.getLong("id")))
                return;
            Long receiveId = receiveBill.getLong("id");

            JSONObject object = new JSONObject();
            object.put("receiveBillId", receiveBill.get("id"));
            object.put("isUsed", false);
            String batchNum = dataEntity.getString("batchnum");
            // A batched bill identifies the receiving bill use by batch number; an unbatched one
            // uses its own id as usesourcebill.
            if (StringUtils.isNotEmpty(batchNum)) {
                object.put("batchNum", batchNum);
            } else {
                object.put("usesourcebill", dataEntity.getLong("id"));
            }
            releaseReceiveBills.add(object);

            JSONObject rollback = new JSONObject();
            rollback.put("receiveBillId", receiveBill.get("id"));
            rollback.put("isUsed", true);
            if (StringUtils.isNotEmpty(batchNum)) {
                rollback.put("batchNum", batchNum);
            } else {
                rollback.put("usesourcebill", dataEntity.getLong("id"));
            }
            callbackReceiveBills.add(rollback);
            receiveIds.add(receiveId);
        });
        List<LockResult> lockResults = new ArrayList<>(8);
        boolean flag = true;
        try {
            DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
            // A null or empty result skips every status change below, and the flow continues to
            // the receiving-bill release.
            lockResults = draftLockServiceHelper.releaseOrLockDraft(draftAmountLockInfos);
            if (lockResults != null && !lockResults.isEmpty()) {
                // Lock results are keyed by source bill id; for a batch this is the master bill's
                // id.
                Set<Long> successBillIds = lockResults.stream().filter(LockResult::isSuccess).
                        map(o -> o.getSourceBillId()).collect(Collectors.toSet());
                Set<Long> sourceIds = new HashSet<>(16);
                List<DynamicObject> updateDynamicObjects = new ArrayList<>(10);
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
                Map<String, Set<Long>> finalBatchBillIds = batchBillIds;
                Set<String> removeBatchNum = new HashSet<String>(10);
                Set<Long> successScheBillIds = new HashSet<>(10);
                successScheBillIds.addAll(successBillIds);
                // One successful id spreads to the whole batch, e.g. batch B1 holding 11 and 12
                // with only 11 successful makes both successes and drops B1 from the map, so later
                // status rollback leaves that batch alone.
                for (Map.Entry<String, Set<Long>> finalBatchBillId : finalBatchBillIds.entrySet()) {
                    String batchNum = finalBatchBillId.getKey();
                    Set<Long> ids = finalBatchBillId.getValue();
                    boolean isAllSuccess = false;
                    for (Long successScheBillId : successScheBillIds) {
                        if (ids.contains(successScheBillId)) {
                            removeBatchNum.add(batchNum);
                            isAllSuccess = true;
                            break;
                        }
                    }
                    if (isAllSuccess) {
                        successBillIds.addAll(ids);
                    }
                }
                if (CollectionUtils.isNotEmpty(removeBatchNum)) {
                    for (String number : removeBatchNum) {
                        finalBatchBillIds.remove(number);
                    }
                }
                // Every passed bill not in the success set goes back to YETSCHEDULE;
                // modifyScheduleStatus expands this to its whole remaining batch and records the
                // ids in sourceIds.
                Arrays.stream(dataEntities).filter(o -> !successBillIds.contains(o.getPkValue())).forEach(dataEntity -> {
                    dataEntity.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
                    modifyScheduleStatus(sourceIds, updateDynamicObjects, mainEntityType, finalBatchBillIds, dataEntity);
                });
                // A clone is removed when its source bill was rolled back, found through
                // sourcescheduleid.
                List<DynamicObject> deleteAfterSche = new ArrayList<DynamicObject>(10);
                for (DynamicObject afterSche : newAfreshSche) {
                    Long sourceId = afterSche.getLong("sourcescheduleid");
                    if (!sourceIds.contains(sourceId)) {
                        continue;
                    }
                    deleteAfterSche.add(afterSche);
                }
                if (deleteAfterSche.size() > 0) {
                    Set<Long> pkIds = deleteAfterSche.stream().filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toSet());
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("psd_schedulebill"), pkIds.toArray(new Long[0]));
                }
                // Writes only the id and status objects built by modifyScheduleStatus, not the
                // full entities.
                SaveServiceHelper.update(updateDynamicObjects.toArray(new DynamicObject[0]));
                // The receiving bills of bills rolled back stay used by them.
                Predicate<JSONObject> rolledBack = o -> sourceIds.contains(o.getLong("usesourcebill")) || finalBatchBillIds.containsKey(o.getString("batchNum"));
                releaseReceiveBills.removeIf(rolledBack);
                callbackReceiveBills.removeIf(rolledBack);
                // Every passed bill rolled back gets an error message pointing to the draft lock
                // log.
                createFailureMsg(Arrays.stream(dataEntities).filter(o -> !successBillIds.contains(o.getPkValue())).toArray(DynamicObject[]::new));
            }
        } catch (Exception e) {
            // On any exception in the draft step, all clones are deleted and all passed bills and
            // their batch mates go back to YETSCHEDULE.
            Set<Long> pkIds = newAfreshSche.stream().filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toSet());
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("psd_schedulebill"), pkIds.toArray(new Long[0]));
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
            List<DynamicObject> updateDynamicObjects = new ArrayList<>(10);
            Map<String, Set<Long>> finalBatchBillIds = batchBillIds;
            Set<Long> sourceIds = new HashSet<>(16);
            Arrays.stream(dataEntities).filter(Objects::nonNull).forEach(dataEntity -> {
                modifyScheduleStatus(sourceIds, updateDynamicObjects, mainEntityType, finalBatchBillIds, dataEntity);
            });
            SaveServiceHelper.update(updateDynamicObjects.toArray(new DynamicObject[0]));

            LOGGER.info("票据释放操作流程失败：{}", ExceptionUtils.getMessage(e));
            createFailureMsg(dataEntities);
            // Stops before the receiving-bill release, so a receiving bill is never freed while
            // its draft rollback is in progress.
            flag = false;
        }
        if (!flag) {
            return;
        }
        try {
            LOGGER.info("PayScheBillAfreshScheService:Release the receiving information::{}", releaseReceiveBills.toString());
            // Sends the release list built above; an exception here starts the compensation in the
            // catch block.
            PayScheHelper.releaseReceiveBills(releaseReceiveBills);
        } catch (Exception e) {
            // Deletes every clone, not only those of failed bills, sets the source of each clone,
            // batch mates not selected included, back to YETSCHEDULE and saves all passed bills back
            // as YETSCHEDULE with an error message each.
            Set<Long> pkIds = newAfreshSche.stream().filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toSet());
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("psd_schedulebill"), pkIds.toArray(new Long[0]));
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
            SaveServiceHelper.update(newAfreshSche.stream().map(o -> {
                DynamicObject sourcePaySche = new DynamicObject(mainEntityType);
                sourcePaySche.set("id", o.getLong("sourcescheduleid"));
                sourcePaySche.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
                return sourcePaySche;
            }).toArray(DynamicObject[]::new));
            Arrays.stream(dataEntities).filter(Objects::nonNull).forEach(dataEntity -> {
                dataEntity.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, dataEntity.getPkValue(), dataEntity.getDynamicObjectType().getName());
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("排程单（%1$s）收款单释放失败：%2$s", "PayScheBillAfreshScheService_0", "tmc-psd-business"), dataEntity.getString("billno"), e.getMessage()));
                failureMsgs.add(operateErrorInfo);
            });
            SaveServiceHelper.save(dataEntities);

            // Only lock infos whose release succeeded are sent again, after changeDraftOpMode
            // switches their mode, so drafts that were never released are not touched.
            if (lockResults != null && !lockResults.isEmpty()) {
                Set<Long> successBillIds = lockResults.stream().filter(LockResult::isSuccess).
                        map(o -> o.getSourceBillId()).collect(Collectors.toSet());
                draftAmountLockInfos = draftAmountLockInfos.stream().
                        filter(o -> successBillIds.contains(o.getSourceBillId())).collect(Collectors.toList());
                DraftAmountLockInfo.changeDraftOpMode(draftAmountLockInfos, true);
                DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
                draftLockServiceHelper.releaseOrLockDraft(draftAmountLockInfos);
            }
            LOGGER.info("PayScheBillAfreshScheService:Lock the receiving information::{}", callbackReceiveBills.toString());
            // Re-marks the receiving bills as used with the mirror list built alongside the
            // release list.
            PayScheHelper.lockReceiveBills(callbackReceiveBills);
            LOGGER.info("出纳收款单相关流程失败：{}", ExceptionUtils.getMessage(e));
        } finally {
            // Both lists are cleared whatever the outcome.
            releaseReceiveBills.clear();
            callbackReceiveBills.clear();
        }
    }

    /**
     * Builds id-plus-status update objects that set a bill, or every bill of its batch, to
     * YETSCHEDULE, and records an Info message with an empty text for each. sourceIds is shared
     * across calls: once one failed bill has added its batch, the other bills of that batch are
     * skipped, so no id is updated or reported twice.
     */
    private void modifyScheduleStatus(Set<Long> sourceIds, List<DynamicObject> updateDynamicObjects, MainEntityType mainEntityType, Map<String, Set<Long>> finalBatchBillIds, DynamicObject dataEntity) {
        String batchNumber = dataEntity.getString("batchnum");
        Set<Long> batchBillId = finalBatchBillIds.get(batchNumber);
        if (!sourceIds.contains(dataEntity.getLong("id"))) {
            // Uses the batch group only if it is still in the map; batches already removed as
            // successful fall through to the single-bill branch.
            if (CollectionUtils.isNotEmpty(batchBillId)) {
                for (Long id : batchBillId) {
                    sourceIds.add(id);
                    DynamicObject dynamicObject = new DynamicObject(mainEntityType);
                    dynamicObject.set("id", id);
                    dynamicObject.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
                    updateDynamicObjects.add(dynamicObject);
                    String billSign = dataEntity.getDynamicObjectType().getName();
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Info, id, billSign);
                    failureMsgs.add(operateErrorInfo);
                }
            } else {
                sourceIds.add(dataEntity.getLong("id"));
                DynamicObject dynamicObject = new DynamicObject(mainEntityType);
                dynamicObject.set("id", dataEntity.getLong("id"));
                dynamicObject.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
                updateDynamicObjects.add(dynamicObject);
                String billSign = dataEntity.getDynamicObjectType().getName();
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Info, dataEntity.getLong("id"), billSign);
                failureMsgs.add(operateErrorInfo);
            }
        }
    }

    /**
     * Adds one Error-level message per passed bill with its bill number, in the shared failureMsgs
     * list.
     */
    private void createFailureMsg(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Object pkValue = dataEntity.getPkValue();
            String billSign = dataEntity.getDynamicObjectType().getName();
            String billNo = dataEntity.getString("billno");
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, pkValue, billSign);
            operateErrorInfo.setMessage(String.format(ResManager.loadKDString("排程单（%1$s）票据释放失败，详情请检查票据管理锁票日志信息。", "PayScheBillPayService_4", "tmc-psd-business"), billNo));
            failureMsgs.add(operateErrorInfo);
        }
    }

    /**
     * Loads the selected bills and adds every other bill that shares the batch number of a
     * selected bill when that bill settles by check, business, bank or credit draft and has draft
     * numbers.
     */
    private Set<DynamicObject> getData(Set<Object> queryIds) {
        LOGGER.info("选择的ID：{}", queryIds);
        DynamicObject[] dataEntities = BusinessDataServiceHelper.load(queryIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        Set<DynamicObject> data = new HashSet<DynamicObject>(10);
        for (DynamicObject dataEntity : dataEntities) {
            data.add(dataEntity);
        }
        // A selected bill adds its batch only when both the batch number and the draftno
        // collection are non-empty.
        Set<String> batchNumbers = new HashSet<String>(10);
        for (DynamicObject dataEntity : dataEntities) {
            String payBillType = dataEntity.getString("draftsettletype.settlementtype");
            if (SettleMentTypeEnum.CHECK.getValue().equals(payBillType)
                    || SettleMentTypeEnum.BUSINESS.getValue().equals(payBillType)
                    || SettleMentTypeEnum.BANK.getValue().equals(payBillType)
                    || SettleMentTypeEnum.CREDIT.getValue().equals(payBillType)) {
                String batchNum = dataEntity.getString("batchnum");
                LOGGER.info("排票重新排程，批次号:{}", batchNum);
                DynamicObjectCollection draftnoList = dataEntity.getDynamicObjectCollection("draftno");
                if (StringUtils.isNotEmpty(batchNum) && draftnoList != null && draftnoList.size() > 0) {
                    batchNumbers.add(batchNum);
                }
            }
        }
        // With no qualifying batch, only the selected bills are returned and no further query
        // runs.
        if (batchNumbers.size() == 0) {
            return data;
        }
        LOGGER.info("存在排票重新排程的批次号是：{}", batchNumbers);

        // The id not-in filter keeps selected bills from being loaded twice.
        DynamicObjectCollection entries = QueryServiceHelper.query("psd_schedulebill", "id",
                new QFilter[]{new QFilter("batchnum", "in", batchNumbers).and(new QFilter("id", "not in", queryIds))});
        if (entries.size() == 0) return data;
        Set<Object> entryIds = entries.stream().filter(Objects::nonNull).filter(o -> !queryIds.contains(o)).map(o -> o.getLong("id")).collect(Collectors.toSet());
        if (entryIds.size() == 0) return data;
        LOGGER.info("存在排票重新排程且拥有相同批次号的ID：{}", entryIds);
        dataEntities = BusinessDataServiceHelper.load(entryIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        if (dataEntities.length == 0) return data;
        for (DynamicObject dataEntity : dataEntities) {
            data.add(dataEntity);
        }
        return data;
    }

    /**
     * Turns the clone into a fresh bill: new id, code-rule bill number, current user as creator
     * and modifier, cleared amounts and payment fields, and sourcescheduleid pointing to the
     * original. It also clears the source's draftno, which process then saves.
     */
    private void assignmentNewValue(DynamicObject clonePaySche, DynamicObject sourcePaySche, Map<Long, String> billIdsBatch) {
        // A new primary key is needed because the clone starts with the source bill's id.
        Long pkId = DB.genLongId(EntityMetadataCache.getDataEntityType("psd_schedulebill").getAlias());
        clonePaySche.set("id", pkId);
        clonePaySche.set("schedulstatus", ScheStatusEnum.SCHEDULING.getValue());
        clonePaySche.set("schedealid", null);
        clonePaySche.set("prescheduleid", sourcePaySche.getLong("prescheduleid"));
        clonePaySche.set("sourcescheduleid", sourcePaySche.getPkValue());
        clonePaySche.set("modifytime", DateUtils.getCurrentDate());
        clonePaySche.set("auditdate", sourcePaySche.getDate("auditdate"));
        // The bill number comes from the psd_schedulebill code rule, scoped by the clone's
        // company, so the clone must keep its company.
        clonePaySche.set("billno", CodeRuleHelper.generateNumber("psd_schedulebill", clonePaySche, String.valueOf(clonePaySche.getDynamicObject("company").getPkValue()), ""));
        clonePaySche.set("creator", RequestContext.get().getUserId());
        clonePaySche.set("modifier", RequestContext.get().getUserId());
        clonePaySche.set("draftno", null);
        clonePaySche.set("amount", BigDecimal.ZERO);
        clonePaySche.set("paymentchannel", null);
        clonePaySche.set("draftamt", BigDecimal.ZERO);
        clonePaySche.set("limitbank", null);

        clonePaySche.set("iscasexitbill", "0");
        clonePaySche.set("backreason", null);
        clonePaySche.set("isbilldibs", false);
        clonePaySche.set("balance", BigDecimal.ZERO);
        clonePaySche.set("dibsbalance", null);
        clonePaySche.set("payerrmsg", null);
        // Reads the source's draftno before that field is cleared on the source at the end of this
        // method; reversing the order would always drop the batch.
        String batchNum = billIdsBatch.get(sourcePaySche.getLong("id"));
        BigDecimal draftAmount = sourcePaySche.getBigDecimal("draftamt");
        DynamicObjectCollection draftNoList = sourcePaySche.getDynamicObjectCollection("draftno");
        // The new batch number is kept only if the source has draft numbers, a batch and a
        // non-zero draft amount; otherwise the clone is unbatched and its master flag cleared.
        if (CollectionUtils.isNotEmpty(draftNoList) && StringUtils.isNotEmpty(batchNum)
                && draftAmount != null && BigDecimal.ZERO.compareTo(draftAmount) != 0) {
            clonePaySche.set("batchnum", batchNum);
        } else {
            clonePaySche.set("batchnum", null);
            clonePaySche.set("ismasterdata", null);
        }
        // Charge-back mode runs after the batch rule, so it always wins: no batch, no receiving
        // bill and the injected status.
        if (isChargeBack) {
            clonePaySche.set("ismasterdata", null);
            clonePaySche.set("isbilldibs", false);
            clonePaySche.set("dibsbalance", null);
            clonePaySche.set("batchnum", null);
            clonePaySche.set("draftpayacct", null);
            clonePaySche.set("schedulstatus", this.status);
        }
        // The applied settlement type decides the clone's type: codes 2, 5, 6 and 7 go to
        // draftsettletype and clear settletype; any other code does the reverse.
        DynamicObject applysettletype = sourcePaySche.getDynamicObject("applysettletype");
        if (EmptyUtil.isNoEmpty(applysettletype)) {
            String settlementtype = applysettletype.getString("settlementtype");
            List<String> draftTypeList = Arrays.asList(SettleMentTypeEnum.CHECK.getValue(), SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue(), SettleMentTypeEnum.CREDIT.getValue());
            if (draftTypeList.contains(settlementtype)) {
                clonePaySche.set("draftsettletype", applysettletype);
                clonePaySche.set("settletype", null);
            } else {
                clonePaySche.set("settletype", applysettletype);
                clonePaySche.set("draftsettletype", null);
            }
            // Settlement code 0 uses cash accounts; every other code uses bank accounts and copies
            // the applied bank account.
            if ("0".equals(applysettletype.getString("settlementtype"))) {
                clonePaySche.set("acctbanktype", "cas_accountcash");
            } else {
                clonePaySche.set("acctbanktype", "bd_accountbanks");
                clonePaySche.set("acctbank", sourcePaySche.getDynamicObject("applyacctbank"));
            }
        }
        // Both payment channels are taken from the applied channel, replacing the null set on
        // paymentchannel above.
        clonePaySche.set("draftpaymethod", DraftPayTypeEnum.DRAFTPAY.getValue());
        clonePaySche.set("paymentchannel", sourcePaySche.get("applypaychannel"));
        clonePaySche.set("draftpaychannel", sourcePaySche.get("applypaychannel"));
        sourcePaySche.set("draftno", null);
        // The clone starts with no draft entries; only the source keeps them for the release in
        // afterProcess.
        clonePaySche.getDynamicObjectCollection("draftinfoentry").clear();
        LOGGER.info("进行重新排程的单为：{}，\n重新排程产生的新单为：{}",
                sourcePaySche.getPkValue(), clonePaySche.getPkValue());
    }

    /**
     * Builds the release request for one bill: one sub-info per draft entry row, each made by
     * PayScheHelper.getReleaseLockInfo, with draftbook as payment method marking a draft-book
     * bill.
     */
    public DraftLockInfo buildDraftAmountLockInfo(DynamicObject payScheBill) {
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        draftLockInfo.setSourceBillId(payScheBill.getLong("id"));
        draftLockInfo.setSourceBillType(payScheBill.getDataEntityType().getName());
        draftLockInfo.setBizBillNo(payScheBill.getString("billno"));
        List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<DraftAmountLockSubInfo>(3);

        String draftPayMethod = payScheBill.getString("draftpaymethod");
        boolean isDraftBook = DraftPayTypeEnum.DRAFTBOOK.getValue().equals(draftPayMethod);
        List<DynamicObject> draftCol = payScheBill.getDynamicObjectCollection("draftinfoentry");
        boolean isOld = false;
        // 兼容老数据：老数据没有分录数据
        if (EmptyUtil.isEmpty(draftCol)) {
            // Falls back to the draft numbers' cdm_draftbillf7 records with id and amount, and
            // flags them as old so getReleaseLockInfo reads them in that shape.
            DynamicObjectCollection draftnos = payScheBill.getDynamicObjectCollection("draftno");

            List<Long> draftnoIds = draftnos.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7", "id,amount",
                    new QFilter[]{new QFilter("id", "in", draftnoIds)});
            draftCol = new ArrayList<>(draftArr);
            isOld = true;
        }
        for (DynamicObject draftInfo : draftCol) {
            DraftAmountLockSubInfo releaseLockInfo = PayScheHelper.getReleaseLockInfo(payScheBill, isDraftBook, false, draftInfo, isOld);
            draftAmountLockSubInfoList.add(releaseLockInfo);
        }
        draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
        return draftLockInfo;
    }

    /**
     * Adds every collected message, Info-level rollback notes and Error-level failures, to the
     * result returned to the caller.
     */
    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        if (failureMsgs == null || failureMsgs.isEmpty())
            return;
        for (OperateErrorInfo failureMsg : failureMsgs) {
            e.addErrorInfo(failureMsg);
        }
    }

    /**
     * Must be set before process to take effect, and only matters when charge-back mode is on.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Must be set before process, because assignmentNewValue reads the flag while building each
     * clone.
     */
    public void setChargeBack(Boolean chargeBack) {
        isChargeBack = chargeBack;
    }
}
