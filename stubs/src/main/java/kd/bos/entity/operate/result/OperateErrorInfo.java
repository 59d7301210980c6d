// Stand-in for the host platform's error message of an operation on one bill.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo {
    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue, String entityKey) {
        super(errorCode, level, pkValue);
    }
}
