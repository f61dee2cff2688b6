/*
 * Reads the authorization row for an owner and a customer, returning only its id and
 * parentinvtype.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>功能说明:客户工具类</p>
 */
public class CustomerUtil {

    /**
     * @param ownerId    货主
     * @param customerId 客户
     * @return 授权业务信息（含上级库存显示方式 parentinvtype）
     */
    public static DynamicObject getAuthBizInfo(Object ownerId, Object customerId) {
        // Returns null when no row matches, as QueryServiceHelper.queryOne does.
        return QueryServiceHelper.queryOne("mdr_authbiz", "id,parentinvtype",
                new QFilter("owner", "=", ownerId).and("customer", "=", customerId).toArray());
    }
}
