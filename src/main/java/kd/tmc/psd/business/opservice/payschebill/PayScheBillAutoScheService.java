/*
 * Runs one-key automatic scheduling over payment schedule bills (psd_schedulebill). It reloads the
 * selected bills, adds unscheduled bills that share a payment bill when the organization's rule
 * combines them, locks them, turns them into calc models grouped by organization and gives shared
 * batch numbers to bills split from one payment bill. For each organization, the pay-schedule
 * service splits the models against that organization's draft bills and default accounts. The
 * results are written back onto the bills and validated, and only bills without errors are saved
 * and then updated to audited. The fields errorInfoList, errIdSet and successLockIds are shared by
 * process, its helpers and the return and exception hooks, which report the collected errors and
 * release the locks.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.bean.PayScheParam;
import kd.tmc.psd.business.service.paysche.IDraftBillBatchProvider;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.autosche.AutoScheDataCreator;
import kd.tmc.psd.business.service.paysche.autosche.bill.DraftBillBatchProvider;
import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.business.service.paysche.data.PayScheDataTransfer;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.provider.PayScheBaseDataProvider;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.rpc.PayScheRpcApiImpl;
import kd.tmc.psd.business.service.paysche.service.PayScheServiceFactory;
import kd.tmc.psd.common.enums.DraftPayTypeEnum;
import kd.tmc.psd.common.enums.FreezeStatusEnum;
import kd.tmc.psd.common.enums.PayChannelEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.errorcode.PayScheBillErrorCode;

/**
 * 排程申请单-一键自动排程
 */
public class PayScheBillAutoScheService extends AbstractTmcBizOppService {

    /**
     * Adds every field key of the psd_schedulebill entity metadata to the inherited selector list,
     * so the bills handed to process carry all their properties and not only the base operation's
     * fields.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
        selector.addAll(entityType.getAllFields().keySet());
        return selector;
    }

    /**
     * 排程申请单一键自动排程服务逻辑：
     * 第一步：按照组织分组，获取组织下的票据、默认账户等数据，设置同一付款单拆分的排程单的批次号
     * 第二步：通过工厂方法获取到排程服务类，执行一键自动排程
     * 第三步：校验排程结果，保存通过校验的排程单并更新为已审核
     */
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // 已排程的排程单所关联的付款单ID
        Set<Long> scheduledPayBillIds = new HashSet<>(16);
        // Reloads the selected bills in full and may append further unscheduled bills that share
        // their payment bills. As a side effect it fills scheduledPayBillIds with the payment
        // bill ids that already have a scheduled bill; addBillBatchNum later uses this set to skip
        // those payment bills when it assigns batch numbers.
        DynamicObject[] newDynamicObjects = getDynamicObject(dynamicObjects, scheduledPayBillIds);
        // 前台用户选中的排程单ID
        Set<Long> userSelectedIds = Arrays.stream(dynamicObjects).map(d -> d.getLong("id")).collect(Collectors.toSet());
        // 获取排程单互斥锁，返回实际可以处理的排程单
        newDynamicObjects = acquireMutexLock(newDynamicObjects, userSelectedIds);
        // The array is empty when every bill failed locking or was excluded because of a failed
        // sibling. Errors already stored by addErrorMessage are still reported, because
        // onReturnOperation copies errorInfoList into the result.
        if (newDynamicObjects.length == 0) {
            return;
        }

        // 将数据转换为排程计算模型
        List<PayScheCalcModel> scheModels = new PayScheDataTransfer().transScheDataToCalcModelList(Arrays.asList(newDynamicObjects));
        // 按组织分组
        Map<Long, List<PayScheCalcModel>> orgIdGroupedMap = scheModels.stream().collect(
                Collectors.groupingBy(PayScheCalcModel::getOrgId));
        // 单据合并生成的排程申请单的默认拆分规则
        Map<Long, DynamicObject> defaultRules = new HashMap<>(16);
        // 同一付款单拆分的多张排程单设置相同批次号
        this.addBillBatchNum(scheModels, orgIdGroupedMap, scheduledPayBillIds, defaultRules);
        // One generated id is the page id for every organization group in this run.
        // addBillBatchNum generates its own separate id for batch numbering.
        String virtualPageId = String.valueOf(DB.genGlobalLongId());
        // 获取排程service，拿到默认的拆分规则
        IPayScheService payScheService = PayScheServiceFactory.getPayScheService(defaultRules);
        // 获取所有排程单map
        Map<Object, DynamicObject> scheBillMap = Stream.of(newDynamicObjects).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
        // 币种精度
        Map<Long, Integer> scaleMap = TmcAmountHelper.getScaleMap(
                scheModels.stream().map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet()));

        // The keys are copied into a separate HashSet so the providers and helpers below receive
        // their own set and not a live view of orgIdGroupedMap's key set.
        Set<Long> orgIds = orgIdGroupedMap.keySet();
        Set<Long> orgIdSet = new HashSet<>(orgIds.size());
        orgIdSet.addAll(orgIds);
        // Draft bills and default accounts are fetched once for all organizations before the loop.
        // Inside the loop they are looked up per organization, and an organization with no data
        // gets null from each get call.
        IDraftBillBatchProvider billProvider = DraftBillBatchProvider.getInstance();
        // 组织下的银行票据集合
        Map<Long, Set<DraftBillCoreData>> allBankBills = billProvider.getAllBankBills(orgIdSet);
        // 组织下的业务票据集合
        Map<Long, Set<DraftBillCoreData>> allBizBills = billProvider.getAllBizBills(orgIdSet);
        // 组织下的银行付款票据集合
        Map<Long, Set<DraftBillCoreData>> allBankPayBills = billProvider.getAllBankPayBills(orgIdSet);
        // 组织下的业务付款票据集合
        Map<Long, Set<DraftBillCoreData>> allBizPayBills = billProvider.getAllBizPayBills(orgIdSet);
        // 查询默认现金账户
        Map<Long, DynamicObject> defaultCashAccounts = PayScheHelper.getDefaultCashAccount(orgIdSet);
        // 查询默认银行账户
        Map<Long, DynamicObject> defaultBankAccounts = PayScheHelper.getDefaultBankAccount(orgIdSet);
        // 按照组织遍历一键自动排程数据
        for (Map.Entry<Long, List<PayScheCalcModel>> entry : orgIdGroupedMap.entrySet()) {
            // Each organization gets its own transfer instance, which is used only in that
            // organization's write-back loop below.
            PayScheDataTransfer dataTransfer = new PayScheDataTransfer();
            Long orgId = entry.getKey();
            // Everything from building the parameter to recording unmatched-rule errors is inside
            // the try, so a failure in one organization does not stop the other organizations from
            // being processed.
            try {
                // 银行票据
                Set<DraftBillCoreData> bankBills = allBankBills.get(orgId);
                // 银行付款票据
                Set<DraftBillCoreData> bankPayBills = allBankPayBills.get(orgId);
                // 业务票据
                Set<DraftBillCoreData> bizBills = allBizBills.get(orgId);
                // 业务付款票据
                Set<DraftBillCoreData> bizPayBills = allBizPayBills.get(orgId);
                // 执行排程服务-自动排程
                PayScheParam param = new PayScheParam();
                // The parameter carries this organization's model list by reference.
                // autoScheduleByOneKey returns nothing, and the code below reads its results, such
                // as isNotMatchAutoScheRule and the split amounts, back from these same model
                // objects.
                param.setOrgId(orgId);
                param.setScheDataList(entry.getValue());
                param.setPageId(virtualPageId);
                param.setBankBills(bankBills);
                param.setBankPayBills(bankPayBills);
                param.setBizBills(bizBills);
                param.setBizPayBills(bizPayBills);
                param.setDefaultCashAccounts(defaultCashAccounts.get(orgId));
                param.setDefaultBankAccounts(defaultBankAccounts.get(orgId));
                payScheService.autoScheduleByOneKey(param);
                // The localized message is loaded once per organization and shared by every
                // unmatched model in the loop below.
                String errMsg = ResManager.loadKDString("无符合条件的一键自动排程规则，请确认。", "PayScheBillAutoScheService_1",
                        "tmc-psd-business", new Object[0]);
                // 未匹配到自动排程规则的排程单记录错误
                for (PayScheCalcModel paySche : entry.getValue()) {
                    // A model flagged as matching no automatic rule marks its bill through
                    // addErrorMessage. This puts the bill's id in errIdSet, so check skips the
                    // bill later and it is left out of the save.
                    if (paySche.isNotMatchAutoScheRule()) {
                        // 待排程单
                        DynamicObject scheBill = scheBillMap.get(paySche.getScheId());
                        if (scheBill != null) {
                            this.addErrorMessage(scheBill, errMsg);
                        }
                    }
                }
            } catch (Exception e) {
                // 计算异常，需要重新计算
                for (PayScheCalcModel paySche : entry.getValue()) {
                    // 重新计算排程可用余额
                    paySche.reCalcBalance(scaleMap.get(paySche.getCurrencyId()));
                    // 待排程的排程单
                    DynamicObject scheBill = scheBillMap.get(paySche.getScheId());
                    // When any exception occurs for an organization, every bill of that
                    // organization gets the exception text as its error and enters errIdSet.
                    // Balances are recalculated with the currency scale, and the continue skips
                    // write-back, so none of these bills reaches save or audit.
                    if (scheBill != null) {
                        this.addErrorMessage(scheBill, e.getMessage());
                    }
                }
                // 跳过该组织维度的所有预处理,计算数据
                continue;
            }
            // 组织单据的基础资料相关的预处理
            PayScheBaseDataProvider dataProvider = new PayScheBaseDataProvider(entry.getValue());
            // 按一键自动排程拆分数据结果生成对应排程单数据
            for (PayScheCalcModel paySche : entry.getValue()) {
                // 重新计算排程可用余额
                paySche.reCalcBalance(scaleMap.get(paySche.getCurrencyId()));
                // 待排程的排程单
                DynamicObject scheBill = scheBillMap.get(paySche.getScheId());
                // Models whose schedule id has no loaded bill are skipped, because there is
                // nothing to write the result onto.
                if (scheBill == null) {
                    continue;
                }
                // 待付金额取申请金额
                scheBill.set("waitpayamt", scheBill.get("applyamt"));
                // 将计算模型属性回写排程
                dataTransfer.transCalcModelPropsToPayScheData(scheBill, paySche, dataProvider, new HashMap<>(2));
            }
        }
        // 保存前校验排程数据
        PayScheBaseDataProvider dataProvider = new PayScheBaseDataProvider(scheModels);
        // check walks every model but skips bills already in errIdSet. Each rule that fails adds
        // its own message, so one bill can collect several errors.
        this.check(scheBillMap, scheModels, dataProvider);
        // 可执行审核的单据
        List<DynamicObject> successDataList = Arrays.stream(newDynamicObjects)
                .filter(o -> !errIdSet.contains(o.getLong("id"))).collect(Collectors.toList());
        // If every bill failed, nothing is saved or audited. The collected errors are still
        // returned through onReturnOperation.
        if (successDataList.size() == 0) {
            return;
        }
        // 保存排程单据
        OperationResult executeOperate = OperationServiceHelper.executeOperate(
                PayScheRpcApiImpl.getsaveCp() ? "save_cp" : "save", "psd_schedulebill",
                successDataList.toArray(new DynamicObject[0]), OperateOption.create());
        // A failed save throws with the decoded operation error, so no bill reaches the audited
        // update that follows.
        if (!executeOperate.isSuccess()) {
            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(executeOperate));
        }
        // 保存成功的排程单更新为已审核
        List<DynamicObject> needUpdateScheBills = new ArrayList<>(successDataList.size());
        for (DynamicObject payScheBill : successDataList) {
            // A new object of the same entity type carries only the primary key, the audit status
            // and whatever scheBillTransAuditProcess sets from amount and draftamt. It is taken
            // from the bill that was just saved.
            DynamicObject scheBillUpdateInfo = new DynamicObject(newDynamicObjects[0].getDynamicObjectType());
            scheBillUpdateInfo.set("id", payScheBill.getPkValue());
            scheBillUpdateInfo.set("billstatus", BillStatusEnum.AUDIT.getValue());
            BigDecimal checkAmt = payScheBill.getBigDecimal("amount");
            BigDecimal checkDraftAmt = payScheBill.getBigDecimal("draftamt");
            PayScheHelper.scheBillTransAuditProcess(scheBillUpdateInfo, checkAmt, checkDraftAmt);
            needUpdateScheBills.add(scheBillUpdateInfo);
        }
        // All audited-status objects are written in one batch update after the save has succeeded.
        SaveServiceHelper.update(needUpdateScheBills.toArray(new DynamicObject[0]));
    }

    /**
     * 异常信息集合
     */
    private List<OperateErrorInfo> errorInfoList = new ArrayList<>(8);
    /**
     * 异常的排程单集合
     */
    private Set<Long> errIdSet = new HashSet<>(8);

    /**
     * 加锁成功的ID 用于操作结束后释放特定排程单的锁
     */
    private List<String> successLockIds = new ArrayList<>();

    /**
     * 校验排程单数据
     * <br>1.排程状态是否为未排程
     * <br>2.排款金额不为0时，校验排款结算方式、付款账户、支付渠道、币种、限定结算方式及单笔支付限额
     * <br>3.排票金额不为0时，校验排票结算方式、支付渠道、票据号、付款账户及限定结算方式
     * @param scheBillMap
     * @param scheModels
     * @param dataProvider
     */
    private void check(Map<Object, DynamicObject> scheBillMap, List<PayScheCalcModel> scheModels
            , PayScheBaseDataProvider dataProvider) {
        // The continue-settlement channel set is loaded lazily the first time a draft-book model
        // needs it, and is then reused for all remaining models.
        Set<String> continueSettleChannels = null;
        for (PayScheCalcModel payScheCalcModel : scheModels) {
            Long scheId = payScheCalcModel.getScheId();
            // Bills already in error from locking, rule matching or an organization exception are
            // not checked again.
            if (this.errIdSet.contains(scheId)) {
                continue;
            }
            DynamicObject entity = scheBillMap.get(scheId);
            if (entity == null) {
                continue;
            }
            String billno = payScheCalcModel.getScheNumber();
            /**
             * 1.排程状态是否为未排程
             */
            BigDecimal scheAmt = payScheCalcModel.getScheAmt();
            BigDecimal draftBillAmt = payScheCalcModel.getDraftBillAmt();
            // A status other than NOSCHEDULE adds an error, but checking goes on, so the same bill
            // can also collect amount-related errors.
            if (!ScheStatusEnum.NOSCHEDULE.getValue().equals(payScheCalcModel.getScheStatus())) {
                String scheStatusMsg = String.format(ResManager.loadKDString("请选择排程状态为未排程的付款申请单。", "PayScheBillAutoScheService_10",
                        "tmc-psd-business", new Object[0]), billno);
                this.addErrorMessage(entity, scheStatusMsg);
            }
            /**
             * 2.排款金额不为0
             */
            if (scheAmt.compareTo(BigDecimal.ZERO) != 0) {
                // The cash-part checks run only when scheAmt is non-zero. compareTo is used, so a
                // value such as 0.00 counts as zero. A settlement type id or account id that is
                // null or 0 is treated as not filled.
                Long settleTypeId = payScheCalcModel.getSettleTypeId();
                if (null == settleTypeId || 0 == settleTypeId) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排款结算方式不能为空。",
                            "PayScheBillAutoScheService_2", "tmc-psd-business", new Object[0]), billno));
                }
                Long acctBankId = payScheCalcModel.getAcctBankId();
                if (null == acctBankId || 0 == acctBankId) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排款付款账户不能为空。",
                            "PayScheBillAutoScheService_3", "tmc-psd-business", new Object[0]), billno));
                }
                String payChannel = payScheCalcModel.getPayChannel();
                if (StringUtils.isEmpty(payChannel)) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排款支付渠道不能为空。",
                            "PayScheBillAutoScheService_4", "tmc-psd-business", new Object[0]), billno));
                }
                // The settlement type is resolved through the provider. When no base data comes
                // back, the bill gets a separate "fill the settlement type" error in addition to
                // any empty-id error above.
                DynamicObject settleTypeDO = dataProvider.getBaseData("bd_settlementtype",
                        payScheCalcModel.getSettleTypeId());
                if (settleTypeDO == null) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString(
                            "请填写付款排程单“%s”的排款结算方式。", "PayScheProcSubmitValidator_31",
                            "tmc-psd-business", new Object[0]), billno));
                } else {
                    String paymentchannel = settleTypeDO.getString("paymentchannel");
                    if (EmptyUtil.isNoEmpty(paymentchannel)) {
                        // The channel restriction is a substring test on the settlement type's
                        // paymentchannel string. The model's pay channel only needs to appear
                        // somewhere in that string. An empty paymentchannel means no restriction.
                        if (!paymentchannel.contains(payChannel)) {
                            this.addErrorMessage(entity, String.format(ResManager.loadKDString(
                                    "付款排程单“%s”的排款支付渠道不在选定的排款结算方式限定支付渠道范围内，请更换排款支付渠道。",
                                    "PayScheProcSubmitValidator_28",
                                    "tmc-psd-business", new Object[0]), billno));
                        }
                    }
                }
                // This is the same account id as acctBankId. Its bank account base data is used
                // for the currency, channel-flag, settlement-type and limit checks below, and all
                // of these are skipped when the lookup returns nothing.
                Long payAcctId = payScheCalcModel.getAcctBankId();
                DynamicObject payBankAcct = dataProvider.getBaseData("bd_accountbanks",
                        payAcctId);
                if (payBankAcct != null && EmptyUtil.isNoEmpty(payBankAcct)) {
                    // The account's currency multi-select rows are reduced to the set of
                    // fbasedataid primary keys. The model's currency must be one of these keys.
                    Set<Long> currencyIdSet = payBankAcct
                            .getDynamicObjectCollection("currency")
                            .stream()
                            .map(o -> o.getDynamicObject("fbasedataid"))
                            .map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                    if (!currencyIdSet.contains(payScheCalcModel.getCurrencyId())) {
                        this.addErrorMessage(entity,
                                String.format(ResManager.loadKDString("付款排程单号%s的排款付款账户不支持所选的付款币种，请重新选择。",
                                        "PayScheBillAutoScheService_18", "tmc-psd-business", new Object[0]),
                                        billno));
                    }
                    // The channel decides which account flag must be true: BEI needs
                    // issetbankinterface and ONLINEBANK needs isopenbank. Other channels check no
                    // flag.
                    if (PayChannelEnum.BEI.getValue().equals(payScheCalcModel.getPayChannel())) {
                        boolean isSetBankInterface = payBankAcct.getBoolean("issetbankinterface");
                        if (!isSetBankInterface) {
                            this.addErrorMessage(entity,
                                    String.format(
                                            ResManager.loadKDString("付款排程单号%s的排款付款账户未开通银企直连，请更换排票支付渠道。",
                                                    "PayScheBillAutoScheService_12", "tmc-psd-business", new Object[0])
                                            , billno));
                        }
                    } else if (PayChannelEnum.ONLINEBANK.getValue().equals(payScheCalcModel.getPayChannel())) {
                        boolean isOpenBank = payBankAcct.getBoolean("isopenbank");
                        if (!isOpenBank) {
                            this.addErrorMessage(entity,
                                    String.format(
                                            ResManager.loadKDString("付款排程单号%s的排款付款账户未开通网上银行，请更换排票支付渠道。",
                                                    "PayScheBillAutoScheService_13", "tmc-psd-business", new Object[0])
                                            , billno));
                        }
                    }
                    // 排款结算方式需在付款账户的限定结算方式范围内
                    Set<Long> settlementTypeIds = payBankAcct
                            .getDynamicObjectCollection("settlementtype")
                            .stream()
                            .map(o -> o.getDynamicObject("fbasedataid"))
                            .map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                    // An empty set of restricted settlement types means the account allows any
                    // type. The check also needs a resolved settlement type, so a missing type was
                    // already reported above.
                    if (settleTypeDO != null && settlementTypeIds.size() > 0) {
                        if (!settlementTypeIds.contains(settleTypeDO.getLong("id"))) {
                            this.addErrorMessage(entity, String.format(ResManager.loadKDString(
                                    "付款排程单号“%s”的排款结算方式不在排款付款账户的限定结算方式范围，请确认。",
                                    "PayScheBillAutoScheService_19",
                                    "tmc-psd-business", new Object[0]), billno));
                        }
                    }
                    // The single-payment limit is checked only when both the strategy and
                    // singlelimit are present. For example, a scheAmt of 10000 against a
                    // singlelimit of 5000 fails, while an amount equal to the limit passes because
                    // the test is strictly greater.
                    DynamicObject strategy = payBankAcct.getDynamicObject("strategy");
                    if (EmptyUtil.isNoEmpty(strategy)) {
                        BigDecimal singlelimit = strategy.getBigDecimal("singlelimit");
                        if (EmptyUtil.isNoEmpty(singlelimit) && scheAmt.compareTo(singlelimit) > 0) {
                            this.addErrorMessage(entity,
                                    String.format(ResManager.loadKDString("付款排程单号“%s”排款金额超出排款付款账户的单笔支付限额，请确认。",
                                            "PayScheBillAutoScheService_20",
                                            "tmc-psd-business", new Object[0]), billno));
                        }
                    }
                }
            }

            /**
             * 3.排票金额不为0
             */
            if (draftBillAmt.compareTo(BigDecimal.ZERO) != 0) {
                // The draft-part checks run only when draftBillAmt is non-zero and mirror the
                // cash-part checks, using the draft settlement type, the draft channel and the
                // draft account.
                Long draftSettleTypeId = payScheCalcModel.getDraftSettleTypeId();
                String draftPayChannel = payScheCalcModel.getDraftpaychannel();
                if (null == draftSettleTypeId || 0 == draftSettleTypeId) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排票结算方式不能为空。",
                            "PayScheBillAutoScheService_5", "tmc-psd-business", new Object[0]), billno));
                }
                if (StringUtils.isEmpty(draftPayChannel)) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排票支付渠道不能为空。",
                            "PayScheBillAutoScheService_6", "tmc-psd-business", new Object[0]), billno));
                }
                DynamicObject settleTypeDO = dataProvider.getBaseData("bd_settlementtype",
                        payScheCalcModel.getDraftSettleTypeId());
                String draftPayMethod = payScheCalcModel.getDraftPayMethod();
                // The ticket-number rule applies only to the DRAFTBOOK pay method, only when the
                // model has no draft bill ids and only when the freeze status is UnFrozen.
                if (DraftPayTypeEnum.DRAFTBOOK.getValue().equals(draftPayMethod)) {
                    List<Long> draftBillIds = payScheCalcModel.getDraftBillIds();
                    if (EmptyUtil.isEmpty(draftBillIds) || draftBillIds.size() < 1) {
                        // 未冻结时才校验票据号
                        String freezeStatus = payScheCalcModel.getFreezeStatus();
                        if (FreezeStatusEnum.UnFrozen.getValue().equals(freezeStatus)) {
                            // When isBillDibs is true, a missing ticket number is always an error.
                            // Otherwise it is allowed only when the pair "settlement number,draft
                            // channel" is in the continue-settlement set; for example, number S1
                            // with channel C1 is looked up as "S1,C1". A missing settlement type
                            // is looked up as the empty string.
                            if (payScheCalcModel.isBillDibs()) {
                                this.addErrorMessage(entity, String.format(ResManager.loadKDString(
                                        "付款排程单号%s的票据号不能为空。",
                                        "PayScheBillAutoScheService_7", "tmc-psd-business", new Object[0]),
                                        billno));
                            } else {
                                if (continueSettleChannels == null) {
                                    continueSettleChannels = kd.tmc.psd.common.helper.PayScheHelper.getContinueSettlePaychannel();
                                }
                                String continueSc = Optional.ofNullable(settleTypeDO).map(s -> s.getString("number") + "," + draftPayChannel).orElse("");
                                if (!continueSettleChannels.contains(continueSc)) {
                                    this.addErrorMessage(entity, String.format(ResManager.loadKDString(
                                            "付款排程单号%s的票据号不能为空。",
                                            "PayScheBillAutoScheService_7", "tmc-psd-business", new Object[0]),
                                            billno));
                                }
                            }
                        }
                    }
                }
                // The draft account is looked up only when its id is non-empty. When the id is
                // empty, draftBankAcct stays null, which makes the BEI and online-bank checks
                // below fail and skips the settlement-type restriction.
                Long draftPayAcctId = payScheCalcModel.getDraftAcctBankId();
                DynamicObject draftBankAcct = null;
                if (EmptyUtil.isNoEmpty(draftPayAcctId)) {
                    draftBankAcct = dataProvider.getBaseData("bd_accountbanks",
                            draftPayAcctId);
                    Set<Long> currencyIdSet = draftBankAcct
                            .getDynamicObjectCollection("currency")
                            .stream()
                            .map(o -> o.getDynamicObject("fbasedataid"))
                            .map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                    if (!currencyIdSet.contains(payScheCalcModel.getCurrencyId())) {
                        this.addErrorMessage(entity,
                                String.format(ResManager.loadKDString("付款排程单号%s的排票付款账户不支持所选的付款币种，请重新选择。",
                                        "PayScheBillAutoScheService_8", "tmc-psd-business", new Object[0]),
                                        billno));
                    }
                }
                // For the BEI draft channel, the draft account must have issetbankinterface set.
                // When there is no account, hasBeOfDraftBankAcct stays false, so the error is
                // raised.
                boolean isDraftBePayChannelType = PayChannelEnum.BEI.getValue().equals(payScheCalcModel.getDraftpaychannel());
                if (isDraftBePayChannelType) {
                    boolean hasBeOfDraftBankAcct = false;
                    if (draftBankAcct != null) {
                        hasBeOfDraftBankAcct = draftBankAcct.getBoolean("issetbankinterface");
                    }
                    if (!hasBeOfDraftBankAcct && draftBillAmt.compareTo(BigDecimal.ZERO) != 0) {
                        this.addErrorMessage(entity,
                                String.format(
                                        ResManager.loadKDString("付款排程单号%s的排票付款账户未开通银企直连，请更换排票支付渠道。",
                                                "PayScheBillAutoScheService_9", "tmc-psd-business", new Object[0])
                                        , billno));
                    }
                }
                // For the ONLINEBANK draft channel, the draft account must have isopenbank set. As
                // with BEI, a missing account leaves the flag false and produces the error.
                boolean isDraftBePayChannelOnline = PayChannelEnum.ONLINEBANK.getValue().equals(payScheCalcModel.getDraftpaychannel());
                if (isDraftBePayChannelOnline) {
                    boolean hasOpenBank = false;
                    if (draftBankAcct != null) {
                        hasOpenBank = draftBankAcct.getBoolean("isopenbank");
                    }
                    if (!hasOpenBank) {
                        this.addErrorMessage(entity,
                                String.format(
                                        ResManager.loadKDString("付款排程单号%s的排票付款账户未开通网上银行，请更换排票支付渠道。",
                                                "PayScheBillAutoScheService_11", "tmc-psd-business", new Object[0])
                                        , billno));
                    }
                }
                // When the draft settlement type is missing, a fill-in error is added. Otherwise
                // the draft channel must appear in the type's paymentchannel string, unless that
                // string is empty.
                if (settleTypeDO == null) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString(
                            "请填写付款排程单“%s”的排票结算方式。", "PayScheProcSubmitValidator_30",
                            "tmc-psd-business", new Object[0]), billno));
                } else {
                    String paymentchannel = settleTypeDO.getString("paymentchannel");
                    if (EmptyUtil.isNoEmpty(paymentchannel)) {
                        if (!paymentchannel.contains(draftPayChannel)) {
                            this.addErrorMessage(entity, String.format(ResManager.loadKDString(
                                    "付款排程单“%s”的排票支付渠道不在选定的排票结算方式限定支付渠道范围内，请更换排票支付渠道。",
                                    "PayScheProcSubmitValidator_29",
                                    "tmc-psd-business", new Object[0]), billno));
                        }
                    }
                }
                // The draft settlement type must be among the draft account's restricted
                // settlement types. The check is skipped when the account restricts none or when
                // the type was not resolved.
                if (draftBankAcct != null) {
                    Set<Long> settlementTypeIds = draftBankAcct
                            .getDynamicObjectCollection("settlementtype")
                            .stream()
                            .map(o -> o.getDynamicObject("fbasedataid"))
                            .map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                    if (settleTypeDO != null && settlementTypeIds.size() > 0) {
                        if (!settlementTypeIds.contains(settleTypeDO.getLong("id"))) {
                            this.addErrorMessage(entity, String.format(ResManager.loadKDString(
                                    "付款排程单号“%s”的排票结算方式不在排款付款账户的限定结算方式范围，请确认。",
                                    "PayScheBillAutoScheService_21",
                                    "tmc-psd-business", new Object[0]), billno));
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call builds an error entry tied to the bill's primary key and entity type name, with
     * the billno as a prefix to the message. It appends the entry to errorInfoList and adds the id
     * to errIdSet. Repeated calls for one bill add several messages, while the set keeps the id
     * only once.
     */
    private void addErrorMessage(DynamicObject paySche, String msg) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error,
                paySche.getPkValue(), paySche.getDynamicObjectType().getName());
        operateErrorInfo.setMessage(paySche.get("billno") + ":" + msg);
        this.errorInfoList.add(operateErrorInfo);
        this.errIdSet.add(paySche.getLong("id"));
    }

    /**
     * After the base handling, every collected error is copied into the operation result, and the
     * locks taken in acquireMutexLock are released.
     */
    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        for (OperateErrorInfo operateErrorInfo : this.errorInfoList) {
            e.addErrorInfo(operateErrorInfo);
        }
        releaseLock();
    }

    /**
     * Locks are also released when the operation fails with an exception, so bills locked by this
     * run do not stay locked.
     */
    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        releaseLock();
    }

    /**
     * 获取排程单互斥锁，过滤掉加锁失败的排程单；
     * <br>非用户选中且加锁失败的排程单所关联付款单下的其他排程单，也将被排除；
     */
    private DynamicObject[] acquireMutexLock(DynamicObject[] newDynamicObjects, Set<Long> userSelectedIds) {
        // Every loaded bill, including the extra ones, is locked in one batch request, with the
        // primary keys as strings. An empty array returns at once without calling the mutex
        // service.
        List<String> allIds = Arrays.stream(newDynamicObjects)
                .map(d -> String.valueOf(d.getPkValue())).collect(Collectors.toList());
        if (allIds.isEmpty()) {
            return newDynamicObjects;
        }
        // 批量加锁
        Map<String, Boolean> lockResult = MutexServiceHelper.batchRequest(allIds,
                "default_netctrl", "psd_schedulebill", "oneautosche");
        // 加锁失败的排程单记录错误
        PayScheBillErrorCode payScheBillErrorCode = new PayScheBillErrorCode();
        // The same mutex message is used for every bill whose lock failed.
        String mutexMsg = payScheBillErrorCode.CHANGE_DATE_MUTEX().getMessage();
        Set<Long> lockFailIds = new HashSet<>(8);
        // Successful keys are kept in successLockIds for releaseLock. Failed keys are parsed back
        // to Long so they can be matched against bill ids.
        lockResult.forEach((key, success) -> {
            if (success) {
                this.successLockIds.add(key);
            } else {
                lockFailIds.add(Long.parseLong(key));
            }
        });
        // Each bill whose lock failed gets the mutex error and enters errIdSet through
        // addErrorMessage.
        lockFailIds.forEach((failId) -> {
            Arrays.stream(newDynamicObjects).filter((d) -> failId.equals(d.getLong("id")))
                    .findFirst().ifPresent((d) -> this.addErrorMessage(d, mutexMsg));
        });
        // When every lock succeeded, nothing else is excluded and the full array is returned.
        if (lockFailIds.isEmpty()) {
            return newDynamicObjects;
        }
        // 找到非用户选中且加锁失败的排程单所关联的付款单
        Set<Long> failPayBillIds = Arrays.stream(newDynamicObjects)
                .filter(d -> lockFailIds.contains(d.getLong("id"))
                        && !userSelectedIds.contains(d.getLong("id")))
                .filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObjectCollection("entrys")))
                .flatMap((d) ->  d.getDynamicObjectCollection("entrys").stream())
                .map((entry) -> entry.getLong("e_payid"))
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        // 排除关联上述付款单的排程单
        if (!failPayBillIds.isEmpty()) {
            // Every bill still clean that shares a payment bill with a failed bill not selected by
            // the user is put in errIdSet, without a message. For example, the user selects A on
            // payment bill P, and B and C are added as siblings; if B's lock fails, A and C are
            // dropped as well. If A's own lock fails, only A is dropped. Dropped bills keep their
            // locks until releaseLock.
            Arrays.stream(newDynamicObjects)
                    .filter((d) -> !errIdSet.contains(d.getLong("id")))
                    .filter((d) -> {
                        DynamicObjectCollection entries = d.getDynamicObjectCollection("entrys");
                        return EmptyUtil.isNoEmpty(entries) && entries.stream().anyMatch(
                                (entry) -> failPayBillIds.contains(entry.getLong("e_payid")));
                    })
                    .forEach((d) -> this.errIdSet.add(d.getLong("id")));
        }
        // 返回真正可以执行操作的排程申请单数据
        return Arrays.stream(newDynamicObjects).filter(d -> !this.errIdSet.contains(d.getLong("id")))
                .toArray(DynamicObject[]::new);
    }

    /**
     * 释放本次加锁成功的排程单锁
     */
    private void releaseLock() {
        // The list is cleared after release, so a second call, for example from both hooks, does
        // nothing.
        if (EmptyUtil.isNoEmpty(this.successLockIds)) {
            MutexServiceHelper.batchRelease(this.successLockIds,
                    "default_netctrl", "psd_schedulebill", "oneautosche");
            this.successLockIds.clear();
        }
    }

    /**
     * 同一付款单拆分出多张排程单时，为其设置相同的批次号
     */
    private void addBillBatchNum(List<PayScheCalcModel> scheModels, Map<Long, List<PayScheCalcModel>> orgIdGroupedMap,
                                 Set<Long> scheduledPayBillIds, Map<Long, DynamicObject> defaultRules) {
        // 按照付款单id进行分组
        Map<Long, List<PayScheCalcModel>> groupByPayBillIdMap = scheModels.stream()
                .collect(Collectors.groupingBy(PayScheCalcModel::getPayBillId));
        // This page id is used only to build the batch-number creators in this method.
        String pageId = String.valueOf(DB.genGlobalLongId());
        // 付款单ID -> 批次号
        Map<Long, String> sourceBatchNums = new HashMap<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        // The first pass collects the organizations of payment bills that have more than one
        // model. Only these need organization data and rules for batch numbering.
        for (Map.Entry<Long, List<PayScheCalcModel>> entry : groupByPayBillIdMap.entrySet()) {
            List<PayScheCalcModel> payScheCalcModels = entry.getValue();
            if (payScheCalcModels != null && payScheCalcModels.size() > 1) {
                PayScheCalcModel payScheCalcModel = payScheCalcModels.get(0);
                Long orgId = payScheCalcModel.getOrgId();
                orgIds.add(orgId);
            }
        }
        // The loaded organizations are keyed by id. The merge function keeps the first object if
        // an id repeats.
        DynamicObject[] orgs = TmcDataServiceHelper.load(orgIds.toArray(), EntityMetadataCache.getDataEntityType("bos_org"));
        Map<Long, DynamicObject> orgMap = Arrays.stream(orgs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (o1, o2) -> o1));
        AutoScheDataCreator asdc = new AutoScheDataCreator(orgIds);
        // The rules are fetched once for all collected organizations and looked up per
        // organization below.
        Map<Long, DynamicObject> rules = asdc.getRules();
        // The second pass looks only at payment bills with several models. It takes the
        // organization and status from the first model of each group.
        for (Map.Entry<Long, List<PayScheCalcModel>> entry : groupByPayBillIdMap.entrySet()) {
            List<PayScheCalcModel> payScheCalcModels = entry.getValue();
            if (payScheCalcModels != null && payScheCalcModels.size() > 1) {
                PayScheCalcModel payScheCalcModel = payScheCalcModels.get(0);
                Long orgId = payScheCalcModel.getOrgId();
                long payBillId = entry.getKey();
                // 付款单已有排程的排程单时不生成批次号
                if (scheduledPayBillIds.contains(payBillId)) {
                    continue;
                }
                // 取批次号
                AutoScheDataCreator autoScheDataCreator = new AutoScheDataCreator(orgId, pageId, entry.getValue(), true);
                // A creator is built per payment bill from its models. It is asked for a batch
                // number using the organization object and the organization's rule.
                DynamicObject org = orgMap.get(orgId);
                DynamicObject rule = rules.get(orgId);
                String batchNum = autoScheDataCreator.getBatchNum(payBillId, org, rule);
                Map<Long, DynamicObject> ruleMap = autoScheDataCreator.getDefaultRules();
                // The creator's default rules are merged into the shared defaultRules only when
                // this payment bill has a non-empty entry. putAll copies the creator's whole map.
                if (ruleMap != null && ruleMap.get(payBillId) != null) {
                    if (EmptyUtil.isNoEmpty(ruleMap.get(payBillId))) {
                        // 记录付款单的默认拆分规则
                        defaultRules.putAll(ruleMap);
                    }
                }
                boolean isGenerate = StringUtils.isNotEmpty(batchNum);
                // A batch number is recorded only when it is non-empty and the group's first model
                // is in NOSCHEDULE status.
                if (isGenerate && ScheStatusEnum.NOSCHEDULE.getValue().equals(payScheCalcModel.getScheStatus())) {
                    sourceBatchNums.put(payBillId, batchNum);
                }
            }
        }
        // With no batch numbers recorded, no model is changed.
        if (sourceBatchNums.isEmpty()) {
            return;
        }
        Set<Long> masterPayBillIds = new HashSet<>(16);
        // 遍历设置排程对应的批次号
        for (Map.Entry<Long, List<PayScheCalcModel>> entry : orgIdGroupedMap.entrySet()) {
            List<PayScheCalcModel> payScheCalcModels = entry.getValue();
            // Organization groups with only one model are skipped, so a lone model keeps its batch
            // number unset even when its payment bill has one.
            if (payScheCalcModels.size() == 0 || payScheCalcModels.size() == 1) {
                continue;
            }
            for (PayScheCalcModel payScheCalcModel : payScheCalcModels) {
                long payBillId = payScheCalcModel.getPayBillId();
                if (sourceBatchNums.containsKey(payBillId)) {
                    String batchNum = sourceBatchNums.get(payBillId);
                    payScheCalcModel.setBatchnum(batchNum);
                    // Every model of a recorded payment bill receives its batch number. Because
                    // masterPayBillIds spans all organizations, only the first model met for each
                    // payment bill is marked as master; for example, with m1 and m2 on payment
                    // bill P, both get the batch number and only m1 becomes master.
                    if (masterPayBillIds.add(payBillId)) {
                        // 每个付款单的第一条排程数据作为主数据
                        payScheCalcModel.setMasterData(true);
                    }
                }
            }
        }
    }

    /**
     * 获取可进行一键排程的数据
     * <br/>组织规则为合并时，带出与所选排程单关联同一付款单且未排程的其他排程单
     *
     * @param dynamicObjects       用户选择的数据
     * @param scheduledPayBillIds 用于收集已排程的排程单所关联的付款单ID
     * @return 可进行排程的数据
     */
    private DynamicObject[] getDynamicObject(DynamicObject[] dynamicObjects, Set<Long> scheduledPayBillIds) {
        // The user's bills are reloaded in full by id, so later steps work on complete objects
        // rather than on the operation's field selection.
        List<Long> existIds = Arrays.stream(dynamicObjects).map(v -> v.getLong("id")).collect(Collectors.toList());
        DynamicObject[] payScheduleObject = TmcDataServiceHelper.load(existIds.toArray(),
                EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        // Payment bill ids from the entries are collected per organization, with the organization
        // taken from the company field.
        Map<Long, Set<Long>> orgPayBillIds = new HashMap<>(payScheduleObject.length);
        // 按组织收集关联的付款单ID
        for (DynamicObject dynamicObject : payScheduleObject) {
            // Bills without entries contribute no payment bill, and entries with a null e_payid
            // are skipped.
            DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entrys");
            if (entries == null || entries.size() == 0) {
                continue;
            }
            Long org = dynamicObject.getDynamicObject("company").getLong("id");
            Set<Long> payBillIds = orgPayBillIds.computeIfAbsent(org, v -> new HashSet<>(16));
            for (DynamicObject entry : entries) {
                Long payBillId = entry.getLong("e_payid");
                if (payBillId == null) {
                    continue;
                }
                payBillIds.add(payBillId);
            }
        }
        Set<Long> removeOrgId = new HashSet<>(32);
        // Rules for all organizations involved are fetched in one call. Organizations whose rule
        // is not combine are removed, so their sibling bills are never added.
        AutoScheDataCreator autoScheDataCreator = new AutoScheDataCreator(orgPayBillIds.keySet());
        Map<Long, DynamicObject> rules = autoScheDataCreator.getRules();
        for (Long orgId : orgPayBillIds.keySet()) {
            DynamicObject rule = rules.get(orgId);
            boolean isCombine = autoScheDataCreator.isCombine(rule);
            if (!isCombine) {
                // 规则不合并的组织不带出关联的排程单
                removeOrgId.add(orgId);
            }
        }
        orgPayBillIds.keySet().removeIf(p -> removeOrgId.contains(p));
        // 需要带出关联排程单的付款单ID
        Set<Long> payIds = new HashSet<>(32);
        for (Map.Entry<Long, Set<Long>> entry : orgPayBillIds.entrySet()) {
            payIds.addAll(entry.getValue());
        }
        DynamicObject[] scheduleBills = null;
        // The query runs only when some combining organization has payment bills. Otherwise only
        // the user's bills are returned.
        if (payIds.size() > 0) {
            QFilter qPayId = new QFilter("entrys.e_payid", "in", payIds);
            // Only id, schedulstatus and entry e_payid are read for every bill that references
            // those payment bills. This includes the user's own bills.
            DynamicObject[] payScheduleBills = TmcDataServiceHelper.load("psd_schedulebill", "id, schedulstatus, entrys.e_payid", new QFilter[]{qPayId});
            // 已排程的排程单所关联的付款单
            scheduledPayBillIds.addAll(getScheduledPayBillIds(payScheduleBills));
            // This yields the bills whose status is anything other than noschedule, and their ids
            // form the exclusion set.
            List<DynamicObject> removeBills = getScheduleObjects(payScheduleBills);
            Set<Long> removeIds = removeBills.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            // 排除用户已选择的和非未排程的排程单
            List<Long> payScheduleBillsIds = Arrays.stream(payScheduleBills).map(v -> v.getLong("id")).collect(Collectors.toList());
            // After removing the user's ids and the excluded ids, what is left are unselected
            // bills in noschedule status, and these are loaded in full.
            payScheduleBillsIds.removeAll(existIds);
            payScheduleBillsIds.removeAll(removeIds);
            scheduleBills = TmcDataServiceHelper.load(payScheduleBillsIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        }
        // 合并用户选择的和关联带出的排程单
        DynamicObject[] newDynamicObjects = new DynamicObject[payScheduleObject.length];
        // The result holds the user's bills first and then the added bills. The array is widened
        // only when some bills were added.
        if (scheduleBills != null && scheduleBills.length > 0) {
            newDynamicObjects = new DynamicObject[payScheduleObject.length + scheduleBills.length];
        }
        System.arraycopy(payScheduleObject, 0, newDynamicObjects, 0, payScheduleObject.length);
        if (scheduleBills != null && scheduleBills.length > 0) {
            System.arraycopy(scheduleBills, 0, newDynamicObjects, payScheduleObject.length, scheduleBills.length);
        }
        return newDynamicObjects;
    }

    /**
     * 获取已排程（非退单、重新排程、废弃、未排程状态）的排程单所关联的付款单ID
     */
    private Set<Long> getScheduledPayBillIds(DynamicObject[] payScheduleBills) {
        // Bills in any status outside these four count as scheduled, and all e_payid values from
        // their entries are collected. For example, a noschedule bill adds nothing, while a bill
        // in any other status adds its payment bill ids.
        Set<String> notScheduledStatus = new HashSet<>(4);
        notScheduledStatus.add(ScheStatusEnum.YETCHARGEBACK.getValue());
        notScheduledStatus.add(ScheStatusEnum.AFRESHSCHE.getValue());
        notScheduledStatus.add(ScheStatusEnum.DISCARD.getValue());
        notScheduledStatus.add(ScheStatusEnum.NOSCHEDULE.getValue());
        List<DynamicObject> scheduledBills = Arrays.stream(payScheduleBills).filter(v -> !notScheduledStatus.contains(v.getString("schedulstatus"))).collect(Collectors.toList());
        Set<Long> scheduledPayBillIds = new HashSet<>(16);
        for (DynamicObject scheduleBill : scheduledBills) {
            DynamicObjectCollection entries = scheduleBill.getDynamicObjectCollection("entrys");
            if (entries == null || EmptyUtil.isEmpty(entries) || entries.size() == 0) {
                continue;
            }
            for (DynamicObject entry : entries) {
                scheduledPayBillIds.add(entry.getLong("e_payid"));
            }
        }
        return scheduledPayBillIds;
    }

    /**
     * 去掉未排程的排程单
     */
    private List<DynamicObject> getScheduleObjects(DynamicObject[] payScheduleBills) {
        // Returns the bills whose schedulstatus differs from noschedule. getDynamicObject uses
        // their ids as the set to exclude.
        return Arrays.stream(payScheduleBills).filter(v -> !v.getString("schedulstatus").equals(ScheStatusEnum.NOSCHEDULE.getValue())).collect(Collectors.toList());
    }
}
