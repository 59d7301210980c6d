// Stand-in for the host platform's operation result as plug-ins see it.
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;

public interface IOperationResult {
    boolean isSuccess();

    String getMessage();

    List<Object> getSuccessPkIds();

    void addErrorInfo(OperateErrorInfo info);

    List<OperateInfo> getAllErrorOrValidateInfo();
}
