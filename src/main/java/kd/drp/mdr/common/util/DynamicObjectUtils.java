/*
 * Small helpers for dynamic objects: reading a reference's primary key, and copying properties by
 * name from one object to another. A strategy decides which names are copied. The copy without id
 * is a strategy that accepts every name except "id".
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.drp.mdr.common.strategy.DynamicObjectCopyStrategy;

/**
 * <p>功能说明:动态对象工具类</p>
 */
public class DynamicObjectUtils {

    /**
     * @return 引用对象的id，引用为空时为null
     */
    public static Object getDynamicObjectID(DynamicObject object, String key) {
        // A missing reference gives null, not 0.
        DynamicObject ref = object.getDynamicObject(key);
        return ref == null ? null : ref.getPkValue();
    }

    /**
     * 复制源对象中策略允许、目标对象也有的属性
     */
    public static void copyProperties(DynamicObject target, DynamicObject source, DynamicObjectCopyStrategy strategy) {
        DynamicObjectType targetType = target.getDynamicObjectType();
        for (Property property : source.getDynamicObjectType().getProperties()) {
            String key = property.getName();
            // A property is copied only if the target type has the same name and the strategy
            // returns exactly Boolean.TRUE. Any other result, including null or the string "true",
            // skips it.
            if (targetType.getProperty(key) != null && Boolean.TRUE.equals(strategy.copyWhat(key))) {
                target.set(key, source.get(key));
            }
        }
    }

    /**
     * 复制除id外的属性
     */
    public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source) {
        // The lambda's boolean is boxed to Boolean.TRUE for every name but "id", so every shared
        // property other than the primary key is copied.
        copyProperties(target, source, key -> !"id".equals(key));
    }
}
