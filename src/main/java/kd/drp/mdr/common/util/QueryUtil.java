/*
 * Returns the distinct values of one column for the rows that match given filters.
 */
package kd.drp.mdr.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>功能说明:查询工具类</p>
 */
public class QueryUtil {

    /**
     * @return 单列的值集合（不含空值）
     */
    public static Set<Object> querySingleCol(String entityName, String field, QFilter[] filters) {
        Set<Object> values = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, field, filters)) {
            // Null values are skipped, and LinkedHashSet keeps the first occurrence of each value
            // in query order.
            if (row.get(field) != null) {
                values.add(row.get(field));
            }
        }
        return values;
    }
}
