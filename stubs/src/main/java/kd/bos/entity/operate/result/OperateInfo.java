// Stand-in for the host platform's operation message: level, bill and text.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * The error code argument is dropped, and the message stays null until setMessage.
 */
public class OperateInfo {
    private final ErrorLevel level;
    private final Object pkValue;
    private String message;

    public OperateInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.level = level;
        this.pkValue = pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
