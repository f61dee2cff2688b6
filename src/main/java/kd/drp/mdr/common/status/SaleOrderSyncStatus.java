/*
 * Sale order sync states, each paired with the one-letter flag that getFlagStr returns.
 */
package kd.drp.mdr.common.status;

/**
 * <p>功能说明:销售订单同步状态</p>
 */
public enum SaleOrderSyncStatus {
    /**
     * 未同步
     */
    UNSYNC("A"),
    /**
     * 已同步
     */
    SYNCED("B");

    private final String flagStr;

    SaleOrderSyncStatus(String flagStr) {
        this.flagStr = flagStr;
    }

    public String getFlagStr() {
        return flagStr;
    }
}
