/*
 * The result of one schedule step: an optional value, an error list and the rows to drop from the
 * page. PayScheCalcBaseHandler reads the deletions first, then checks isSuccess and shows the
 * errors on failure.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;

/**
 * 支付排程处理结果：成功与否取决于给定的错误信息列表
 */
public class PayScheProcessResult<T> {

    /**
     * Starts as an empty mutable list, so a new result counts as successful until addErrorMessage
     * is called.
     */
    private List<String> errMsgList = new ArrayList<>();

    private T result;

    //待从页面排程行中删除的数据
    private List<PayScheCalcModel> needDeleteDataList;

    public PayScheProcessResult() {
    }

    public PayScheProcessResult(T result) {
        this.result = result;
    }

    /**
     * 错误信息列表为空时成功
     */
    public boolean isSuccess() {
        // A null list also counts as success, for example after setErrMsgList(null).
        return errMsgList == null || errMsgList.isEmpty();
    }

    public List<String> getErrMsgList() {
        return errMsgList;
    }

    public void setErrMsgList(List<String> errMsgList) {
        this.errMsgList = errMsgList;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public void addErrorMessage(String errMsg) {
        errMsgList.add(errMsg);
    }

    public List<PayScheCalcModel> getNeedDeleteDataList() {
        return needDeleteDataList;
    }

    /**
     * doScheFormOperate treats a null list and an empty list alike, as nothing to delete.
     */
    public void setNeedDeleteDataList(List<PayScheCalcModel> needDeleteDataList) {
        this.needDeleteDataList = needDeleteDataList;
    }
}
