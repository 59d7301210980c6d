/*
 * Splits one payment schedule row (originData) into several rows and keeps the split consistent.
 * The constructor puts the inherited payScheService into split mode. initSplitData then loads the
 * origin copy as the only row. The insert, batch insert and delete operations run as anonymous
 * operations passed to doScheFormOperate of the base handler, which hands them the summary list
 * and the current schedule rows. validateSplitInfo checks those rows against the origin amount
 * before the split is accepted. originData is shared by every operation, and the fund and draft
 * flags set on payScheService stay in place between calls.
 */
package kd.tmc.psd.business.service.paysche.controller;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.psd.business.service.paysche.IPayScheProcessorView;
import kd.tmc.psd.business.service.paysche.ISumScheService;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSplitSumData;
import kd.tmc.psd.business.service.paysche.service.impl.SplitSumScheService;

import org.apache.commons.collections4.CollectionUtils;

public class PayScheSplitHandler extends PayScheCalcBaseHandler<PayScheSplitSumData> {


    //拆分后的汇总接口
    private SplitSumScheService splitSumScheService;
    //基础页面视图层
    private IPayScheProcessorView<PayScheSplitSumData> view;
    //拆分序列化数据
    private PayScheCalcModel originData;

    /**
     * The split flag is set on the inherited service here, so the later createSplitOriginData and
     * split calls all run in split mode.
     */
    public PayScheSplitHandler(IPayScheProcessorView<PayScheSplitSumData> view, PayScheCalcModel originData) {
        super(view.getPageId());
        this.view = view;
        this.originData = originData;
        this.splitSumScheService = new SplitSumScheService(originData);
        //设定拆分模式
        this.payScheService.setSplit(true);
    }

    /**
     * 初始化序列化拆分数据
     */
    public void initSplitData() {
        //处理拆分序列化数据
        PayScheProcessResult<PayScheCalcModel> result = this.payScheService.createSplitOriginData(originData);
        // The single origin model is copied into an ArrayList, so the held row list can still be
        // changed. loadScheDataList(0L) then loads the rows.
        if (result.isSuccess()) {
            super.initData(new ArrayList<>(Collections.singletonList(result.getResult())));
            super.loadScheDataList(0L);
        } else {
            //提示错误信息
            view.showErrorMessage(result.getErrMsgList());
        }
    }

    /**
     * 校验拆分的明细信息
     *
     * @return true 没有异常信息，false有异常
     */
    public boolean validateSplitInfo() {
        // Covers every current row, the origin row included. Example: origin 100 with rows 60 and
        // 40 sums to 100 and passes, while rows 60 and 50 leave a balance of 110 and fail. A row
        // of 30 against an origin of -100 gives a product of -3000, which is below zero, so the
        // sign error is raised. With an origin of 0 every product is 0, so only the balance check
        // can fail.
        List<PayScheCalcModel> combineDataList = this.getAllScheDataList();
        boolean isAmtZero = false;
        boolean hasDiffSymbol = false;
        BigDecimal splitAmtSum = BigDecimal.ZERO;
        for (PayScheCalcModel calcModel : combineDataList) {
            BigDecimal applyAmt = calcModel.getApplyAmt();
            //拆分金额为0校验
            if (BigDecimal.ZERO.compareTo(applyAmt) == 0) {
                isAmtZero = true;
            }
            //拆分金额符号校验
            if (applyAmt.multiply(originData.getApplyAmt()).compareTo(BigDecimal.ZERO) < 0) {
                hasDiffSymbol = true;
            }
            //拆分金额求和
            splitAmtSum = splitAmtSum.add(applyAmt);
        }
        //拆分金额与原单据金额校验
        boolean isBalanceZero = splitAmtSum.compareTo(originData.getApplyAmt()) == 0;

        // All three checks run before anything is reported, so the user sees every problem at
        // once, in the order balance, zero amount, sign.
        List<String> errMsgList = new ArrayList<>();
        if (!isBalanceZero) {
            errMsgList.add(ResManager.loadKDString("拆分余额不为0", "PayScheSplitHandler_0", "tmc-psd-business"));
        }
        if (isAmtZero) {
            errMsgList.add(ResManager.loadKDString("拆分单据中，拆分金额不可为0。", "PayScheSplitHandler_1", "tmc-psd-business"));
        }
        if (hasDiffSymbol) {
            errMsgList.add(ResManager.loadKDString("拆分单据中，拆分金额应与原申请金额符号相同。", "PayScheSplitHandler_2", "tmc-psd-business"));
        }

        if (errMsgList.size() > 0) {
            view.showErrorMessage(errMsgList);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 新增拆分行
     */
    public void insertSplitData() {
        insertSplitData(false, false, false);
    }

    /**
     * 新增拆分行
     *
     * @param isFund      是否拆分为资金支付段
     * @param isDraft     是否拆分至票据支付段
     * @param isNegative  是否为负数（红字）付款
     */
    public void insertSplitData(boolean isFund, boolean isDraft, boolean isNegative) {
        doScheFormOperate(new PayScheFormOperate<PayScheSplitSumData, PayScheCalcModel>(0L, ResManager.loadKDString("新增拆分行", "PayScheSplitHandler_3", "tmc-psd-business")) {

            @Override
            PayScheProcessResult<PayScheCalcModel> doOperate(List<PayScheSplitSumData> sumDataList, List<PayScheCalcModel> scheDataList) {

                PayScheProcessResult<PayScheCalcModel> splitResult;
                // When neither fund nor draft is requested, the service picks the default amount
                // of the new row itself.
                if (!(isFund || isDraft)) {
                    //执行拆分,拆分默认金额由拆分算法计算
                    splitResult = payScheService.split(originData);
                } else {
                    //拆分信息
                    BigDecimal totalApplyAmt = originData.getApplyAmt();
                    // The default amount is the remainder still unsplit. Example: origin 100 with
                    // rows 60 and 30 gives 10.
                    BigDecimal totalSplitAmt = BigDecimal.ZERO;
                    for (PayScheCalcModel calcModel : scheDataList) {
                        totalSplitAmt = totalSplitAmt.add(calcModel.getApplyAmt());
                    }
                    //默认拆分金额
                    BigDecimal splitAmt = totalApplyAmt.subtract(totalSplitAmt);
                    // A remainder whose sign opposes the payment direction becomes 0. Example: a
                    // normal payment with remainder -5 gets 0, and a negative payment with
                    // remainder 5 also gets 0.
                    if ((!isNegative && BigDecimal.ZERO.compareTo(splitAmt) > 0) || (isNegative && BigDecimal.ZERO.compareTo(splitAmt) < 0)) {
                        // 拆分金额符号与付款方向相反，拆分默认设置为0
                        splitAmt = BigDecimal.ZERO;
                    }
                    //执行拆分
                    payScheService.setFund(isFund);
                    payScheService.setDraft(isDraft);
                    splitResult = payScheService.split(originData, splitAmt);
                }

                // On success the new row is appended to the working rows. Either way the result
                // goes back to doScheFormOperate.
                if (splitResult.isSuccess()) {
                    scheDataList.add(splitResult.getResult());
                } else {
                    //提示错误信息
                    getView().showErrorMessage(splitResult.getErrMsgList());
                }
                return splitResult;
            }

        });
    }

    /**
     * 批量新增拆分行
     *
     * @param needInsertAmtList 待新增的拆分金额
     */
    public void batchInsertSplitData(List<BigDecimal> needInsertAmtList) {
        // Passes false for both flags, which clears any fund or draft flag left on the service.
        batchInsertSplitData(needInsertAmtList, false, false);
    }

    /**
     * 批量新增拆分行
     *
     * @param needInsertAmtList 待新增的拆分金额
     * @param isFund            是否拆分为资金支付段
     * @param isDraft           是否拆分至票据支付段
     */
    public void batchInsertSplitData(List<BigDecimal> needInsertAmtList, boolean isFund, boolean isDraft) {

        // A null or empty list returns before any operation starts, so nothing is shown or
        // reloaded.
        if (CollectionUtils.isEmpty(needInsertAmtList)) {
            return;
        }

        doScheFormOperate(new PayScheFormOperate<PayScheSplitSumData, PayScheCalcModel>(0L, null) {

            @Override
            PayScheProcessResult<PayScheCalcModel> doOperate(List<PayScheSplitSumData> sumDataList, List<PayScheCalcModel> scheDataList) {

                // successList holds the rows added in this batch. On the first failed amount they
                // are handed back as needDeleteDataList, and the remaining amounts are never
                // tried. Example: with amounts 10, 20 and 30, if 20 fails the row for 10 is marked
                // for deletion and 30 is skipped. resultData is the first successful row and
                // becomes the success result.
                List<PayScheCalcModel> successList = new ArrayList<>(needInsertAmtList.size());
                PayScheCalcModel resultData = null;
                //执行拆分
                payScheService.setFund(isFund);
                payScheService.setDraft(isDraft);
                for (BigDecimal insertAmt : needInsertAmtList) {
                    //执行拆分
                    PayScheProcessResult<PayScheCalcModel> splitResult = payScheService.split(originData, insertAmt);

                    if (splitResult.isSuccess()) {
                        //记录成功拆分的数据
                        successList.add(splitResult.getResult());
                        scheDataList.add(splitResult.getResult());
                        if (resultData == null) {
                            resultData = splitResult.getResult();
                        }
                    } else {
                        //清除之前已经拆分的数据
                        splitResult.setNeedDeleteDataList(successList);
                        //提前跳出循环
                        return splitResult;
                    }
                }
                return new PayScheProcessResult<>(resultData);
            }

        });

    }

    /**
     * 删除拆分行
     *
     * @param scheIdList 待删除的单据体id
     */
    public void deleteSplitData(List<Long> scheIdList) {
        // The result is created only to satisfy the two-argument overload; its collected errors
        // are not used by this caller.
        PayScheProcessResult<Void> processResult = new PayScheProcessResult<>();

        this.deleteSplitData(scheIdList, processResult);
    }

    /**
     * 删除拆分行
     *
     * @param scheIdList    待删除的单据体id
     * @param processResult 处理结果插入到当前结果中
     */
    public void deleteSplitData(List<Long> scheIdList, PayScheProcessResult<Void> processResult) {

        doScheFormOperate(new PayScheFormOperate<PayScheSplitSumData, Void>(0L, ResManager.loadKDString("删除拆分行", "PayScheSplitHandler_4", "tmc-psd-business")) {

            @Override
            PayScheProcessResult<Void> doOperate(List<PayScheSplitSumData> sumDataList, List<PayScheCalcModel> scheDataList) {

                PayScheProcessResult<Void> result = new PayScheProcessResult<>();

                // Only rows that are present and whose scheId is listed are selected. Unknown ids
                // are ignored, and repeated ids do not select a row twice.
                List<PayScheCalcModel> waitRemoveDataList = scheDataList.stream()
                        .filter(o -> scheIdList.contains(o.getScheId())).collect(Collectors.toList());

                //是否包含拆分源单据
                boolean isContainOriginData = waitRemoveDataList.stream()
                        .anyMatch(o -> originData.getScheId().equals(o.getScheId()));

                // The origin row can never be removed, and removing every row is refused.
                // Otherwise the selected rows are passed back for deletion.
                if (isContainOriginData) {
                    result.addErrorMessage(ResManager.loadKDString("无法删除第一行数据(拆分源单)。", "PayScheSplitHandler_5", "tmc-psd-business"));
                } else if (scheDataList.size() == waitRemoveDataList.size()) {
                    result.addErrorMessage(ResManager.loadKDString("无法删除全部数据。", "PayScheSplitHandler_6", "tmc-psd-business"));
                } else {
                    result.setNeedDeleteDataList(waitRemoveDataList);
                }
                // The errors are copied into the caller's result, so a caller of the two-argument
                // form can inspect them after the operation.
                processResult.getErrMsgList().addAll(result.getErrMsgList());
                return result;
            }

        });

    }


    /**
     * Hook that gives the base handler the page view for messages.
     */
    @Override
    protected IPayScheProcessorView<PayScheSplitSumData> getView() {
        return this.view;
    }

    /**
     * The base handler builds the split summary through this hook.
     */
    @Override
    protected ISumScheService<PayScheSplitSumData> getSumScheService() {
        return this.splitSumScheService;
    }
}
