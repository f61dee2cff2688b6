/*
 * Reads global boolean switches from the system parameter entity, without any owner filter.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>功能说明:系统参数</p>
 */
public class SysParamsUtil {

    /**
     * @return 订单是否按销售员屏蔽
     */
    public static boolean isOrdershieldbysaler() {
        return getParam("ordershieldbysaler");
    }

    /**
     * @return 是否启用调度（启用时订单不处理库存）
     */
    public static boolean isDispatch() {
        return getParam("isdispatch");
    }

    private static boolean getParam(String field) {
        // An empty filter array reads whichever row queryOne returns first. With no row every
        // switch is false.
        DynamicObject params = QueryServiceHelper.queryOne("mdr_sysparams", field, new QFilter[0]);
        return params != null && params.getBoolean(field);
    }
}
