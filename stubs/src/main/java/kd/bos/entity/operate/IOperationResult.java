// Stand-in for the host platform's operation result as plug-ins see it.
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;

public interface IOperationResult {
    String getMessage();

    void addErrorInfo(OperateErrorInfo info);

    List<OperateInfo> getAllErrorOrValidateInfo();
}
