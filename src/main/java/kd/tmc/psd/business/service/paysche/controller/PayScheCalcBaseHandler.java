/*
 * Base handler for a schedule page that holds the page rows and their summary rows.
 * doScheFormOperate runs an operation against both lists. It drops the rows the operation marks
 * for deletion, from the page list and through payScheService.removeSplitData, then shows any
 * errors through the subclass view. Finally it rebuilds the summary for the operation's sumId
 * through the subclass summary service. Operations run before initData see the initial empty list.
 */
package kd.tmc.psd.business.service.paysche.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.psd.business.service.paysche.IPayScheProcessorView;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.ISumScheService;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.service.PayScheServiceFactory;

/**
 * 排程计算页面的处理基类：持有页面上正在编辑的排程行及其汇总行，页面操作经 doScheFormOperate 执行
 *
 * @param <T> 汇总行类型
 */
public abstract class PayScheCalcBaseHandler<T> {

    private static final Log logger = LogFactory.getLog(PayScheCalcBaseHandler.class);

    //排程服务
    protected IPayScheService payScheService;
    //页面标识
    private final String pageId;
    //页面上正在编辑的排程行
    private List<PayScheCalcModel> scheDataList = new ArrayList<>();
    //汇总行
    private List<T> sumDataList = new ArrayList<>();

    public PayScheCalcBaseHandler(String pageId) {
        this.pageId = pageId;
        // The service is obtained from the factory with an empty parameter map.
        this.payScheService = PayScheServiceFactory.getPayScheService(new HashMap<>());
    }

    /**
     * 初始化页面上的排程行
     */
    protected void initData(List<PayScheCalcModel> scheDataList) {
        // Stores the caller's list by reference, so later removals in doScheFormOperate also
        // change the caller's list.
        this.scheDataList = scheDataList;
    }

    /**
     * 按汇总行重新汇总页面上的排程行
     */
    protected void loadScheDataList(Long sumId) {
        // Replaces the whole summary list on each call rather than merging into it.
        this.sumDataList = getSumScheService().sumScheData(sumId, scheDataList);
    }

    /**
     * 页面上的全部排程行
     */
    public List<PayScheCalcModel> getAllScheDataList() {
        return scheDataList;
    }

    /**
     * 在页面的排程行上执行操作：移除操作给出的待删除行，经视图提示错误，再重新汇总
     */
    protected <R> void doScheFormOperate(PayScheFormOperate<T, R> operate) {
        // The operation receives the live lists, so any rows it adds go straight into
        // scheDataList.
        PayScheProcessResult<R> result = operate.doOperate(sumDataList, scheDataList);
        List<PayScheCalcModel> needDeleteDataList = result.getNeedDeleteDataList();
        if (needDeleteDataList != null && !needDeleteDataList.isEmpty()) {
            // Deletion runs before the success check, so marked rows leave the page even when the
            // operation reports errors.
            scheDataList.removeAll(needDeleteDataList);
            payScheService.removeSplitData(needDeleteDataList);
        }
        if (!result.isSuccess()) {
            logger.info("{} 失败：{}", operate.getOperateName(), result.getErrMsgList());
            getView().showErrorMessage(result.getErrMsgList());
        }
        // The summary is rebuilt even after a failure, so it shows whatever changes the operation
        // already made.
        loadScheDataList(operate.getSumId());
    }

    /**
     * 页面视图
     */
    protected abstract IPayScheProcessorView<T> getView();

    /**
     * 汇总服务
     */
    protected abstract ISumScheService<T> getSumScheService();
}
