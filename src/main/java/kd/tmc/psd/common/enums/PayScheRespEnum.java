/*
 * Maps the three payment response states of a schedule, one waiting and two error kinds, to stored
 * strings.
 */
package kd.tmc.psd.common.enums;

/**
 * 排程单付款响应状态
 */
public enum PayScheRespEnum {
    WAIT_RESP("wait_resp"),
    PUSH_ERR("push_err"),
    UNKNOWN_ERR("unknown_err");

    private final String value;

    PayScheRespEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
