package kd.drp.mdr.common.strategy;

/**
 * <p>功能说明:动态对象属性复制策略</p>
 */
public interface DynamicObjectCopyStrategy {

    /**
     * @param key 属性名
     * @return 为<b>Boolean.TRUE</b>时复制该属性
     */
    Object copyWhat(String key);
}
