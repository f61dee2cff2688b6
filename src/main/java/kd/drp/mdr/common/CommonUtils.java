/*
 * Helper that pulls one named property out of each dynamic object in a collection.
 */
package kd.drp.mdr.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * <p>功能说明:通用工具类</p>
 */
public class CommonUtils {

    /**
     * 取集合中每个对象的指定属性值
     *
     * @param key        属性名
     * @param collection 动态对象集合
     * @return 属性值列表
     */
    public static List<Object> collection2List(String key, Collection<DynamicObject> collection) {
        // The list is sized to the collection and keeps null values, so it has one entry per
        // object in iteration order.
        List<Object> values = new ArrayList<>(collection.size());
        for (DynamicObject object : collection) {
            values.add(object.get(key));
        }
        return values;
    }
}
