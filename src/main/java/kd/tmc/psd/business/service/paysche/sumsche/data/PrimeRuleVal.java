/*
 * Holds a display name and value pair for a prime rule; only the value has a getter.
 */
package kd.tmc.psd.business.service.paysche.sumsche.data;

/**
 * 主体规则取值：显示名称与值（基础资料id文本）
 */
public class PrimeRuleVal {
    // 名称
    private String name;
    // 值
    private String value;

    public PrimeRuleVal(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
