// Stand-in for the host platform's operation result: success, passed bills and messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Success is worked out on each call from the failed flag and the levels of both the validators'
 * and its own messages, so one Error message makes isSuccess false.
 */
public class OperationResult extends AbstractOperationResult implements IOperationResult {
    private boolean failed;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    /** Fails when the operation threw or any message is an error. */
    public boolean isSuccess() {
        return !failed && getAllErrorOrValidateInfo().stream()
                .noneMatch(i -> i.getLevel() == ErrorLevel.Error || i.getLevel() == ErrorLevel.FatalError);
    }

    public void setSuccess(boolean success) {
        this.failed = !success;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public void addErrorInfo(OperateErrorInfo info) {
        super.addErrorInfo(info);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    @Override
    public List<OperateInfo> getAllErrorOrValidateInfo() {
        List<OperateInfo> all = new ArrayList<>();
        for (ValidateResult result : validateResult.getValidateErrors()) {
            all.addAll(result.getAllErrorInfo());
        }
        all.addAll(getAllErrorInfo());
        return all;
    }
}
