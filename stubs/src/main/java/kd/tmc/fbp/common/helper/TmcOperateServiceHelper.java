// Stand-in for the treasury foundation's operation helper: the messages of a failed operation as one text.
package kd.tmc.fbp.common.helper;

import java.util.StringJoiner;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateInfo;

public class TmcOperateServiceHelper {

    /** The result's message and every error or validation message, one per line. */
    public static String decodeErrorMsg(IOperationResult result) {
        StringJoiner text = new StringJoiner("\n");
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            text.add(result.getMessage());
        }
        for (OperateInfo info : result.getAllErrorOrValidateInfo()) {
            text.add(info.getMessage());
        }
        return text.toString();
    }
}
