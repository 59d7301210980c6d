/*
 * Saves payment schedule bills and keeps their locked drafts in step with the draft lists on each
 * bill: drafts removed from a bill are released, and the drafts still on it are locked again, with
 * merged bills handled through their batch master. process loads the stored copy of every bill and
 * its schedule routes into instance fields, and beforeCommit then compares the submitted bills
 * against those stored copies. beforeCommit builds one DraftLockInfo per lock source and sends
 * them all in a single releaseOrLockDraft call. It writes the returned draft log ids back onto the
 * draft rows and keeps any failures for onReturnOperation to report. When a bill's drafts, amounts
 * and merge state are all unchanged, it reuses the log ids from the stored routes instead of
 * locking again, and handlerException rolls back through the same lock helper.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;
import kd.tmc.psd.business.service.paysche.data.PayScheDataTransfer;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 排程单--保存锁票
 **/
public class PayScheSaveDraftService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(PayScheSaveDraftService.class);
    /**
     * One helper per operation instance, so the lock call made in beforeCommit and the rollback in
     * handlerException act on the same object.
     */
    private DraftLockServiceHelper draftLockServiceHelper;
    /**
     * Stays null until a release/lock call returns failures; onReturnOperation copies its entries
     * into the operation result.
     */
    private List<OperateErrorInfo> failureMsgs = null;
    /**
     * Stored copies of the bills being saved, loaded in process; beforeCommit reads them to learn
     * which drafts, amounts and batches the bills had before this save.
     */
    private DynamicObject[] payScheBillFromDB;
    // 从DB里查出来的排程单也要加排程路线信息
    List<PayScheCalcModel> scheDatasFromDB = new ArrayList<>(10);
    /**
     * Only bills whose stored copy has at least one schedule route get a key here, so a missing
     * key means there are no routes to release or reuse.
     */
    Map<Long/*排程单id*/, PayScheCalcModel/*排程单信息*/>  payScheDraftInfoMap = new HashMap<>(16);

    public PayScheSaveDraftService() {
        draftLockServiceHelper = new DraftLockServiceHelper();
    }

    @Override
    public List<String> getSelector() {
        // Adds the batch number and the draft rows' transfer amount and draft reference to the
        // loaded fields, since beforeCommit groups by batch and compares per-draft amounts.
        List<String> selectors = super.getSelector();
        selectors.add("batchnum");
        selectors.add("draftinfoentry.de_transferamt");
        selectors.add("draftinfoentry.de_draftinfo");
        return selectors;
    }
    
    /**
     * Fills payScheBillFromDB, scheDatasFromDB and payScheDraftInfoMap, which beforeCommit and the
     * later steps read without loading again.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Object> payScheBillIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Loads the stored bills by primary key, so a submitted bill without a stored copy later
        // gives null when looked up by its id.
        payScheBillFromDB = TmcDataServiceHelper.load(payScheBillIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));

        // 获得排程单上的排程路线信息
        scheDatasFromDB.addAll(new PayScheDataTransfer().transScheDataToCalcModelList(Arrays.asList(payScheBillFromDB)));
        for (PayScheCalcModel payScheCalcModel : scheDatasFromDB) {
            List<PayScheDraftInfo> payScheDraftInfoList = payScheCalcModel.getPayScheDraftInfos();
            // 判断是否有排程路线，如果有就存入到map中
            if (payScheDraftInfoList == null || payScheDraftInfoList.size() == 0) {
                continue;
            }
            payScheDraftInfoMap.put(payScheCalcModel.getScheId(), payScheCalcModel);
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        logger.info("beforeCommit is start");
        // The proc_del mode skips all lock handling: no drafts are released or locked and no log
        // ids are written for that call.
        String mode = (String) getOperationVariable().get("mode");
        if ("proc_del".equals(mode)) {
            logger.info("is from proc_del");
            return;
        }

        // Stored bills keyed by primary key; if a key repeats, the first bill is kept.
        HashMap<Object, DynamicObject> payScheBillFromDBMap = Arrays.stream(payScheBillFromDB).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (o1, o2) -> o1, HashMap::new));
        // 批量释放/锁票入参
        List<DraftLockInfo> lockInfoList = new ArrayList<>();
        // 排程单id与合单主单id的对应关系：当前单据 / DB中的单据
        Map<Long, Long> viewMap = getMasterIdMap(dataEntities);
        Map<Long, Long> dbMap = getMasterIdMap(payScheBillFromDB);
        // 票据及金额都未变更的排程单，记录其原锁票日志id
        Map<Long/*排程单id*/, Map<String/*排程单id_票据id*/, Long/*logid*/>> noChangeDraft = new HashMap<>(16);
        // 批次号与排程单id对应
        Map<String/*批次号*/, List<Long>/*单据id*/> batchScheIds = new HashMap<>(16);
        List<Long> scheIds;
        // Groups every submitted bill id by batch number, including bills whose batch is empty, so
        // the merged branch below can release the routes of every bill in the master's batch.
        for (DynamicObject dataEntity : dataEntities) {
            String batch = dataEntity.getString("batchnum");
            scheIds = batchScheIds.get(batch);
            if (scheIds == null) {
                scheIds = new ArrayList<>(16);
                batchScheIds.put(batch, scheIds);
            }
            scheIds.add(dataEntity.getLong("id"));
        }
        // 临时产生的主单id存储
        Long tmpMasterId = 0L;
        for (DynamicObject scheBill : dataEntities) {
            // Null when the bill has no stored copy; getDraftIds turns that into an empty set.
            DynamicObject scheBillFromDB = payScheBillFromDBMap.get(scheBill.getPkValue());
            // 原单据上的票据id
            Set<Object> lockedDraftnoFromDB = getDraftIds(scheBillFromDB);
            // 当前单据需要锁定的票据id
            Set<Object> currNeedLockDraftno = getDraftIds(scheBill);
            Long billId = scheBill.getLong("id");
            // 如果不是主单的就直接不用处理(有批号直接跳过)
            if (!scheBill.getBoolean("ismasterdata") && EmptyUtil.isNoEmpty(scheBill.getString("batchnum"))) {
                logger.info("billId is not ismasterdata:{}", billId);
                continue;
            }
            // 单据的批号
            String batchNum = scheBill.getString("batchnum");
            // 判断票据是否未变更
            if (lockedDraftnoFromDB.equals(currNeedLockDraftno)) {
                // 判断是否是新增
                if (scheBillFromDB == null) {
                    continue;
                }
                //先获取排程主从表的入参金额是否变化如果变化则释放草稿再锁定，如果不变则进行下一次操作
                DynamicObjectCollection draftInfos = scheBill.getDynamicObjectCollection("draftinfoentry");
                DynamicObjectCollection draftInfosFromDB = scheBillFromDB.getDynamicObjectCollection("draftinfoentry");
                // If either side has no draft rows, the amount check is skipped and the bill falls
                // through to building a release/lock request.
                if(EmptyUtil.isNoEmpty(draftInfos)&&EmptyUtil.isNoEmpty(draftInfosFromDB)){
                    Map<Long, BigDecimal> viewEntryMap = new HashMap<>(8);
                    // Maps each draft id to its current transfer amount; if a draft appears twice,
                    // its last amount is kept.
                    for (DynamicObject draftInfo : draftInfos) {
                        long draftId = PayScheHelper.getDraftId(draftInfo);
                        BigDecimal tranAmount = draftInfo.getBigDecimal("de_transferamt");
                        viewEntryMap.put(draftId, tranAmount);
                    }
                    //判断是要重锁票还是需要保持原票据
                    // true需要解锁重锁
                    // false不用解锁重锁
                    boolean isNeedCall = false;
                    // Any stored row whose amount differs, e.g. 100.00 stored against 80.00 now,
                    // forces a release and relock; compareTo ignores scale, so 100 and 100.00
                    // count as equal.
                    for (DynamicObject draftInfoDb : draftInfosFromDB) {
                        long draftId = PayScheHelper.getDraftId(draftInfoDb);
                        BigDecimal tranAmountDb = draftInfoDb.getBigDecimal("de_transferamt");
                        BigDecimal viewAmount = viewEntryMap.get(draftId);
                        if(viewAmount.compareTo(tranAmountDb)!=0){
                            // 有金额变更就需要重新释放锁定票据
                            isNeedCall=true;
                            break;
                        }
                    }
                    if(!isNeedCall){
                        logger.info("billId is not isNeedCall :{}", billId);
                        // 判断是否和db中的合单状态一致
                        Long curMasterId = viewMap.get(billId);
                        Long dbMasterId = dbMap.get(billId);
                        boolean masterDataChange=false;
                        // Merge state changed if both master ids exist and differ, or if only one
                        // side has one; e.g. a bill stored under master 5 and now split has db 5
                        // and current null.
                        if(EmptyUtil.isNoEmpty(dbMasterId)&&EmptyUtil.isNoEmpty(curMasterId)){
                            masterDataChange=!dbMasterId.equals(curMasterId);
                        }else if(EmptyUtil.isNoEmpty(dbMasterId)&&EmptyUtil.isEmpty(curMasterId)||
                                EmptyUtil.isEmpty(dbMasterId)&&EmptyUtil.isNoEmpty(curMasterId)){
                            masterDataChange=true;
                        }
                        // With drafts, amounts and merge state all unchanged, no lock request is
                        // built; the stored route log ids are collected instead and written back
                        // after the lock call.
                        if(!masterDataChange){
                            // 获取排程路线, key为单据id
                            PayScheCalcModel payScheCalcModel = payScheDraftInfoMap.get(billId);
                            List<PayScheDraftInfo> routeDraftInfos = payScheCalcModel == null ? null : payScheCalcModel.getPayScheDraftInfos();
                            List<PayScheDraftInfo>  payScheDraftInfoList = new ArrayList<>(16);
                            if (payScheCalcModel != null && routeDraftInfos != null && routeDraftInfos.size() > 0) {
                                payScheDraftInfoList.addAll(routeDraftInfos);
                            }
                            if(payScheDraftInfoList.size()>0){
                                for (DynamicObject draftInfo : draftInfos) {
                                    Long deDraftId = PayScheHelper.getDraftId(draftInfo);
                                    // Matches routes by draft id and keys them by the route's own
                                    // schedule bill id plus schId_draftId, e.g. 300_11, the same
                                    // key rebuilt when the log ids are written back.
                                    for (PayScheDraftInfo payScheDraftInfo: payScheDraftInfoList){
                                        Long schId = payScheDraftInfo.getPayScheId();
                                        Long routeDraftId = payScheDraftInfo.getDraftId();
                                        if(routeDraftId.equals(deDraftId)){
                                            Map<String, Long> draftLongMap = noChangeDraft.get(schId);
                                            if (draftLongMap == null) {
                                                draftLongMap = new HashMap<>(16);
                                                noChangeDraft.put(schId, draftLongMap);
                                            }
                                            Long draftLogId = payScheDraftInfo.getDraftLogId();
                                            String draftKey = schId + "_" + deDraftId;
                                            draftLongMap.put(draftKey, draftLogId);
                                        }
                                    }
                                }
                            }
                            // Skips building a release/lock request for this bill.
                            continue;
                        }
                    }
                }
            }
            // Used first for the drafts to release; it is cleared and then reused for the drafts
            // to lock.
            Set<Object> tempDraftIds = new HashSet<>();
            // 锁票的请求参数
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            Long viewMasterId = viewMap.get(billId);
            Long dbMasterId = dbMap.get(billId);
            Long sourceBillId;
            // 是否是合单数据的标识
            boolean isMerged = false;
            // A bill counts as merged if it has a non-zero master id now or in its stored copy;
            // getMasterIdMap gives 0 for a bill without a batch.
            if((!EmptyUtil.isEmpty(viewMasterId)&&0!=viewMasterId)||(!EmptyUtil.isEmpty(dbMasterId)&&0!=dbMasterId)){
                // 原数据或本次提交后的数据属于合单
                if(EmptyUtil.isEmpty(viewMasterId)&&EmptyUtil.isNoEmpty(dbMasterId)){
                    // 这个时候就是重新拆分的数据
                    isMerged=true;
                    // The split bill becomes its own lock source.
                    sourceBillId=billId;
                }else {
                    isMerged=true;
                    // Uses the current master id and falls back to the stored one.
                    Long curMasterId=EmptyUtil.isEmpty(viewMasterId)?dbMasterId:viewMasterId;
                    // A bill whose master matches the one just handled is skipped, so the whole
                    // merge sends a single request under the master id.
                    if(tmpMasterId.equals(curMasterId)){
                        continue;
                    }
                    tmpMasterId=curMasterId;
                    sourceBillId=curMasterId;
                }
            }else {
                // 未合单，以本单作为锁票来源单据
                sourceBillId = billId;
            }
            // The lock service returns this source id in each LockResult, and the result handling
            // below uses it to find the bill for log ids and error messages.
            draftLockInfo.setSourceBillId(sourceBillId);
            draftLockInfo.setSourceBillType(scheBill.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(scheBill.getString("billno"));
            String draftPayMethod = scheBill.getString("draftpaymethod");
            // The draftbook flag is passed to getReleaseLockInfo for both release rows and lock
            // rows.
            boolean isDraftBook = "draftbook".equals(draftPayMethod);
            // Release set = stored drafts minus current drafts; e.g. stored {11, 12, 13} and
            // current {12} gives {11, 13}.
            tempDraftIds.addAll(lockedDraftnoFromDB);
            tempDraftIds.removeAll(currNeedLockDraftno);
            //组装需要释放的 子单据信息
            if (!isMerged&&scheBillFromDB !=null&&!CollectionUtils.isEmpty(tempDraftIds)) {
                boolean isOld=false;
                List<DynamicObject> needReleaseDraftInfos=new ArrayList<>(8);
                DynamicObjectCollection draftinfoentryColl = scheBillFromDB.getDynamicObjectCollection("draftinfoentry");
                // A stored bill without draft rows only has the draftno list, so the released
                // drafts' ids and amounts are read from cdm_draftbillf7 and passed on with isOld
                // set.
                if(EmptyUtil.isEmpty(draftinfoentryColl)){
                    DynamicObjectCollection draftnos = scheBillFromDB.getDynamicObjectCollection("draftno");
                    List<Long> draftIDList = new ArrayList<>(8);
                    for (DynamicObject draftno : draftnos) {
                        long draftId = draftno.getDynamicObject("fbasedataid").getLong("id");
                        if (!tempDraftIds.contains(draftId)) {
                            continue;
                        }
                        draftIDList.add(draftId);
                    }
                    DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", draftIDList)});
                    needReleaseDraftInfos =new ArrayList<>(draftArr);
                    isOld=true;
                }else{
                    // Otherwise, the stored draft rows whose draft is in the release set are used
                    // as they are.
                    List<DynamicObject> filterList=new ArrayList<>(8);
                    for (DynamicObject draftinfoentry : draftinfoentryColl) {
                        long draftId = PayScheHelper.getDraftId(draftinfoentry);
                        if (tempDraftIds.contains(draftId)) {
                            filterList.add(draftinfoentry);
                        }
                    }
                    needReleaseDraftInfos=filterList;
                }
                List<DraftAmountLockSubInfo> draftAmountLockSubInfoList=new ArrayList<>(8);
                for (DynamicObject needReleaseDraftInfo : needReleaseDraftInfos) {
                    // false asks getReleaseLockInfo for a release row; the lock loop below passes
                    // true.
                    DraftAmountLockSubInfo draftAmountLockSubInfo = PayScheHelper.getReleaseLockInfo(scheBill, isDraftBook, false, needReleaseDraftInfo,isOld);
                    draftAmountLockSubInfoList.add(draftAmountLockSubInfo);

                }
                if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList)) {
                    draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                }
            } else if (isMerged&&scheDatasFromDB.size()>0) {
                // 合单情况,直接调出原来的排程单的批号的全部排程单id,解锁所有的排程单的票据
                if(EmptyUtil.isEmpty(viewMasterId)&&EmptyUtil.isNoEmpty(dbMasterId)){
                    if(dbMasterId.equals(billId)){
                        PayScheCalcModel payScheCalcModel = payScheDraftInfoMap.get(dbMasterId);
                        if(EmptyUtil.isNoEmpty(payScheCalcModel)&&EmptyUtil.isNoEmpty(payScheCalcModel.getPayScheDraftInfos())){
                            PayScheHelper.releaseDraft(payScheCalcModel);
                        }
                    }
                }else {
                    // Releases the stored routes of every submitted bill in this bill's batch,
                    // skipping bills with no routes; bills of the same batch that were not
                    // submitted do not appear in batchScheIds.
                    List<Long> schIds = batchScheIds.get(batchNum);
                    for (Long schId : schIds) {
                        // 获取排程路线, key为单据id
                        PayScheCalcModel payScheCalcModel = payScheDraftInfoMap.get(schId);
                        if (payScheCalcModel == null || EmptyUtil.isEmpty(payScheCalcModel) ||
                                payScheCalcModel.getPayScheDraftInfos() == null || payScheCalcModel.getPayScheDraftInfos().size() == 0) {
                            continue;
                        }
                        PayScheHelper.releaseDraft(payScheCalcModel);
                    }
                }
            }
            // Lock set = all current drafts, including unchanged ones, so a bill that is relocked
            // locks its whole draft list again.
            tempDraftIds.clear();
            tempDraftIds.addAll(currNeedLockDraftno);
            //新增或者修改的草稿需要进行锁定，组装需要锁定的 子单据信息
            if (!CollectionUtils.isEmpty(tempDraftIds)) {
                List<DynamicObject> needLockDraftInfos=new ArrayList<>(8);
                boolean isOld=false;
                List<DynamicObject> draftinfoentryColl = scheBill.getDynamicObjectCollection("draftinfoentry");
                // With no current draft rows, the draftno ids are read from the submitted bill, and
                // the amounts come from cdm_draftbillf7.
                if(EmptyUtil.isEmpty(draftinfoentryColl)){
                    DynamicObjectCollection draftnos = scheBill.getDynamicObjectCollection("draftno");
                    List<Long> draftIDList = new ArrayList<>(8);
                    for (DynamicObject draftno : draftnos) {
                        long draftId = draftno.getDynamicObject("fbasedataid").getLong("id");
                        if (!tempDraftIds.contains(draftId)) {
                            continue;
                        }
                        draftIDList.add(draftId);
                    }
                    DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", draftIDList)});
                    needLockDraftInfos =new ArrayList<>(draftArr);
                    isOld=true;
                }else{
                    List<DynamicObject> filterList=new ArrayList<>(8);
                    for (DynamicObject draftinfoentry : draftinfoentryColl) {
                        long draftId = PayScheHelper.getDraftId(draftinfoentry);
                        if (tempDraftIds.contains(draftId)) {
                            filterList.add(draftinfoentry);
                        }
                    }
                    needLockDraftInfos=filterList;
                }
                List<DraftAmountLockSubInfo> lockSubInfoList=new ArrayList<>(8);
                for (DynamicObject needLockDraftInfo : needLockDraftInfos) {
                    DraftAmountLockSubInfo draftAmountLockSubInfo = PayScheHelper.getReleaseLockInfo(scheBill, isDraftBook, true, needLockDraftInfo,isOld);
                    lockSubInfoList.add(draftAmountLockSubInfo);
                }
                if (EmptyUtil.isNoEmpty(lockSubInfoList)) {
                    draftLockInfo.getLockSubInfoList().addAll(lockSubInfoList);
                }

            }
            // A request is added only if it carries at least one release row or lock row.
            if (EmptyUtil.isNoEmpty(draftLockInfo.getLockSubInfoList())) {
                lockInfoList.add(draftLockInfo);
            }
        }

        // 本次保存传入的所有的排程单
        Map<Object, List<DynamicObject>> waitDealScheMap = Arrays.stream(dataEntities).filter(Objects::nonNull).collect(Collectors.groupingBy(bill -> bill.getPkValue()));
        if (EmptyUtil.isNoEmpty(lockInfoList)) {
            // Every request goes in one call; each result carries its source bill id and a success
            // flag.
            List<LockResult> lockResults = draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
            List<LockResult> failureResults = lockResults.stream().filter(lockResult -> !lockResult.isSuccess()).collect(Collectors.toList());
            if (failureResults != null && !failureResults.isEmpty()) {
                failureMsgs = new ArrayList<>(failureResults.size());
                for (LockResult failureResult : failureResults) {
                    Long sourceBillId = failureResult.getSourceBillId();
                    // The error is tied to the stored copy found by the result's source bill id
                    // (the submitted bill when it has none), and its billno is used in the message.
                    DynamicObject payscheDy = payScheBillFromDBMap.getOrDefault(sourceBillId, waitDealScheMap.get(sourceBillId).get(0));
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, payscheDy.getPkValue(), payscheDy.getDynamicObjectType().getName());
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("排程单（%1$s）锁票失败，详情请检查票据管理锁票日志信息。", "PayScheBillPayService_5", "tmc-psd-business", new Object[0]), payscheDy.getString("billno")));
                    failureMsgs.add(operateErrorInfo);
                }
            }
            List<LockResult> successResults = lockResults.stream().filter(LockResult::isSuccess).collect(Collectors.toList());
            if (successResults != null && !successResults.isEmpty()) {
                // 更新草稿日志id 和排程路线表的logid,合单时，合单生成的草稿日志id需要同步给同批号合单数据
                dealWithMergeDraftLogId(successResults, dataEntities);
            }
        }

        // 票据未变更的排程单，将原锁票日志id回写到草稿行
        if (noChangeDraft.size() > 0) {
            Set<DynamicObject> willUpdatePsdBill = new HashSet<>(8);
            for (Map.Entry<Long, Map<String/*排程单id_票据id*/, Long/*logid*/>> draft : noChangeDraft.entrySet()) {
                Long sourceBillId = draft.getKey();
                Map<String/*排程单id_票据id*/, Long/*logid*/> values = draft.getValue();
                if (values.size() == 0) {
                    continue;
                }
                // Looks up the submitted bill by the route's schedule bill id; only rows whose
                // schId_draftId key has a log id are changed.
                DynamicObject waitDealSche = waitDealScheMap.get(sourceBillId).get(0);
                DynamicObjectCollection draftInfoEntry = waitDealSche.getDynamicObjectCollection("draftinfoentry");
                for (DynamicObject draftInfo : draftInfoEntry) {
                    Long draftId = PayScheHelper.getDraftId(draftInfo);
                    String draftKey = sourceBillId + "_" + draftId;
                    Long draftLogId = values.get(draftKey);
                    if (EmptyUtil.isNoEmpty(draftLogId)) {
                        draftInfo.set("de_draftlogid", draftLogId);
                    }
                }
                willUpdatePsdBill.add(waitDealSche);
            }
            if (EmptyUtil.isNoEmpty(willUpdatePsdBill)) {
                // Writes the reused log ids to the database; this runs after any lock results have
                // already been saved.
                SaveServiceHelper.update(willUpdatePsdBill.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 更新草稿日志id 和排程路线表的logid,合单时，合单生成的草稿日志id需要同步给同批号合单数据
     * @param successResults 回调结果
     * @param dynamicObjects 本次保存排程单的数据
     */
    public void dealWithMergeDraftLogId(List<LockResult> successResults, DynamicObject[] dynamicObjects) {
        //本次保存传入的所有的排程单
        Map<Object, List<DynamicObject>> waitDealScheMap = Arrays.stream(dynamicObjects).filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getPkValue()));
        Set<DynamicObject> willUpdatePsdBill = new HashSet<>(8);
        // On each successful result's source bill, every draft row gets the log id returned for
        // its draft, looked up by draft id.
        for (LockResult successResult : successResults) {
            Long sourceBillId = successResult.getSourceBillId();
            // The source id must belong to a submitted bill; for a merge it is the master id
            // chosen in beforeCommit.
            DynamicObject waitDealSche = waitDealScheMap.get(sourceBillId).get(0);
            Map<Long, Long> billIdLogIdMap = successResult.getBillIdLogIdMap();
            DynamicObjectCollection draftInfoEntry = waitDealSche.getDynamicObjectCollection("draftinfoentry");
            for (DynamicObject draftInfo : draftInfoEntry) {
                long draftId = PayScheHelper.getDraftId(draftInfo);
                Long draftLogId = billIdLogIdMap.get(draftId);
                if(EmptyUtil.isNoEmpty(draftLogId)) {
                    // 此次锁票返回的草稿日志id
                    draftInfo.set("de_draftlogid", draftLogId);
                }
            }
            willUpdatePsdBill.add(waitDealSche);
        }
        // 处理其它批号相同的排程单的草稿日志
        Map<String, Map<Long, Long>> batchNumMapDraft = new HashMap<>(dynamicObjects.length);
        // Collects draft id to log id from each batch master's rows, including ids written just
        // above; e.g. the master of batch B1 with a draft 11 row logged as 900 gives B1 -> {11:
        // 900}.
        Arrays.stream(dynamicObjects).filter(d -> StringUtils.isNoneBlank(d.getString("batchnum")) && d.getBoolean("ismasterdata")).forEach(d -> {
            String thisBatchNum = d.getString("batchnum");
            DynamicObjectCollection draftInfoEntry = d.getDynamicObjectCollection("draftinfoentry");
            if (EmptyUtil.isNoEmpty(draftInfoEntry)) {
                draftInfoEntry.forEach(r -> {
                    Long draftId = PayScheHelper.getDraftId(r);
                    Long draftLogId = r.getLong("de_draftlogid");
                    if (EmptyUtil.isNoEmpty(draftLogId) && EmptyUtil.isNoEmpty(draftId)) {
                        batchNumMapDraft.computeIfAbsent(thisBatchNum, k -> new HashMap<>(8)).put(draftId, draftLogId);
                    }
                });
            }

        });
        if (EmptyUtil.isNoEmpty(batchNumMapDraft)) {
            for (DynamicObject mergeDataEntity : dynamicObjects) {
                boolean isMasterData = mergeDataEntity.getBoolean("ismasterdata");
                String batchnum = mergeDataEntity.getString("batchnum");
                // Masters, bills without a batch, and bills whose batch has no logged drafts are
                // left unchanged.
                if (isMasterData || StringUtils.isBlank(batchnum) || !batchNumMapDraft.containsKey(batchnum)) {
                    continue;
                }
                DynamicObjectCollection draftInfoEntry = mergeDataEntity.getDynamicObjectCollection("draftinfoentry");
                if (EmptyUtil.isEmpty(draftInfoEntry)) {
                    continue;
                }
                Map<Long, Long> billIdLogIdMap = batchNumMapDraft.get(batchnum);
                draftInfoEntry.forEach(r -> {
                    Long draftId = PayScheHelper.getDraftId(r);
                    // Only drafts that the master also carries receive the master's log id.
                    if (EmptyUtil.isNoEmpty(draftId) && billIdLogIdMap.containsKey(draftId)) {
                        r.set("de_draftlogid", billIdLogIdMap.get(draftId));
                    }
                });
                willUpdatePsdBill.add(mergeDataEntity);
            }
        }
        // Every touched bill is saved once here, after both passes.
        if (EmptyUtil.isNoEmpty(willUpdatePsdBill)) {
            // 保存草稿行上的草稿日志id
            SaveServiceHelper.update(willUpdatePsdBill.toArray(new DynamicObject[0]));
        }
    }
    

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        // Adds the collected lock failures to the operation result; failureMsgs stays null when
        // every request succeeded or none was sent.
        if (failureMsgs != null && !failureMsgs.isEmpty()) {
            for (OperateErrorInfo failureMsg : failureMsgs) {
                e.addErrorInfo(failureMsg);
            }
        }
    }
    
    /**
     * 获取排程单上的票据id
     */
    private Set<Object> getDraftIds(DynamicObject scheBill) {
        // A bill with no stored copy yields an empty set, so every current draft counts as added.
        if(null==scheBill){
            return new HashSet<>();
        }
        DynamicObjectCollection draftnoList = scheBill.getDynamicObjectCollection("draftno");

        // Rows without a base data object are dropped; the set holds the referenced drafts'
        // primary keys.
        return draftnoList.stream().filter(v -> v.getDynamicObject("fbasedataid") != null)
                .map(v -> v.getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toSet());
    }

    /**
     * 获得合单情况
     * @param payScheBills 排程单
     * @return 排程单id与合单主单id的对应关系，无批号的为0
     */
    private static Map<Long, Long>  getMasterIdMap(DynamicObject[] payScheBills){
        // Maps each batch to its master bill id, taking only masters whose batch is not blank.
        Map<String, Long>  batchnumMap = Arrays.stream(payScheBills).filter(d -> StringUtils.isNoneBlank(d.getString("batchnum")) && d
                .getBoolean("ismasterdata")).collect(Collectors.toMap(d -> d.getString("batchnum"), d -> d.getLong("id")));
        // With no master in the array, the map is empty, so every lookup returns null.
        if (EmptyUtil.isEmpty(batchnumMap)) {
            return new HashMap<>(16);
        }
        Map<Long, Long> result=new HashMap<>();
        for (DynamicObject data : payScheBills) {
            String batchnum = data.getString("batchnum");
            if(EmptyUtil.isEmpty(batchnum)){
                // Bills without a batch map to 0; bills whose batch has no master in the array map
                // to null.
                result.put(data.getLong("id"),0L);
            }else {
                Long masterId = batchnumMap.get(batchnum);
                result.put(data.getLong("id"),masterId);
            }
        }
        return result;
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        // Calls rollback on the same helper that beforeCommit used for releaseOrLockDraft.
        draftLockServiceHelper.rollback();
    }
}
