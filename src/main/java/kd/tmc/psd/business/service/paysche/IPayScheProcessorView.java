package kd.tmc.psd.business.service.paysche;

import java.util.List;

/**
 * 排程处理页面视图：处理器通过它取页面标识并向页面提示信息
 */
public interface IPayScheProcessorView<T> {

    /**
     * 页面标识
     */
    String getPageId();

    /**
     * 在页面上提示错误信息
     */
    void showErrorMessage(List<String> errMsgList);
}
