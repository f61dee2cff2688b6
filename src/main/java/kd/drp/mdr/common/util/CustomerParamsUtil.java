/*
 * Reads an owner's oversell and stock-keeping settings from its parameter row, falling back to
 * values that turn the feature off when there is no row or no value. Both methods read one field
 * through the same owner-filtered single-row query.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>功能说明:货主参数</p>
 */
public class CustomerParamsUtil {

    /**
     * @param ownerId 货主
     * @return 超卖校验参数："1" 校验库存，"0" 不校验；无参数时为 "0"
     */
    public static String isAllowOver(Object ownerId) {
        DynamicObject params = queryParams(ownerId, "isallowover");
        // A row whose isallowover is null also yields "0", so only a stored value is passed
        // through.
        return params == null || params.getString("isallowover") == null ? "0" : params.getString("isallowover");
    }

    /**
     * @param customerId 货主
     * @return 系统是否管理该货主的库存；无参数时为false
     */
    public static boolean isUpdateStore(Object customerId) {
        DynamicObject params = queryParams(customerId, "isupdatestore");
        // getBoolean is reached only when a row exists, so a missing row reads as false.
        return params != null && params.getBoolean("isupdatestore");
    }

    private static DynamicObject queryParams(Object ownerId, String field) {
        // Only the requested field is fetched, and the filter is on owner alone.
        return QueryServiceHelper.queryOne("mdr_customer_params", field, new QFilter("owner", "=", ownerId).toArray());
    }
}
