/*
 * Sale order document states, each paired with the one-letter flag that getFlagStr returns, from
 * "A" for temporary save to "D" for changing.
 */
package kd.drp.mdr.common.status;

/**
 * <p>功能说明:销售订单单据状态</p>
 */
public enum SaleOrderStatus {
    /**
     * 暂存
     */
    TEMP_SAVE("A"),
    /**
     * 已提交
     */
    SUBMITTED("B"),
    /**
     * 已审核
     */
    AUDITED("C"),
    /**
     * 变更中
     */
    CHANGING("D");

    private final String flagStr;

    SaleOrderStatus(String flagStr) {
        this.flagStr = flagStr;
    }

    public String getFlagStr() {
        return flagStr;
    }
}
