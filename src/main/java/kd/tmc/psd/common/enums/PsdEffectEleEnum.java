/*
 * Maps the single effect element of a prime rule, project sort, to its stored string.
 */
package kd.tmc.psd.common.enums;

/**
 * 主体规则生效要素
 */
public enum PsdEffectEleEnum {
    PROJECTSORT("projectsort");

    private final String value;

    PsdEffectEleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
