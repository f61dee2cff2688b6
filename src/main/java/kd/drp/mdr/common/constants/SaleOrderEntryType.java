/*
 * Sale order entry types with the flag string each is stored under; only the combination type is
 * defined.
 */
package kd.drp.mdr.common.constants;

/**
 * <p>功能说明:销售订单分录类型</p>
 */
public enum SaleOrderEntryType {
    /**
     * 组合品
     */
    COMBINATION("C");

    private final String flagStr;

    SaleOrderEntryType(String flagStr) {
        this.flagStr = flagStr;
    }

    public String getFlagStr() {
        return flagStr;
    }
}
