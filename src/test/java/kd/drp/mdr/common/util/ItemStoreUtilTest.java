/*
 * JUnit tests of ItemStoreUtil against stored data, reset by clean before each test. The seed step
 * saves an owner, a unit with precision 2, an item, a stock-keeping business type, and owner
 * parameters that keep stock and check overselling. Tests then add mdr_item_store rows through
 * store and check record creation, batch and summed queries, locking, posting, the oversell check,
 * the stock text and cost-application lookup. Helpers such as save, set, entry, load, count,
 * assertNum and ROUTE come from the statically imported TestData. Tests that change a setting do
 * so through set on the seeded rows.
 */
package kd.drp.mdr.common.util;

import static kd.drp.mdr.common.util.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.CommonUtils;
import kd.drp.mdr.common.model.ItemStoreModel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItemStoreUtilTest {
    /**
     * Reassigned by seed before each test, so no test sees another's objects.
     */
    private DynamicObject owner, unit, item, biztype, params;

    @BeforeEach
    void seed() {
        clean();
        owner = save("mdr_customer", "name", "货主");
        unit = save("bd_measureunits", "name", "个", "precision", 2);
        item = save("mdr_item_info", "name", "商品");
        biztype = save("mdr_biztype", "isupdatestore", true, "enable", true);
        // isupdatestore true lets posting change stock, and isallowover "1" turns the oversell
        // check on. The negative cases flip these with set.
        params = save("mdr_customer_params", "owner", owner, "isupdatestore", true, "isallowover", "1");
    }

    private DynamicObject store(Object qty, Object orderqty, Object... more) {
        // Default key is owner, item and unit with no attribute or warehouse, and status "B". The
        // extra pairs are appended after the defaults, so tests pass item, status, warehouse or
        // assistattr there to replace or add to them.
        Object[] values = {"customer", owner, "item", item, "measureunit", unit, "qty", qty, "orderqty", orderqty, "status", "B"};
        return save("mdr_item_store", Stream.concat(Stream.of(values), Stream.of(more)).toArray());
    }

    private DynamicObject attr(String value) {
        DynamicObject attr = BusinessDataServiceHelper.newDynamicObject("mdr_assistattr");
        // One attrentity row holds the value. The summed and detail queries read it back as
        // assistattr.attrentity.attrvalue.
        entry(attr, "attrentity", "attrvalue", value);
        return set(attr, "item", item);
    }

    private Object[] key(Object measureunit) {
        // Owner, item and the given unit, with null for both the assist attribute and the
        // warehouse.
        return new Object[]{owner.getPkValue(), item.getPkValue(), measureunit, null, null};
    }

    private void post(ItemStoreModel model, Object biztypeId) {
        // The single model is copied into an ArrayList, so the util receives a mutable list.
        ItemStoreUtil.updateItemStore4Bill(new ArrayList<>(List.of(model)), biztypeId);
    }

    private ItemStoreModel model(long qtyup, long orderqtyup) {
        // Assist attribute and warehouse 0L address the records that store saves without those
        // keys.
        return new ItemStoreModel(owner.getPkValue(), item.getPkValue(), unit.getPkValue(), 0L, 0L, BigDecimal.valueOf(qtyup),
                BigDecimal.valueOf(orderqtyup));
    }

    /**
     * Reloads the record, so the assertions see what posting wrote, not the in-memory copy.
     */
    private void assertStore(DynamicObject record, int qty, int orderqty) {
        DynamicObject stored = load(record);
        assertNum(qty, stored.get("qty"));
        assertNum(orderqty, stored.get("orderqty"));
    }

    @Test
    void availableQuantityIsQtyLessOrderQty() {
        store(10, 4);
        // Available is qty less orderqty: 10 − 4 = 6.
        assertNum(6, ItemStoreUtil.queryItemStoreQty(owner.getPkValue(), item.getPkValue(), unit.getPkValue(), null, null));
        // Assist attribute 99 matches no record, so the available quantity is 0.
        assertNum(0, ItemStoreUtil.queryItemStoreQty(owner.getPkValue(), item.getPkValue(), unit.getPkValue(), 99L, null));
    }

    @Test
    void queryItemStoreMakesTheMissingRecordOnce() {
        Object[] k = key(unit.getPkValue());
        // With no record for this key, queryItemStore makes one with status "B" and quantity 0.
        DynamicObject made = ItemStoreUtil.queryItemStore(k[0], k[1], k[2], k[3], k[4]);
        assertEquals("B", made.getString("status"));
        assertNum(0, made.get("qty"));
        // The second call returns the record made by the first, which the count then confirms.
        assertEquals(made.getPkValue(), ItemStoreUtil.queryItemStore(k[0], k[1], k[2], k[3], k[4]).getPkValue());
        assertEquals(1, count("mdr_item_store"));
        // A unit of 0L is a different key, so this gives a separate record, again at zero.
        assertNum(0, ItemStoreUtil.queryItemStore(k[0], k[1], 0L, k[3], k[4]).get("qty"));
    }

    @Test
    void batchQueryMakesTheRecordsThatEntriesLack() {
        // entries (item, no warehouse), twice (milk, W) and (milk, no unit) against records (item, W) and (milk, no warehouse)
        DynamicObject warehouse = save("mdr_warehouse", "name", "仓库");
        DynamicObject milk = save("mdr_item_info", "name", "牛奶");
        DynamicObject stored = store(10, 4, "warehouse", warehouse);
        store(1, 0, "item", milk);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mdr_saleorder");
        entry(order, "itementry", "item", item, "unit", unit);
        entry(order, "itementry", "item", milk, "unit", unit, "entrywarehouse", warehouse);
        entry(order, "itementry", "item", milk, "unit", unit, "entrywarehouse", warehouse);
        entry(order, "itementry", "item", milk);
        // Four entries go in: item without a warehouse, milk with warehouse twice, and milk
        // without a unit.
        List<DynamicObject> records = ItemStoreUtil.queryItemStoreBatch(owner.getPkValue(), order.getDynamicObjectCollection("itementry"));
        // Three records are made, one per distinct missing key, with the repeated milk entry
        // making only one. Together with the two stored records that gives five.
        assertEquals(5, records.size());
        // The records made come first in entry order; index 3 is the stored item record.
        assertEquals(stored.getPkValue(), records.get(3).getPkValue());
        DynamicObject made = records.get(0);
        assertEquals(item.getPkValue(), made.getLong("item_id"));
        assertEquals(0L, made.getLong("warehouse_id"));
        assertEquals(0L, made.getLong("assistattr_id"));
        // qty's scale follows the unit's precision, which is 2 here.
        assertEquals(2, made.getBigDecimal("qty").scale());
        assertEquals(List.of(milk.getPkValue(), warehouse.getPkValue()), List.of(records.get(1).getLong("item_id"), records.get(1).getLong("warehouse_id")));
        // The entry without a unit is keyed with unit 0L, and its qty has scale 0.
        assertEquals(List.of(0L, 0), List.of(records.get(2).getLong("measureunit_id"), records.get(2).getBigDecimal("qty").scale()));
        // A repeat call finds every key already stored, so it makes nothing and the table still
        // holds five rows.
        assertEquals(5, ItemStoreUtil.queryItemStoreBatch(owner.getPkValue(), order.getDynamicObjectCollection("itementry")).size());
        assertEquals(5, count("mdr_item_store"));
    }

    @Test
    void allAttrStoreKeepsOnlyAvailableRecordsUnlessNegativeIsAllowed() {
        // With nothing stored the result is null, not an empty collection.
        assertNull(ItemStoreUtil.queryAllAttrItemStore(owner.getPkValue(), item.getPkValue(), unit.getPkValue(), true));
        DynamicObject available = store(10, 4, "assistattr", attr("红"));
        store(3, 3, "assistattr", attr("蓝"));
        // With negative stock not allowed, only records with something available remain: red (10 −
        // 4 > 0) stays and blue (3 − 3 = 0) is dropped.
        DynamicObjectCollection found = ItemStoreUtil.queryAllAttrItemStore(owner.getPkValue(), item.getPkValue(), unit.getPkValue(), false);
        assertEquals(List.of(available.getPkValue()), CommonUtils.collection2List("id", found));
        // Passing true keeps both attribute records.
        assertEquals(2, ItemStoreUtil.queryAllAttrItemStore(owner.getPkValue(), item.getPkValue(), unit.getPkValue(), true).size());
    }

    @Test
    void sumsOverNormalRecordsPerItemAndUnit() {
        store(10, 4, "assistattr", attr("红"));
        store(3, 3, "assistattr", attr("蓝"));
        // A status "A" record with 50 is left out of every sum below.
        store(50, 0, "status", "A");
        // Sums over the normal records of the item and unit: qty 10 + 3 = 13, orderqty 4 + 3 = 7,
        // usable 13 − 7 = 6.
        DynamicObject sum = ItemStoreUtil.queryItemStoreInfoSum(owner.getPkValue(), item.getPkValue(), unit.getPkValue(), null, null, true).get(0);
        assertNum(13, sum.get("qty"));
        assertNum(7, sum.get("orderqty"));
        assertNum(6, sum.get("usableqty"));

        DynamicObject other = save("mdr_item_info", "name", "商品二");
        store(2, 0, "item", other);
        // One row per item, each carrying its unit in the measureunit column.
        DynamicObjectCollection rows = ItemStoreUtil.queryItemsStoreInfoSum(owner.getPkValue(), Set.of(item.getPkValue(), other.getPkValue()), null, true);
        assertEquals(2, rows.size());
        DynamicObject otherRow = rows.stream().filter(r -> r.get("item").equals(other.getPkValue())).findFirst().get();
        assertNum(2, otherRow.get("usableqty"));
        assertEquals(unit.getPkValue(), otherRow.get("measureunit"));
    }

    @Test
    void detailListsDistinctAttributeValuesInStock() {
        DynamicObject red = attr("红");
        store(10, 4, "assistattr", red);
        // A second red record, in a warehouse and with 5 available, is folded into the same red
        // row.
        store(5, 0, "assistattr", red, "warehouse", save("mdr_warehouse", "name", "仓库"));
        store(3, 3, "assistattr", attr("蓝"));
        // Blue has nothing available, so one row lists red.
        DynamicObjectCollection rows = ItemStoreUtil.queryItemStoreInfoDetail(owner.getPkValue(), item.getPkValue(), unit.getPkValue(), null, null, false);
        assertEquals(1, rows.size());
        assertEquals("红", rows.get(0).get("assistattr.attrentity.attrvalue"));
        assertEquals(unit.getPkValue(), rows.get(0).get("measureunit.id"));
        // Without a unit, one row comes back and it carries no attribute value column.
        rows = ItemStoreUtil.queryItemStoreInfoDetail(owner.getPkValue(), item.getPkValue(), null, null, null, false);
        assertEquals(1, rows.size());
        assertNull(rows.get(0).getDynamicObjectType().getProperty("assistattr.attrentity.attrvalue"));
        assertEquals(unit.getPkValue(), rows.get(0).get("measureunit.id"));
    }

    @Test
    void lockedRecordIsRefusedUntilTheLockingTransactionEnds() throws Exception {
        Object[] k = key(unit.getPkValue());
        // Each call runs in the calling thread's transaction; the single-thread executor runs the
        // competing caller on another thread.
        Callable<Object> lock = () -> ItemStoreUtil.queryItemStoreWithLock(k[0], k[1], k[2], k[3], k[4]).getPkValue();
        ExecutorService other = Executors.newSingleThreadExecutor();
        Object id;
        try (TXHandle tx = TX.requiresNew()) {
            // Inside the new transaction the missing record is made and locked.
            id = lock.call();
            // the other caller's insert of the same record fails
            assertInstanceOf(KDBizException.class, assertThrows(ExecutionException.class, () -> other.submit(lock).get()).getCause());
        }
        // After the first transaction ends, only the record it made is stored.
        assertEquals(1, count("mdr_item_store"));
        // With no lock held, the other thread reads the same record.
        assertEquals(id, other.submit(lock).get());
        try (TXHandle tx = TX.requiresNew()) {
            // Here the record already exists, so the main thread only locks it.
            assertEquals(id, lock.call());
            // The other thread now finds the existing record locked and is refused with a message.
            ExecutionException refused = assertThrows(ExecutionException.class, () -> other.submit(lock).get());
            assertEquals("库存记录被锁请稍后操作", refused.getCause().getMessage());
        }
        other.shutdown();
    }

    @Test
    void postingAddsTheChangesAndFreesTheLockTable() {
        DynamicObject record = store(10, 4);
        // 10 + 3 = 13 and 4 − 2 = 2; afterwards the lock table is empty again.
        post(model(3, -2), biztype.getPkValue());
        assertStore(record, 13, 2);
        assertEquals(0, count("mdr_lock"));

        ItemStoreModel init = model(7, 5);
        init.setChangeType(ItemStoreModel.StoreChangeType.INIT);
        // INIT replaces qty with 7 and ignores orderqtyup 5, leaving orderqty at 2.
        post(init, biztype.getPkValue());
        assertStore(record, 7, 2);
    }

    @Test
    void postingChangesNothingWhereStockIsNotKept() {
        DynamicObject record = store(10, 4);
        // A business type that keeps no stock leaves the record untouched.
        post(model(3, -2), save("mdr_biztype", "isupdatestore", false, "enable", true).getPkValue());
        set(params, "isupdatestore", false);
        // The stock-keeping business type changes nothing once the owner's parameters turn stock
        // keeping off.
        post(model(3, -2), biztype.getPkValue());
        assertStore(record, 10, 4);
    }

    @Test
    void postingFailsWhileTheRecordStaysInTheLockTable() {
        DynamicObject record = store(10, 4);
        // Puts the record's id in t_mdr_lock under entity type "mdr_itemstore" before posting.
        DB.update(ROUTE, "insert into t_mdr_lock(fid, fentitytype) values (?, ?)", record.getPkValue(), "mdr_itemstore");
        // Posting throws while that row is present.
        KDBizException e = assertThrows(KDBizException.class, () -> post(model(3, -2), biztype.getPkValue()));
        assertEquals("插入库存锁失败，建议稍后再试", e.getMessage());
        // The stock is left at 10/4 after the failed post.
        assertStore(record, 10, 4);
    }

    @Test
    void noUpdateBizTypesAreTheEnabledOnesThatKeepNoStock() {
        // The seeded business type keeps stock, so the set starts empty.
        assertTrue(ItemStoreUtil.noUpdateInvBizTypes().isEmpty());
        DynamicObject noStore = save("mdr_biztype", "isupdatestore", false, "enable", true);
        save("mdr_biztype", "isupdatestore", false, "enable", false);
        // Only the enabled type that keeps no stock is returned; the disabled one is left out.
        assertEquals(Set.of(noStore.getPkValue()), ItemStoreUtil.noUpdateInvBizTypes());
    }

    @Test
    void overSellCheckComparesTheAvailableQuantity() {
        store(10, 5);
        Object itemId = item.getPkValue(), ownerId = owner.getPkValue(), unitId = unit.getPkValue();
        // Available is 10 − 5 = 5, so asking for 6 throws.
        KDBizException e = assertThrows(KDBizException.class,
                () -> ItemStoreUtil.isAllowOverStore(itemId, ownerId, null, BigDecimal.valueOf(6), unitId, null));
        assertEquals("库存数量不足！！！", e.getMessage());
        // Asking for exactly 5 passes, so the check allows equality.
        ItemStoreUtil.isAllowOverStore(itemId, ownerId, null, BigDecimal.valueOf(5), unitId, null);
        // with no unit the assist unit's record counts
        ItemStoreUtil.isAllowOverStore(itemId, ownerId, null, BigDecimal.valueOf(5), "", unitId);
        // The box unit has no stock record, so even 1 fails when it is the assist unit.
        Object box = save("bd_measureunits", "name", "箱", "precision", 0).getPkValue();
        assertThrows(KDBizException.class, () -> ItemStoreUtil.isAllowOverStore(itemId, ownerId, null, BigDecimal.ONE, "", box));
        set(params, "isallowover", "0");
        // With isallowover "0" no check is made, and 100 passes.
        ItemStoreUtil.isAllowOverStore(itemId, ownerId, null, BigDecimal.valueOf(100), unitId, null);
    }

    @Test
    void stockTextFollowsTheParentInventoryType() {
        DynamicObject customer = save("mdr_customer", "name", "门店");
        DynamicObject auth = save("mdr_authbiz", "owner", owner, "customer", customer, "parentinvtype", "2");
        Callable<String> text = () -> ItemStoreUtil.getItemStoreInfo(owner.getPkValue(), customer.getPkValue(), item.getPkValue(),
                unit.getPkValue(), null, false);
        try {
            // parentinvtype "2" with no stock gives "无货".
            assertEquals("无货", text.call());
            store(10, 5);
            // With 10 stored and 5 frozen, the text shows the available 5.
            assertEquals("有货（库存5）", text.call());
            set(auth, "parentinvtype", "1");
            // Type "1" reports stock without a quantity.
            assertEquals("有货", text.call());
            set(auth, "parentinvtype", "0");
            // Type "0" gives an empty text.
            assertEquals("", text.call());
        } catch (Exception e) {
            fail(e);
        }
        // A null owner gives "无货".
        assertEquals("无货", ItemStoreUtil.getItemStoreInfo(null, customer.getPkValue(), item.getPkValue(), unit.getPkValue(), null, false));
    }

    @Test
    void costApplicationsWithExecutionRecords() {
        DynamicObject executed = BusinessDataServiceHelper.newDynamicObject("mem_market_cost_apply");
        DynamicObject executedEntry = entry(executed, "entryentity");
        set(executed);
        DynamicObject open = BusinessDataServiceHelper.newDynamicObject("mem_market_cost_apply");
        entry(open, "entryentity");
        set(open);
        // The execute row points at the executed application's entry through costapplyentryid.
        save("mem_marketcostexecute", "costapplyentryid", executedEntry.getPkValue());
        // Primary keys are cast to Long because the method takes an ArrayList of Long.
        ArrayList<Long> ids = new ArrayList<>(List.of((Long) executed.getPkValue(), (Long) open.getPkValue()));
        // Only the application whose entry has an execute row is returned.
        assertEquals(List.of(executed.getPkValue()), ItemStoreUtil.getContianExcuIds(ids));
    }
}
