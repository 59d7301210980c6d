// Stand-in for the host platform's operation validator: checks the bills and records errors per bill.
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * An error is recorded at Error level with an empty code and the bill's pk, and that bill's batch
 * index joins the failed set; preparePropertys returns an empty set.
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private String operateKey;
    private String operationName;
    private String entityKey;
    private final ValidateResult validateResult = new ValidateResult();
    private final Set<Integer> failedIndexes = new HashSet<>();

    /** Called by the host before validate. */
    public void initialize(String entityKey, String operateKey, String operationName, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, dataEntity.getBillPkId(), entityKey);
        info.setMessage(message);
        validateResult.addErrorInfo(info);
        failedIndexes.add(dataEntity.getDataEntityIndex());
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    /** The places in the batch of the bills this validator refused. */
    public Set<Integer> getFailedIndexes() {
        return failedIndexes;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }
}
