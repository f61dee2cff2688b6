/*
 * Sale order pay states, each paired with the one-letter flag that getFlagStr returns.
 */
package kd.drp.mdr.common.status;

/**
 * <p>功能说明:销售订单支付状态</p>
 */
public enum SaleOrderPayStatus {
    /**
     * 未支付
     */
    UNPAID("A"),
    /**
     * 已支付
     */
    PAID("B");

    private final String flagStr;

    SaleOrderPayStatus(String flagStr) {
        this.flagStr = flagStr;
    }

    public String getFlagStr() {
        return flagStr;
    }
}
