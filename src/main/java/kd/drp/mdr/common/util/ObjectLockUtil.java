/*
 * Takes a row lock on a dynamic object's table row inside the caller's transaction. A lock refused
 * as a KDBizException is reported as false, with a log line built from the caller's description
 * and operation.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

import org.apache.log4j.Logger;

/**
 * <p>功能说明:数据行悲观锁</p>
 */
public class ObjectLockUtil {
    private static final Logger log = Logger.getLogger(ObjectLockUtil.class);

    /**
     * 在当前事务中锁定对象的数据行（select ... for update）
     *
     * @param object      动态对象
     * @param operation   操作
     * @param description 描述
     * @return 加锁成功返回<b>true</b>；被其他事务锁定时返回<b>false</b>
     */
    public static boolean requestObjectLock(DynamicObject object, String operation, String description) {
        // The table name comes from the object's type metadata, and the row is matched on its fid
        // column by primary key.
        String sql = "select fid from " + object.getDynamicObjectType().getTableName() + " where fid = ? for update";
        try {
            // The data set is closed at once; the row lock from "for update" lasts until the
            // surrounding transaction ends, not until the close.
            DB.queryDataSet(ObjectLockUtil.class.getName(), new DBRoute("mdr"), sql, object.getPkValue()).close();
            return true;
        } catch (KDBizException e) {
            log.info(String.format("%s(%s)失败：%s", description, operation, e.getMessage()));
            return false;
        }
    }
}
