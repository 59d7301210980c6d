/*
 * Describes one schedule bill to delete inside a transaction step. It is serializable so it can
 * travel inside PayScheDelDtxParam. split and diffSplit are primitives and default to false unless
 * set.
 */
package kd.tmc.psd.business.dtx.model;

import java.io.Serializable;

/**
 * 待删除的排程单：排程单id、是否拆分单据（有拆分单号）、是否差额拆分
 */
public class PayScheDelDtxModel implements Serializable {
    // 排程单id
    private Long payScheId;
    // 是否拆分单据
    private boolean split;
    // 是否差额拆分
    private boolean diffSplit;

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public void setDiffSplit(boolean diffSplit) {
        this.diffSplit = diffSplit;
    }
}
