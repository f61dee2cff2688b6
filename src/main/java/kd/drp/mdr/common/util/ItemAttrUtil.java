/*
 * Lists the assist attribute ids that belong to an item.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>功能说明:商品辅助属性工具类</p>
 */
public class ItemAttrUtil {

    /**
     * @param itemId 商品
     * @return 商品的辅助属性（id）
     */
    public static DynamicObjectCollection getAttrList(Object itemId) {
        // Only the id column is fetched; an item with no attributes gives an empty collection.
        return QueryServiceHelper.query("mdr_assistattr", "id", new QFilter("item", "=", itemId).toArray());
    }
}
