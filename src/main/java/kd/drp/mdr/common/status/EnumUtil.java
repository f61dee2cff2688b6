/*
 * Maps a stored one-letter flag back to its sale order status, pay status or sync status enum. All
 * three methods share one linear search that compares each constant's flag with the input.
 */
package kd.drp.mdr.common.status;

import java.util.function.Function;

/**
 * <p>功能说明:状态标识转枚举</p>
 */
public class EnumUtil {

    public static SaleOrderStatus toSaleOrderStatus(String flag) {
        return find(SaleOrderStatus.values(), SaleOrderStatus::getFlagStr, flag);
    }

    public static SaleOrderPayStatus toOrderPayStatus(String flag) {
        return find(SaleOrderPayStatus.values(), SaleOrderPayStatus::getFlagStr, flag);
    }

    public static SaleOrderSyncStatus toOrderSyncStatus(String flag) {
        return find(SaleOrderSyncStatus.values(), SaleOrderSyncStatus::getFlagStr, flag);
    }

    /**
     * @return 标识对应的枚举，无对应时为null
     */
    private static <T> T find(T[] values, Function<T, String> flagOf, String flag) {
        for (T value : values) {
            // The constant's flag is the receiver of equals, so a null flag matches nothing.
            // toSaleOrderStatus("C") gives AUDITED, and toSaleOrderStatus("E") gives null.
            if (flagOf.apply(value).equals(flag)) {
                return value;
            }
        }
        return null;
    }
}
