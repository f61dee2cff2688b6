/*
 * Answers questions about the current request user within an owner: whether they are a saler,
 * their user info per owner, and the regions they cover including all sub-regions. Every query is
 * scoped through userFilter to the user id from the request context.
 */
package kd.drp.mdr.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>功能说明:当前用户工具类</p>
 */
public class UserUtil {

    public static Object getUserID() {
        // The id comes from the request context of the current thread.
        return RequestContext.get().getCurrUserId();
    }

    /**
     * @return 当前用户在该货主下是否销售员
     */
    public static boolean isSaler(Object ownerId) {
        DynamicObject info = QueryServiceHelper.queryOne("mdr_user_info", "issaler", userFilter().and("owner", "=", ownerId).toArray());
        return info != null && info.getBoolean("issaler");
    }

    /**
     * @return 货主id -> 当前用户在该货主下的用户信息（owner.id, issaler）
     */
    public static Map<Object, DynamicObject> queryUserInfo(List<Object> ownerIds) {
        Map<Object, DynamicObject> infos = new HashMap<>();
        for (DynamicObject info : QueryServiceHelper.query("mdr_user_info", "id,owner.id,issaler",
                userFilter().and("owner", "in", ownerIds).toArray())) {
            // Keyed by owner.id; if two rows share an owner, the one read last wins.
            infos.put(info.get("owner.id"), info);
        }
        return infos;
    }

    /**
     * @return 当前用户在该货主下的区域及其全部下级区域
     */
    public static Set<Object> queryUserRegionsWithAllSubs(Object ownerId) {
        Set<Object> regions = QueryUtil.querySingleCol("mdr_user_info", "regionentry.region", userFilter().and("owner", "=", ownerId).toArray());
        // subs first points at regions, but it is replaced by a new set before anything is
        // changed, so regions is not modified by accident.
        Set<Object> subs = regions;
        while (!subs.isEmpty()) {
            // Each round fetches the children of the last round's new regions and drops any
            // already seen. Cycles in parent links therefore end the loop. For a user in A, with B
            // under A and C under B: round one adds B, round two adds C, and round three finds
            // nothing.
            subs = QueryUtil.querySingleCol("mdr_region", "id", new QFilter("parent", "in", subs).toArray());
            subs.removeAll(regions);
            regions.addAll(subs);
        }
        return regions;
    }

    private static QFilter userFilter() {
        return new QFilter("user", "=", getUserID());
    }
}
