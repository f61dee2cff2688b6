/*
 * Builds id filters: equality for one id, and "in" for a collection of ids.
 */
package kd.drp.mdr.common.util;

import java.util.Collection;

import kd.bos.orm.query.QFilter;

/**
 * <p>功能说明:过滤条件工具类</p>
 */
public class WebUtil {

    public static QFilter getIdQFilter(Object id) {
        return new QFilter("id", "=", id);
    }

    /**
     * The collection is passed as the value of an "in" condition.
     */
    public static QFilter getIdQFilter(Collection<?> ids) {
        return new QFilter("id", "in", ids);
    }
}
