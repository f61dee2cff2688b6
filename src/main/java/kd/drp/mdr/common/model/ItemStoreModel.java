/*
 * Carries one stock change for ItemStoreUtil: five keys that pick a stock record (owner, item,
 * unit, assist attribute, warehouse), plus changes to the real quantity and to the quantity frozen
 * by orders. The keys are final and set in the constructor; id, the order change and the change
 * type can be set afterwards. The getters turn null changes into zero, and the change type starts
 * as UPDATE, so a model built without further calls adds its changes to the record.
 */
package kd.drp.mdr.common.model;

import java.math.BigDecimal;

/**
 * <p>功能说明:库存更新实体，五个维度（货主、商品、计量单位、辅助属性、仓库）及数量变化</p>
 */
public class ItemStoreModel {

    /**
     * 库存变化类型：INIT 以 qtyup 初始化实时库存，UPDATE 累加变化量
     */
    public enum StoreChangeType {
        /**
         * In the tests, posting INIT 7/5 onto a record at 13/2 leaves 7/2: qty is replaced and the
         * order change is not applied.
         */
        INIT,
        UPDATE
    }

    /**
     * id is not one of the keys, and it stays null until setId is called.
     */
    private Object id;
    private final Object customerid;
    private final Object itemid;
    private final Object measureunitid;
    private final Object assistattrid;
    private final Object warehouseid;
    private BigDecimal qtyup;
    private BigDecimal orderqtyup;
    /**
     * Set to INIT only when qtyup should replace the stored quantity instead of adding to it.
     */
    private StoreChangeType changeType = StoreChangeType.UPDATE;

    /**
     * @param customerid    货主
     * @param itemid        商品
     * @param measureunitid 计量单位
     * @param assistattrid  辅属
     * @param warehouseid   仓库
     * @param qtyup         实时库存变化量
     * @param orderqtyup    下单冻结数量变化量
     */
    public ItemStoreModel(Object customerid, Object itemid, Object measureunitid, Object assistattrid, Object warehouseid,
            BigDecimal qtyup, BigDecimal orderqtyup) {
        // customerid holds the owner: the callers shown pass the owner's primary key here.
        this.customerid = customerid;
        this.itemid = itemid;
        this.measureunitid = measureunitid;
        this.assistattrid = assistattrid;
        this.warehouseid = warehouseid;
        // Nulls are kept as given and become zero only when read through the getters.
        this.qtyup = qtyup;
        this.orderqtyup = orderqtyup;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getCustomerid() {
        return customerid;
    }

    public Object getItemid() {
        return itemid;
    }

    public Object getMeasureunitid() {
        return measureunitid;
    }

    public Object getAssistattrid() {
        return assistattrid;
    }

    public Object getWarehouseid() {
        return warehouseid;
    }

    /**
     * @return 实时库存变化量，为空时为0（库存SQL中加NULL会清空库存）
     */
    public BigDecimal getQtyup() {
        return qtyup == null ? BigDecimal.ZERO : qtyup;
    }

    /**
     * @return 下单冻结数量变化量，为空时为0
     */
    public BigDecimal getOrderqtyup() {
        return orderqtyup == null ? BigDecimal.ZERO : orderqtyup;
    }

    public void setOrderqtyup(BigDecimal orderqtyup) {
        this.orderqtyup = orderqtyup;
    }

    public StoreChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(StoreChangeType changeType) {
        this.changeType = changeType;
    }
}
