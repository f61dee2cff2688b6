/*
 * Static helpers for sales-order records. They detect whether an order differs from its stored
 * copy, read or query its three status codes, adjust customer balance and item stock, snapshot an
 * order into a version record, build visibility filters for the current user, and forward rebate
 * and sold-quantity changes. Balance and stock handling compare the order in memory with rows
 * reloaded from the database by its id. They therefore rely on the stored copy still holding the
 * previous values, and must run before the new order is saved. Rebate changes go to a remote
 * RebateService through DispatchServiceHelper.
 */
package kd.drp.mdr.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.handler.BalanceHandler;
import kd.drp.mdr.common.model.ItemStoreModel;
import kd.drp.mdr.common.status.EnumUtil;
import kd.drp.mdr.common.status.SaleOrderPayStatus;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.common.status.SaleOrderSyncStatus;
import kd.drp.mdr.common.strategy.DynamicObjectCopyStrategy;
import kd.drp.mdr.servicehelper.PromotionServiceHelper;

/**
 * <p>功能说明:销售订单公共工具类</p>
 */
public class SaleOrderUtil {
    /**
     * Header field names that isDataChangeWhenDoOperation compares between the order in memory and
     * its stored copy; the static block below fills it with isusebalance and usedbalance.
     */
    private static final List<String> FIELDSNEEDEDCOMPARE4HEAD = new ArrayList<>();
    /**
     * Entry-level field names to compare; while this list is empty, isFields4EntryChange returns
     * false without touching itementry.
     */
    private static final List<String> FIELDSNEEDEDCOMPARE4ENTRY = new ArrayList<>();

    static {
        FIELDSNEEDEDCOMPARE4HEAD.add("isusebalance");
        FIELDSNEEDEDCOMPARE4HEAD.add("usedbalance");
    }

    /**
     * 校验当前从服务端拿到的订单数据与数据库中的是否有变化
     *
     * @param order 从服务端拿到的订单
     * @return 如果有变化，则返回<b>true</b>；否则返回<b>false</b>
     */
    public static boolean isDataChangeWhenDoOperation(DynamicObject order) {
        // Reloads the stored copy using the order's id and its own entity name, so any bill type
        // can be checked; header fields are compared first and the first difference ends the
        // check.
        DynamicObject oldOrder = BusinessDataServiceHelper.loadSingle(order.get("id"), order.getDynamicObjectType().getName());
        if (isFields4HeadChange(order, oldOrder)) {
            return true;
        }
        if (isFields4EntryChange(order, oldOrder)) {
            return true;
        }
        return false;
    }

    /**
     * Walks the header list in order and returns true at the first field whose new and stored
     * values differ according to isValueChange.
     */
    private static boolean isFields4HeadChange(DynamicObject order, DynamicObject oldOrder) {
        if (FIELDSNEEDEDCOMPARE4HEAD.isEmpty()) {
            return false;
        }
        for (String field : FIELDSNEEDEDCOMPARE4HEAD) {
            Object value = order.get(field);
            Object oldValue = oldOrder.get(field);
            if (isValueChange(value, oldValue)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFields4EntryChange(DynamicObject order, DynamicObject oldOrder) {
        if (FIELDSNEEDEDCOMPARE4ENTRY.isEmpty()) {
            return false;
        }
        for (String field : FIELDSNEEDEDCOMPARE4ENTRY) {
            Object value = order.getDynamicObject("itementry").get(field);
            Object oldValue = oldOrder.getDynamicObject("itementry").get(field);
            if (isValueChange(value, oldValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * BigDecimal values are compared with compareTo, so 1.0 and 1.00 count as unchanged; other
     * types use equals. The new value must not be null, because both branches call a method on it.
     */
    private static boolean isValueChange(Object value, Object oldValue) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).compareTo((BigDecimal) oldValue) != 0;
        } else if (!value.equals(oldValue)) {
            return true;
        }
        return false;
    }

    /**
     * 校验单据数据库中状态是否相同
     *
     * @param order  订单动态对象
     * @param aStatus 要校验的状态
     * @return 相同时返回<b>true</b>，不同时返回<b>false</b>
     */
    public static boolean isThisStatus(DynamicObject order, SaleOrderStatus aStatus) {
        // Reads orderstatus from the object as it is in memory and makes no query; the other two
        // overloads do the same with sync and paystatus.
        return EnumUtil.toSaleOrderStatus(order.getString("orderstatus")) == aStatus;
    }

    /**
     * 校验单据数据库中同步状态是否相同
     *
     * @param order  订单动态对象
     * @param aStatus 要校验的状态
     * @return 相同时返回<b>true</b>，不同时返回<b>false</b>
     */
    public static boolean isThisStatus(DynamicObject order, SaleOrderSyncStatus aStatus) {
        return EnumUtil.toOrderSyncStatus(order.getString("sync")) == aStatus;
    }

    /**
     * 校验单据数据库中支付状态是否相同
     *
     * @param order  订单动态对象
     * @param aStatus 要校验的状态
     * @return 相同时返回<b>true</b>，不同时返回<b>false</b>
     */
    public static boolean isThisStatus(DynamicObject order, SaleOrderPayStatus aStatus) {
        return EnumUtil.toOrderPayStatus(order.getString("paystatus")) == aStatus;
    }

    /**
     * 修改<b>调度台订单</b>的<b>货物确认状态</b>
     * <p>过滤条件为<b>调度台订单表体源单id=@{saleorder.id}</b></p>
     *
     * @param saleorder 销售订单
     * @param status    新确认状态
     */
    public static void unWriteDispatchOrderConfirmStatus(DynamicObject saleorder, String status) {
        // Matches dispatch orders by the sales order id as text, sets confirmstatus on every match
        // and saves them all in one call; nothing is saved when none match.
        Object billid = saleorder.get("id");
        QFilter filter = new QFilter("itementry.sourcebillid", "=", billid.toString());
        DynamicObject[] orders = BusinessDataServiceHelper.load("mdr_dispatch_order",
                "id,confirmstatus", filter.toArray());
        if (orders != null && orders.length > 0) {
            for (DynamicObject order : orders) {
                order.set("confirmstatus", status);
            }
            SaveServiceHelper.save(orders);
        }
    }

    /**
     * {@link #unWriteDispatchOrderConfirmStatus(DynamicObject, String)}
     *
     * @param saleorderid 销售订单ID
     * @param status      新确认状态
     */
    public static void unWriteDispatchOrderConfirmStatus(Object saleorderid, String status) {
        // Same as the overload above, but takes the sales order id directly instead of reading it
        // from the object.
        QFilter filter = new QFilter("itementry.sourcebillid", "=", saleorderid.toString());
        DynamicObject[] orders = BusinessDataServiceHelper.load("mdr_dispatch_order",
                "id,confirmstatus", filter.toArray());
        if (orders != null && orders.length > 0) {
            for (DynamicObject order : orders) {
                order.set("confirmstatus", status);
            }
            SaveServiceHelper.save(orders);
        }
    }

    /**
     * 得到销售订单单据的单据状态
     *
     * @param order 销售订单动态数据
     * @return 销售订单单据状态
     */
    public static SaleOrderStatus getOrderStatus(DynamicObject order) {
        return EnumUtil.toSaleOrderStatus(order.getString("orderstatus"));
    }

    /**
     * 得到销售订单单据的支付状态
     *
     * @param order 销售订单动态数据
     * @return 销售订单支付状态
     */
    public static SaleOrderPayStatus getOrderPayStatus(DynamicObject order) {
        return EnumUtil.toOrderPayStatus(order.getString("paystatus"));
    }

    /**
     * 得到销售订单单据的同步状态
     *
     * @param order 销售订单动态数据
     * @return 销售订单同步状态
     */
    public static SaleOrderSyncStatus getOrderSyncStatus(DynamicObject order) {
        return EnumUtil.toOrderSyncStatus(order.getString("sync"));
    }

    /**
     * 查询<b>销售订单多种状态</b>
     *
     * @param aSaleOrderPK 销售订单id
     * @return 一维数组0:单据状态，1:支付状态，2:同步状态
     */
    public static String[] querySaleOrderAllStatus(Object aSaleOrderPK) {
        // One query supplies all three codes; index 0 is orderstatus, 1 is paystatus and 2 is
        // sync, and the typed query methods below depend on that order.
        DynamicObject info = queryAllStatus(aSaleOrderPK);
        return new String[]{info.getString("orderstatus"), info.getString("paystatus"),
                info.getString("sync")};
    }

    /**
     * 查询<b>销售订单单据状态</b>
     *
     * @param aSaleOrderPK 销售订单id
     * @return 单据状态枚举
     */
    public static SaleOrderStatus querySaleOrderStatus(Object aSaleOrderPK) {
        // Each typed query runs its own database read, so asking for all three statuses this way
        // costs three queries; querySaleOrderAllStatus is cheaper when more than one is needed.
        return EnumUtil.toSaleOrderStatus(querySaleOrderAllStatus(aSaleOrderPK)[0]);
    }

    /**
     * 查询<b>销售订单同步状态</b>
     *
     * @param aSaleOrderPK 销售订单id
     * @return 同步状态枚举
     */
    public static SaleOrderSyncStatus querySaleOrderSyncStatus(Object aSaleOrderPK) {
        return EnumUtil.toOrderSyncStatus(querySaleOrderAllStatus(aSaleOrderPK)[2]);
    }

    /**
     * 查询<b>销售订单支付状态</b>
     *
     * @param aSaleOrderPK 销售订单id
     * @return 支付状态枚举
     */
    public static SaleOrderPayStatus querySaleOrderPayStatus(Object aSaleOrderPK) {
        return EnumUtil.toOrderPayStatus(querySaleOrderAllStatus(aSaleOrderPK)[1]);
    }

    /**
     * 查询销售订单所有状态值(单据状态、支付状态、同步状态)
     */
    private static DynamicObject queryAllStatus(Object orderId) {
        // Always queries bbc_saleorder by id, whatever entity the caller uses, and throws a
        // localized KDBizException when no row exists.
        QFilter f = new QFilter("id", "=", orderId);
        DynamicObject info = QueryServiceHelper.queryOne("bbc_saleorder",
                "orderstatus,paystatus,sync", f.toArray());
        if (info == null) {
            throw new KDBizException(ResManager.loadKDString("订单不存在", "SaleOrderUtil_0", "drp-mdr-common"));
        }
        return info;
    }

    /**
     * 处理余额
     *
     * @param order 销售订单动态对象
     */
    public static void handleBalance(DynamicObject order) {
        // Charges or refunds the customer balance for an order. A temporarily saved order is
        // charged its whole usedbalance when it is positive. Otherwise the stored copy is
        // reloaded, and the old and new isusebalance flags choose the action: 1 refunds the old
        // amount, 2 charges the new one, 3 does both. For example, stored 50 on customer A and new
        // 80 on customer B gives updateBalance(A, -50) then updateBalance(B, 80).
        Object ownerPK = DynamicObjectUtils.getDynamicObjectID(order, "owner");
        Object customerPK = DynamicObjectUtils.getDynamicObjectID(order, "customer");
        BigDecimal usedBalance = order.getBigDecimal("usedbalance");

        // A TEMP_SAVE order has never been charged, so there is nothing stored to back out and the
        // full amount applies.
        if (isNeedAllUpdate(order)) {
            if (!isNeedUpdateBalance(order)) {
                return;
            }
            BalanceHandler.updateBalance(ownerPK, customerPK, null, usedBalance);
        } else {
            DynamicObject oldSaleOrder = BusinessDataServiceHelper.loadSingle(order.get("id"),
                    order.getDynamicObjectType().getName());
            // Owner and customer may have changed since the order was stored, so the refund uses
            // the stored ids; a missing reference passes a null id.
            DynamicObject oldOwner = oldSaleOrder.getDynamicObject("owner");
            Object oldOwnerPK = null;
            if (oldOwner != null) {
                oldOwnerPK = oldOwner.get("id");
            }
            DynamicObject oldCustomer = oldSaleOrder.getDynamicObject("customer");
            Object oldCustomerPK = null;
            if (oldCustomer != null) {
                oldCustomerPK = oldCustomer.get("id");
            }
            BigDecimal oldUsedBalance = oldSaleOrder.getBigDecimal("usedbalance");

            // Old flag in bit 0 and new flag in bit 1; 0 means neither order used balance, so no
            // call is made.
            int balanceUseInfo = info4IsUseBalance(order, oldSaleOrder);
            if (balanceUseInfo == 0) {
                return;
            }

            if (balanceUseInfo == 1) {
                BalanceHandler.updateBalance(oldOwnerPK, oldCustomerPK, null, oldUsedBalance.negate());
            } else if (balanceUseInfo == 2) {
                BalanceHandler.updateBalance(ownerPK, customerPK, null, usedBalance);
            } else if (balanceUseInfo == 3) {
                // The old amount is backed out before the new one is applied, so a change of
                // customer or amount ends with only the new charge in place.
                BalanceHandler.updateBalance(oldOwnerPK, oldCustomerPK, null, oldUsedBalance.negate());
                BalanceHandler.updateBalance(ownerPK, customerPK, null, usedBalance);
            }
        }
    }

    /**
     * Backs out the current order's usedbalance by passing its negation for the current owner and
     * customer; nothing happens unless usedbalance is above zero, and a missing owner or customer
     * passes a null id.
     */
    public static void handleBalance4UnSubmit(DynamicObject order) {
        if (!isNeedUpdateBalance(order)) {
            return;
        }

        DynamicObject owner = order.getDynamicObject("owner");
        Object ownerPK = null;
        if (owner != null) {
            ownerPK = owner.get("id");
        }
        DynamicObject customer = order.getDynamicObject("customer");
        Object customerPK = null;
        if (customer != null) {
            customerPK = customer.get("id");
        }
        BigDecimal usedBalance = order.getBigDecimal("usedbalance");
        BalanceHandler.updateBalance(ownerPK, customerPK, null, usedBalance.negate());
    }

    /**
     * 通过位运算计算使用余额信息
     * <pr>新数据高位，旧数据低位</pr>
     * <pr>信息使用方法：
     * <ul>
     * <li>info & 1 = 1时,旧订单对应会员使用了余额,下同</li>
     * <li>info & 2 = 2时,新订单对应会员使用了余额,下同</li>
     * <li>info & 3 = 3时,新旧都使用了,下同</li>
     * <li>info & 3 = 0时,都没使用,下同</li>
     * </ul>
     * </pr>
     *
     * @param order       当前订单
     * @param oldSaleOrder 数据库中读取的订单
     * @return info,用于判断的信息
     */
    private static int info4IsUseBalance(DynamicObject order, DynamicObject oldSaleOrder) {
        int oldInfo = 0;
        int newInfo = 0;

        if (oldSaleOrder.getBoolean("isusebalance")) {
            oldInfo = 1;
        }

        if (order.getBoolean("isusebalance")) {
            newInfo = 1;
        }
        // Old flag in bit 0, new flag in bit 1, so the result is 0 to 3. Old order used balance
        // and new does not gives 1; new only gives 2; both give 3.
        return (newInfo << 1) + oldInfo;
    }

    /**
     * 判断订单余额是否全部更新
     * <pr>当订单是<b>暂存</b>状态时，订单余额需要全部更新</pr>
     *
     * @param order 单据
     * @return 为<b>true</b>时，需全量更新；否则不需要
     */
    private static boolean isNeedAllUpdate(DynamicObject order) {
        // Only the TEMP_SAVE flag string selects the full update; orderstatus must not be null
        // because equals is called on it.
        String orderStatus = order.getString("orderstatus");
        return orderStatus.equals(SaleOrderStatus.TEMP_SAVE.getFlagStr());
    }

    /**
     * 判断订单是否需要更新余额
     *
     * @param order 单据
     * @return 为<b>true</b>时，需更新；否则不需要
     */
    public static boolean isNeedUpdateBalance(DynamicObject order) {
        // Strictly positive amounts need an update, so zero or a negative value returns false;
        // usedbalance must not be null.
        BigDecimal usedbalance = order.getBigDecimal("usedbalance");
        return usedbalance.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * 整个订单的库存正向处理过程
     *
     * @param order 对象
     */
    public static void handleStoreForward(DynamicObject order) {
        // Stock is skipped entirely when the dispatch system parameter is on; otherwise the whole
        // list for the order goes to ItemStoreUtil in one call, together with the order's biztype
        // id, which must be set.
        if (!needHandleStore4Order()) {
            return;
        }

        List<ItemStoreModel> stores = createItemStoreContrastOldData(order);
        Object biztypeid = order.getDynamicObject("biztype").get("id");
        ItemStoreUtil.updateItemStore4Bill(stores, biztypeid);
    }

    /**
     * 判断销售订单是否处理库存
     *
     * @return true: 订单要处理库存, false: 订单不用处理库存
     */
    private static boolean needHandleStore4Order() {
        // Returns the inverse of SysParamsUtil.isDispatch, so dispatch mode and order stock
        // handling exclude each other.
        return !SysParamsUtil.isDispatch();
    }

    /**
     * 订单的库存反向处理过程
     *
     * @param order 对象
     */
    public static void handleStoreReverse(DynamicObject order) {
        // Reverses stock using the stored entries rather than the ones in memory. Each
        // non-combination line becomes one model with its orderqtyup negated, and all are sent in
        // one call. Biztype and owner must be set on the order.
        if (!needHandleStore4Order()) {
            return;
        }

        Object biztypeid = order.getDynamicObject("biztype").get("id");
        Object ownerId = order.getDynamicObject("owner").get("id");
        DynamicObjectCollection entrys = queryOldEntrys(order);
        int len = entrys.size();
        List<ItemStoreModel> stores = new ArrayList<>(len);
        ItemStoreModel store = null;
        for (int i = 0; i < len; i++) {
            DynamicObject oldEntry = entrys.get(i);
            // queryOldEntrys selects entrytype only when the entry type declares it, so the
            // combination filter runs only when that column is present in the row.
            if (oldEntry.getDynamicObjectType().getProperty("itementry.entrytype") != null) {
                Object entrytype = oldEntry.get("itementry.entrytype");
                if (SaleOrderEntryType.COMBINATION.getFlagStr().equals(entrytype)) {
                    /**
                     * 已转分发的组合品 不处理库存
                     */
                    continue;
                }
            }
            store = createItemStoreModelFromOldEntry(ownerId, oldEntry);
            reverseItemStore(store);
            stores.add(store);
        }
        ItemStoreUtil.updateItemStore4Bill(stores, biztypeid);
    }

    /**
     * 参照原来单据处理库存
     *
     * @param order 单据
     * @return 库存处理模型
     */
    private static List<ItemStoreModel> createItemStoreContrastOldData(DynamicObject order) {
        // For an order in CHANGING status the list starts with one model per stored
        // non-combination line, each with orderqtyup negated, followed by one model per current
        // non-combination line; any other status gets only the current lines. The status is read
        // from the object in memory.
        Object ownerId = order.getDynamicObject("owner").get("id");
        List<ItemStoreModel> stores = new ArrayList<>();

        if (isThisStatus(order, SaleOrderStatus.CHANGING)) {
            DynamicObjectCollection oldEntrys = queryOldEntrys(order);
            int oldLen = oldEntrys.size();
            ItemStoreModel store = null;
            for (int i = 0; i < oldLen; i++) {
                DynamicObject oldEntry = oldEntrys.get(i);
                if (oldEntry.getDynamicObjectType().getProperty("itementry.entrytype") != null) {
                    Object entrytype = oldEntry.get("itementry.entrytype");
                    if (SaleOrderEntryType.COMBINATION.getFlagStr().equals(entrytype)) {
                        /**
                         * 已转分发的组合品 不处理库存
                         */
                        continue;
                    }
                }
                store = createItemStoreModelFromOldEntry(ownerId, oldEntry);
                reverseItemStore(store);
                stores.add(store);
            }
        }

        // Current lines are read from the in-memory collection, so unsaved edits are what gets
        // applied.
        DynamicObjectCollection entrys = order.getDynamicObjectCollection("itementry");
        int newLen = entrys.size();
        for (int i = 0; i < newLen; i++) {
            DynamicObject entry = entrys.get(i);
            // Entry objects carry plain property names, unlike the flattened query rows, which use
            // the itementry. prefix; combination lines are left out of stock here too.
            if (entry.getDynamicObjectType().getProperty("entrytype") != null) {
                Object entrytype = entry.get("entrytype");
                if (SaleOrderEntryType.COMBINATION.getFlagStr().equals(entrytype)) {
                    /**
                     * 已转分发的组合品 不处理库存
                     */
                    continue;
                }
            }
            stores.add(createItemStoreModel(ownerId, entry));
        }

        return stores;
    }

    /**
     * Returns one flat row per stored entry line of this order, with fields named itementry.*,
     * read from the same entity the order belongs to.
     */
    private static DynamicObjectCollection queryOldEntrys(DynamicObject order) {
        QFilter f = new QFilter("id", "=", order.get("id"));
        // itementry.entrytype 组合品分发标识
        StringBuilder selectFields = new StringBuilder("itementry.id,itementry.item,itementry.unit,itementry.entrywarehouse,itementry.assistattr,itementry.qty");
        // entrytype is added to the select list only when the order's entry type has that
        // property, so entity types without it can still be queried.
        if (order.getDynamicObjectCollection("itementry").getDynamicObjectType().getProperty("entrytype") != null) {
            selectFields.append(",itementry.entrytype");
        }
        return QueryServiceHelper.query(order.getDynamicObjectType().getName(),
                selectFields.toString(), f.toArray());
    }

    /**
     * Query rows already hold plain ids, so no reference objects are dereferenced. A null
     * assistattr becomes 0L to match createItemStoreModel, and the warehouse is passed exactly as
     * the query returns it.
     */
    private static ItemStoreModel createItemStoreModelFromOldEntry(Object ownerId, DynamicObject entry) {
        Object itemId = entry.get("itementry.item");
        Object measureunitId = entry.get("itementry.unit");
        Object assistattrId = entry.get("itementry.assistattr");
        if (assistattrId == null) {
            assistattrId = 0L;
        }
        Object warehouseId = entry.get("itementry.entrywarehouse");
        BigDecimal qty = entry.getBigDecimal("itementry.qty");
        return new ItemStoreModel(ownerId, itemId, measureunitId, assistattrId, warehouseId,
                null, qty);
    }

    /**
     * Item and unit must be set on the entry because their ids are read without a null check; a
     * missing assistattr or warehouse defaults to 0L.
     */
    private static ItemStoreModel createItemStoreModel(Object ownerId, DynamicObject entry) {
        Object itemId = entry.getDynamicObject("item").get("id");
        Object measureunitId = entry.getDynamicObject("unit").get("id");
        Object assistattrId = 0L;
        DynamicObject assistattr = entry.getDynamicObject("assistattr");
        if (assistattr != null) {
            assistattrId = assistattr.get("id");
        }
        Object warehouseId = 0L;
        DynamicObject entrywarehouse = entry.getDynamicObject("entrywarehouse");
        if(entrywarehouse != null) {
            warehouseId = entrywarehouse.get("id");
        }
        //此处销售订单只考虑基本单位，暂时未做辅助单位数量同步更新
        BigDecimal qty = entry.getBigDecimal("qty");
        return new ItemStoreModel(ownerId, itemId, measureunitId, assistattrId, warehouseId,
                null, qty);
    }

    /**
     * 反向处理库存
     *
     * @param store 库存处理模型
     */
    private static void reverseItemStore(ItemStoreModel store) {
        // Negates orderqtyup in place on the same model that the caller then adds to its list.
        store.setOrderqtyup(store.getOrderqtyup().negate());
    }

    /**
     * 保存原版本。
     *
     * @param oldData 原始数据
     * @return 返回新版本样式数据
     */

    public static DynamicObject saveVersion(DynamicObject oldData) {
        // Copies the given order into a new mdr_saleorder_version record, saves it at once and
        // returns it; saveNewVersion below does the same with bbc_saleorder_version.
        DynamicObject orderVersion = BusinessDataServiceHelper.newDynamicObject("mdr_saleorder_version");
        createDatas(orderVersion, oldData);
        SaveServiceHelper.save(orderVersion.getDataEntityType(), new Object[]{orderVersion});
        return orderVersion;
    }

    /**
     * 保存新版本。
     *
     * @param oldData 原始数据
     * @return 返回新版本样式数据
     */

    public static DynamicObject saveNewVersion(DynamicObject oldData) {
        DynamicObject orderVersion = BusinessDataServiceHelper.newDynamicObject("bbc_saleorder_version");
        createDatas(orderVersion, oldData);
        SaveServiceHelper.save(orderVersion.getDataEntityType(), new Object[]{orderVersion});
        return orderVersion;
    }

    /**
     * Copies header properties through a strategy that filters keys, then stamps audit fields and
     * copies entry lines; the copy must come first, or it would overwrite the stamped values.
     */
    private static void createDatas(DynamicObject orderVersion, final DynamicObject oldData) {
        DynamicObjectUtils.copyProperties(orderVersion, oldData, new DynamicObjectCopyStrategy() {
            @Override
            public Object copyWhat(String key) {
                // For a dpa_purorder source, signstatus is also excluded, so the version keeps its
                // own default for that field.
                if (oldData.getDynamicObjectType().getName().equalsIgnoreCase("dpa_purorder")){
                    switch (key) {
                        case "signstatus":
                            return false;
                    }
                }
                // id is excluded so the version keeps its own key; itementry, recordtime,
                // saleorderid and recorduser are filled by this method after the copy.
                switch (key) {
                    case "id":
                    case "itementry":
                    case "recordtime":
                    case "saleorderid":
                    case "recorduser":
                    case "recorduser_id":
                        return false;
                    default:
                        return true;
                }
            }
        });
        orderVersion.set("recordtime", new Date());
        orderVersion.set("recorduser", UserUtil.getUserID());
        // Links the version back to its source by the source id.
        orderVersion.set("saleorderid", oldData.get("id"));
        createEntrys(orderVersion, oldData);
    }

    /**
     * Builds a new row of the version's own entry type for each source line and copies it without
     * its id, keeping the source order; a source with no lines gives a version with no lines.
     */
    private static void createEntrys(DynamicObject orderVersion, DynamicObject oldData) {
        DynamicObjectCollection itemEntry = orderVersion.getDynamicObjectCollection("itementry");
        DynamicObjectCollection oldEntrys = oldData.getDynamicObjectCollection("itementry");
        DynamicObjectType entryType = itemEntry.getDynamicObjectType();
        DynamicObject entry = null;
        int len = oldEntrys.size();
        for (int i = 0; i < len; i++) {
            entry = new DynamicObject(entryType);
            DynamicObjectUtils.copyPropertiesWithOutId(entry, oldEntrys.get(i));
            itemEntry.add(entry);
        }
    }

    /**
     * 判断当前订单是否生成应收应付欠款
     *
     * @param order 销售订单
     * @return 为<b>true</b>时，已生成欠款单；否则未生成
     */
    public static boolean isMoneyDebt(DynamicObject order) {
        // A null order or a null primary key returns false without a query. Otherwise
        // mdr_money_debt is searched for a row whose ordernumber equals the order's primary key as
        // text, and any match returns true.
        boolean isDebt = false;
        String ordernumberStr = "";
        if ((order == null) || (order.getPkValue() == null)) {
            return isDebt;
        }
        ordernumberStr = order.getPkValue().toString();
        QFilter filter = new QFilter("ordernumber", "=", ordernumberStr);
        DynamicObject debtInfo = BusinessDataServiceHelper.loadSingle("mdr_money_debt", "id,ordernumber", filter.toArray());
        if (debtInfo != null) {
            isDebt = true;
        }
        return isDebt;
    }

    /**
     * 获取<b>当前用户</b>在<b>销售员</b>维度看到的销售订单
     *
     * @param aOwnerId 经营组织id
     * @return 过滤器
     */
    public static QFilter getSaleOrderSalerFilter(Object aOwnerId) {
        // Always restricts to the given owner. A saler sees only orders where they are the saler
        // when the shield-by-saler parameter is on; otherwise they see orders of their assigned
        // customers. A non-saler sees orders in their regions and all sub-regions. An empty
        // customer or region set adds no further condition, leaving only the owner filter.
        QFilter f = new QFilter("owner", "=", aOwnerId);
        if (UserUtil.isSaler(aOwnerId)) {
            Object userId = UserUtil.getUserID();
            if (SysParamsUtil.isOrdershieldbysaler()) {
                f.and("saler", "=", userId);
            } else {
                Set<Object> customers = CustomerSalerUtil.queryCustomerPKBySaler(aOwnerId, userId);
                if (!customers.isEmpty()) {
                    f.and("customer", "in", customers);
                }
            }
        } else {
            Set<Object> regionIds = UserUtil.queryUserRegionsWithAllSubs(aOwnerId);
            if (!regionIds.isEmpty()) {
                f.and("region", "in", regionIds);
            }
        }
        return f;
    }

    /**
     * <pre>
     * 获取<b>当前用户</b>在<b>销售员</b>维度看到的销售订单
     * </pre>
     *
     * @param ownerIds 经营组织id
     * @return 过滤器
     */
    public static QFilter getSaleOrderSalerFilter(List<Object> ownerIds) {
        // Builds a map from owner id to the issaler flag, taken from the user-info rows, and the
        // assigned customer sets per owner, then combines them in getRetFilter.
        Object userid = UserUtil.getUserID();
        Map<Object, DynamicObject> queryuserInfos = UserUtil.queryUserInfo(ownerIds);
        Map<Object, Boolean> salerInfo = new HashMap<>(queryuserInfos.size());
        for (DynamicObject queryuserinfo : queryuserInfos.values()) {
            salerInfo.put(queryuserinfo.get("owner.id"), queryuserinfo.getBoolean("issaler"));
        }
        Map<Object, Set<Object>> queryCustomerInfos = CustomerSalerUtil.queryCustomerPKBySaler(ownerIds, userid);
        return getRetFilter(ownerIds, userid, salerInfo, queryCustomerInfos);
    }


    public static QFilter getSaleOrderSalerFilter(List<Object> ownerIds,boolean ignoreEnable) {
        Object userid = UserUtil.getUserID();
        Map<Object, DynamicObject> queryuserInfos = UserUtil.queryUserInfo(ownerIds);
        Map<Object, Boolean> salerInfo = new HashMap<>(queryuserInfos.size());
        for (DynamicObject queryuserinfo : queryuserInfos.values()) {
            salerInfo.put(queryuserinfo.get("owner.id"), queryuserinfo.getBoolean("issaler"));
        }
        Map<Object, Set<Object>> queryCustomerInfos;
        // ignoreEnable selects the three-argument customer query; the rest matches the overload
        // above.
        if(ignoreEnable){
            queryCustomerInfos = CustomerSalerUtil.queryCustomerPKBySaler(ownerIds, userid,true);
        }else {
            queryCustomerInfos = CustomerSalerUtil.queryCustomerPKBySaler(ownerIds, userid);
        }
        return getRetFilter(ownerIds, userid, salerInfo, queryCustomerInfos);
    }

    /**
     * ORs one clause per owner. A saler owner gets saler = user, or customer in their set, each
     * ANDed with owner = that id. Owners left without a clause are grouped into one owner in set
     * clause. For example, A as saler with shield on and B as non-saler gives (saler = u AND owner
     * = A) OR owner in {B}. Non-saler owners get no region condition here, and an empty owner list
     * returns null.
     */
    private static QFilter getRetFilter(List<Object> ownerIds, Object userid, Map<Object, Boolean> salerInfo, Map<Object, Set<Object>> queryCustomerInfos) {
        QFilter retFilter = null;
        Set<Object> set = new HashSet<>();
        QFilter tempFilter = null;
        for (Object ownerId : ownerIds) {
            tempFilter = null;
            // An owner for whom the user has no user-info record counts as not a saler.
            if (Boolean.TRUE.equals(salerInfo.get(ownerId))) {
                if (SysParamsUtil.isOrdershieldbysaler()) {
                    tempFilter = new QFilter("saler", "=", userid);
                } else {
                    Object orderCustomers = queryCustomerInfos.get(ownerId);
                    if (orderCustomers != null) {
                        tempFilter = new QFilter("customer", "in", orderCustomers);
                    }
                }
            }

            if (tempFilter == null) {
                set.add(ownerId);
            } else {
                tempFilter.and(new QFilter("owner", "=", ownerId));
            }

            // retFilter stays null until the first owner that produced a clause, so it begins from
            // that owner's clause.
            if (retFilter == null) {
                retFilter = tempFilter;
            } else {
                retFilter.or(tempFilter);
            }
        }
        // The grouped owner clause is ORed on at the end, or becomes the whole filter when no
        // owner produced its own clause.
        if (!set.isEmpty()) {
            if (retFilter == null) {
                retFilter = new QFilter("owner", "in", set);
            } else {
                retFilter.or("owner", "in", set);
            }
        }
        return retFilter;
    }

    /**
     * 更新返点账户(审核成功后)
     */
    public static void handleRebate4EndAudit(DynamicObject[] orders) {
        // Audit, unaudit and unsubmit all send the remote service a JSON array of ids; only the
        // method name differs.
        handleRebate4Op(orders, "handleAccount4OrderAudit");
    }

    /**
     * 更新返点账户(反审核后)
     */
    public static void handleRebate4EndUnAudit(DynamicObject[] orders) {
        handleRebate4Op(orders, "handleAccount4OrderUnAudit");
    }

    /**
     * 更新返点账户(撤回后)
     */
    public static void handleRebate4EndUnSubmit(DynamicObject[] orders) {
        handleRebate4Op(orders, "handleAccount4OrderUnSubmit");
    }

    /**
     * 更新返点账户(提交后)
     */
    public static void handleRebate4EndSubmit(DynamicObject[] orders) {
        // Submit sends full rebate details rather than ids, and only for orders whose usedrebate
        // is above zero; when no order qualifies, no remote call is made. usedrebate must not be
        // null on any order.
        JSONArray jsonOrders = new JSONArray();
        for (DynamicObject order : orders) {
            if (order.getBigDecimal("usedrebate").compareTo(BigDecimal.ZERO) > 0) {
                jsonOrders.add(createJsonRebateInfo(order));
            }
        }
        if (!jsonOrders.isEmpty()) {
            DispatchServiceHelper.invokeBizService("drp", "drm", "RebateService",
                    "handleAccount4OrderSubmit",
                    new Object[]{jsonOrders.toJSONString()});
        }
    }

    /**
     * The id goes in as text while owner, customer, currency and rebateaccounttype go in as raw
     * ids; all four references must be set on the order.
     */
    private static Object createJsonRebateInfo(DynamicObject order) {
        JSONObject json = new JSONObject();
        json.put("id", order.get("id").toString());
        json.put("billno", order.getString("billno"));
        json.put("owner", order.getDynamicObject("owner").get("id"));
        json.put("customer", order.getDynamicObject("customer").get("id"));
        json.put("currency", order.getDynamicObject("currency").get("id"));
        json.put("rebateaccounttype", order.getDynamicObject("rebateaccounttype").get("id"));
        json.put("usedrebate", order.getBigDecimal("usedrebate"));
        return json;
    }

    /**
     * The remote method receives one argument, the id array as JSON text, for example
     * ["101","102"]; an empty array skips the call.
     */
    private static void handleRebate4Op(DynamicObject[] orders, String methodName) {
        JSONArray ids = getUsedRebateOrderIdsStr(orders);
        if (ids.isEmpty()) {
            return;
        }

        DispatchServiceHelper.invokeBizService("drp", "drm", "RebateService", methodName, new Object[]{ids.toString()});
    }

    /**
     * 获取使用了返点金额的订单的 id 字符串
     */
    private static JSONArray getUsedRebateOrderIdsStr(DynamicObject[] orders) {
        // An empty input returns an empty array, which handleRebate4Op treats as nothing to send.
        JSONArray ids = new JSONArray();
        if (orders.length == 0) {
            return ids;
        }

        for (DynamicObject order : orders) {
            if (order.getBigDecimal("usedrebate").compareTo(BigDecimal.ZERO) > 0) {
                ids.add(order.get("id").toString());
            }
        }
        return ids;
    }

    /**
     * 反审核后还原商品已销数量并回滚促销限量
     */
    public static void handleAfterUnAudit(DynamicObject[] datas) {
        // For each order, the items' sold quantities are restored first, then the promotion limits
        // for that order are rolled back, passing its primary key and false.
        for (int i = 0; i < datas.length; i++) {
            recordItemInfo(datas[i]);
            PromotionServiceHelper.rollbackLimit(datas[i].getPkValue(), false);
        }
    }

    /**
     * 反审核时商品的已销数量还原
     *
     * @param order 单据
     */
    private static void recordItemInfo(DynamicObject order) {
        // For every non-combination line, loads the item-info record whose id is the line's item
        // id and subtracts baseqty from saleqty and assistqty from assistsaleqty, treating null
        // values as zero. For example, saleqty 30 with baseqty 5 becomes 25, and updatetime is set
        // to now.
        DynamicObjectCollection itementry = order.getDynamicObjectCollection("itementry");
        for (DynamicObject entry : itementry) {
            Object entrytype = entry.get("entrytype");
            if (SaleOrderEntryType.COMBINATION.getFlagStr().equals(entrytype)) {
                continue;
            }
            BigDecimal baseqty = (BigDecimal) entry.get("baseqty");
            BigDecimal assistqty = (BigDecimal) entry.get("assistqty");

            if (baseqty == null) {
                baseqty = BigDecimal.ZERO;
            }
            if (assistqty == null) {
                assistqty = BigDecimal.ZERO;
            }

            DynamicObject item = (DynamicObject) entry.get("item");
            Object itemId = item.get("id");
            DynamicObject itemInfo = BusinessDataServiceHelper.loadSingle(itemId, "mdr_item_info",
                    "id,isassistorder,assistsaleqty,saleqty,updatetime");
            BigDecimal saleqty = BigDecimal.ZERO;
            if (itemInfo.get("saleqty") != null) {
                saleqty = (BigDecimal) itemInfo.get("saleqty");
            }
            itemInfo.set("saleqty", saleqty.subtract(baseqty));

            BigDecimal assistsaleqty = BigDecimal.ZERO;
            if (itemInfo.get("assistsaleqty") != null) {
                assistsaleqty = itemInfo.getBigDecimal("assistsaleqty");
            }
            itemInfo.set("assistsaleqty", assistsaleqty.subtract(assistqty));
            itemInfo.set("updatetime", new Date());

            // Each line is saved in its own new transaction, separate from the caller's. Because
            // the record is reloaded for every line, two lines for the same item both subtract. A
            // failed save marks that transaction for rollback and rethrows, which stops the
            // remaining lines.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{itemInfo});
                } catch (Throwable error) {
                    h.markRollback();
                    throw error;
                }
            }
        }
    }
}
