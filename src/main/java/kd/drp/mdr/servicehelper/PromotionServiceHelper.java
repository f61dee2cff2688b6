/*
 * Hands promotion work for an order to a business service in another application.
 */
package kd.drp.mdr.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * <p>功能说明:促销服务</p>
 */
public class PromotionServiceHelper {

    /**
     * 回滚订单占用的促销限量
     *
     * @param orderId 订单id
     * @param flag    回滚标识
     */
    public static void rollbackLimit(Object orderId, boolean flag) {
        // Calls rollbackLimit on PromotionService in the "drp" cloud's "pmm" app, passing orderId
        // and flag positionally.
        DispatchServiceHelper.invokeBizService("drp", "pmm", "PromotionService", "rollbackLimit", new Object[]{orderId, flag});
    }
}
