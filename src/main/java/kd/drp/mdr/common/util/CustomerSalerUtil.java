/*
 * Looks up which customers a saler handles, either for one owner as a flat set or for many owners
 * as a map from owner id to customers. All three share salerFilter, which matches the saler and,
 * unless told otherwise, keeps only enabled links. The single-owner form reads one column through
 * QueryUtil, which drops null customers. The map forms group rows themselves.
 */
package kd.drp.mdr.common.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>功能说明:客户-销售员关系</p>
 */
public class CustomerSalerUtil {

    /**
     * @return 销售员在该货主下负责的客户（仅启用的关系）
     */
    public static Set<Object> queryCustomerPKBySaler(Object ownerId, Object salerId) {
        // The owner condition is added after the saler filter, and the result comes from
        // QueryUtil.querySingleCol, so duplicates and nulls are dropped.
        return QueryUtil.querySingleCol("mdr_customer_saler", "customer", salerFilter(salerId, false).and("owner", "=", ownerId).toArray());
    }

    /**
     * @return 货主id -> 销售员负责的客户（仅启用的关系）
     */
    public static Map<Object, Set<Object>> queryCustomerPKBySaler(List<Object> ownerIds, Object salerId) {
        return queryCustomerPKBySaler(ownerIds, salerId, false);
    }

    /**
     * @param ignoreEnable 为<b>true</b>时也取禁用的关系
     * @return 货主id -> 销售员负责的客户
     */
    public static Map<Object, Set<Object>> queryCustomerPKBySaler(List<Object> ownerIds, Object salerId, boolean ignoreEnable) {
        Map<Object, Set<Object>> customers = new HashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("mdr_customer_saler", "owner,customer",
                salerFilter(salerId, ignoreEnable).and("owner", "in", ownerIds).toArray())) {
            // Owners with no matching link are left out of the map rather than mapped to an empty
            // set. LinkedHashSet keeps customers in query order and drops repeats.
            customers.computeIfAbsent(link.get("owner"), k -> new LinkedHashSet<>()).add(link.get("customer"));
        }
        return customers;
    }

    private static QFilter salerFilter(Object salerId, boolean ignoreEnable) {
        QFilter filter = new QFilter("saler", "=", salerId);
        // The enable condition is added only when ignoreEnable is false, so passing true also
        // returns disabled links.
        return ignoreEnable ? filter : filter.and("enable", "=", true);
    }
}
