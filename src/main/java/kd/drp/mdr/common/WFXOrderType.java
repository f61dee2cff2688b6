/*
 * Order types, each paired with the one-letter code that getType returns.
 */
package kd.drp.mdr.common;

/**
 * <p>功能说明:订单类型，值存于导出模板的 ordertype</p>
 */
public enum WFXOrderType {
    SALE_ORDER("A"),
    DISPATCH_ORDER("B");

    private final String type;

    WFXOrderType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
