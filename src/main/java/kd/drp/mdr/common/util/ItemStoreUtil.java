/*
 * Reads, creates and changes stock records in the mdr_item_store entity, each keyed by owner
 * (customer), item, measure unit, auxiliary attribute and warehouse. Single lookups go through
 * queryRecord, and when no record exists a zero-quantity record is saved (insertRecord, or
 * buildMyStoreDyns for a whole bill) and then read again. updateItemStore drops models whose owner
 * does not update stock and resolves each model's record id through queryItemStore. Under a
 * distributed lock it waits for and writes rows in t_mdr_lock, then applies batched SQL changes
 * and deletes those rows in a finally block. The other methods build filters and grouped sums,
 * turn availability into display text, and read apply ids from the cost tables.
 */
package kd.drp.mdr.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.CommonUtils;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.common.model.ItemStoreModel;

import org.apache.log4j.Logger;

/**
 * 
 * <pre>
 * <b>ItemStoreUtil</b>
 * <b>描述</b>：库存工具类
 * <pre>
 * <b>@ClassName ItemStoreUtil</b>
 */
public class ItemStoreUtil {
    /**
     * Used for the duplicate-insert case in queryItemStore, an interrupted spin sleep, and
     * lock-table insert or delete failures; only the duplicate case is not rethrown.
     */
    private static final Logger     log               = Logger.getLogger(ItemStoreUtil.class);
    /**
     * 默认MDR路由DB
     */
    private static final DBRoute    MDR_DBROUTE       = new DBRoute("mdr");

    /**
     * 动态锁
     */
    private static final String     DLOCK_KEY         = "/drp/mdr/itemstore";

    /**
     * 正常状态
     */
    private static final char       STATUS_NORMAL     = 'B';
    /**
     * 冻结状态
     */
    @SuppressWarnings("unused")
    private static final char       STATUS_FROZEN     = 'A';

    /**
     * <li>动态锁自旋次数</li>
     * <li>不等于0时获取锁失败需要自旋重试，等于0时，只尝试一次获取锁的操作。</li>
     */
    private static final int        SPIN_TIMES        = 3;

    /**
     * 自旋等待时间
     */
    private static final int        SPIN_TIMEWAIT     = 1000;

    /**
     * 动态锁超时时间|ms
     */
    private static final int        DLOCK_TIME        = 5000;

    /**
     * 初始化库存SQL
     */
    private static String           initStoreSql      = "update t_mdr_itemstore set fqty = ? where fid = ?";

    /**
     * 更新库存SQL
     */
    private static String           updateStoreSql    = "update t_mdr_itemstore set fqty = fqty + ? , forderqty = forderqty + ? where fid = ?";

    /**
     * 根据授权业务信息为单据查询库存可用数量
     * 可用数量 = 实时库存-实时下单冻结数量
     * 
     * @param customerid
     *            货主id
     * @param itemid
     *            物料id
     * @param measureunitid
     *            计量单位id
     * @param assistattrid
     *            辅助属性id
     * @param warehouseid
     *            仓库id
     * @return 实时可用库存
     */
    public static BigDecimal queryItemStoreQty(Object customerid, Object itemid, Object measureunitid, Object assistattrid, Object warehouseid) {
        // A missing record counts as zero stock here, and nothing is inserted, unlike
        // queryItemStore.
        DynamicObject itemStore = ItemStoreUtil.queryRecord(customerid, itemid, measureunitid, assistattrid, warehouseid);
        if (itemStore == null) {
            return BigDecimal.ZERO;
        }
        // Available amount is qty minus orderqty, with a null value read as zero; e.g. qty 10 and
        // orderqty 3 give 7, and orderqty 12 gives -2, so the result can be negative.
        BigDecimal qty = itemStore.getBigDecimal("qty");
        BigDecimal orderqty = itemStore.getBigDecimal("orderqty");
        qty = qty == null ? BigDecimal.ZERO : qty;
        orderqty = orderqty == null ? BigDecimal.ZERO : orderqty;
        return qty.subtract(orderqty);
    }
    
    /**
     * 根据属性值获取库存记录信息
     * 
     * @param customerid 货主
     * @param itemid     物料
     * @param measureunitid 计量单位
     * @param assistattrid 辅属
     * @param warehouseid 仓库
     * @return 库存记录信息，如果没有，自动插入隐式库存记录
     */
    public static DynamicObject queryItemStore(Object customerid, Object itemid, Object measureunitid, Object assistattrid, Object warehouseid) {
        DynamicObject itemStore = ItemStoreUtil.queryRecord(customerid, itemid, measureunitid, assistattrid, warehouseid);
        if (itemStore == null) {
            // The insert runs in its own new transaction, so a failed insert is rolled back alone
            // and the caller's transaction is not marked for rollback.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    /*插入隐式库存记录（库存数量为0）*/
                    itemStore = ItemStoreUtil.insertRecord(customerid, itemid, measureunitid, assistattrid, warehouseid);
                } catch (Exception e) {
                    // Any exception from the insert is taken as a record already saved by another
                    // caller; it is logged at info level, rolled back and not rethrown.
                    log.info("已存在相同库存记录，插入库存数据失败");
                    txHandle.markRollback();
                }
            }
            // The record is read again whether or not the insert worked, so the result is whatever
            // is stored, including a row another caller inserted; it stays null only if the insert
            // failed and no matching row exists.
            itemStore = ItemStoreUtil.queryRecord(customerid, itemid, measureunitid, assistattrid, warehouseid);
        }
        return itemStore;
    }

    /**
     * 批量查询明细库存，如果数据库里没，自动插入隐式库存记录
     * @param ownerId
     * @param itemEntryCollection
     * @return
     */
    public static List<DynamicObject> queryItemStoreBatch(Object ownerId,DynamicObjectCollection itemEntryCollection) {

        // Four parallel lists hold one id per bill row, with 0 for an empty dimension; repeats are
        // kept and only feed the IN filter.
        List<Long> itemIds = new ArrayList<>();
        List<Long> unitIds = new ArrayList<>();
        List<Long> assistAttrIds = new ArrayList<>();
        List<Long> warehouseIds = new ArrayList<>();

        for (DynamicObject itemEntry : itemEntryCollection) {
            itemIds.add((itemEntry.getDynamicObject("item") != null)?itemEntry.getDynamicObject("item").getLong("id"):0L);
            unitIds.add((itemEntry.getDynamicObject("unit") != null)?itemEntry.getDynamicObject("unit").getLong("id"):0L);
            assistAttrIds.add((itemEntry.getDynamicObject("assistattr")  != null)?itemEntry.getDynamicObject("assistattr").getLong("id"):0L);
            warehouseIds.add((itemEntry.getDynamicObject("entrywarehouse")  != null)?itemEntry.getDynamicObject("entrywarehouse").getLong("id"):0L);
        }
        // Each dimension is matched on its own with IN, so the load can also return records whose
        // combination no single row uses; findNotExist later checks the exact four-id combination
        // per row.
        QFilter filter = new QFilter("customer", "=", ownerId);
        filter.and("item", "in", itemIds);
        /*都可能为0:一率按0查询，0的意义就是无值*/
        filter.and("measureunit", "in", unitIds);
        filter.and("warehouse", "in", warehouseIds);
        filter.and("assistattr", "in", assistAttrIds);

        DynamicObject[] myStoreDynFromDB = BusinessDataServiceHelper.load("mdr_item_store",
                "id,number,customer,item,assistattr,measureunit,warehouse,qty,orderqty,status", filter.toArray());
        // Newly saved records come first in the result, followed by the loaded ones, so bill row
        // order is not kept and loaded records that no row uses are included too.
        List<DynamicObject> newMyStoreDyns = insertIfNotExist(ownerId,itemEntryCollection,myStoreDynFromDB);
        newMyStoreDyns.addAll(Arrays.asList(myStoreDynFromDB));
        return newMyStoreDyns;
    }

    /**
     * 查询不存在的并插入隐式库存记
     * @param ownerId
     * @param itemEntryCollection
     * @param myStoreDynColl
     * @return
     */
    private static List<DynamicObject> insertIfNotExist(Object ownerId, DynamicObjectCollection itemEntryCollection,DynamicObject[] myStoreDynColl){
        /*须处理记录*/
        List<DynamicObject> itemEntryNoItemStore = findNotExist(itemEntryCollection, myStoreDynColl);

        // One unsaved record is built for each row that findNotExist returned.
        List<DynamicObject> newMyStoreDyns = buildMyStoreDyns(ownerId, itemEntryNoItemStore);
        // The same mutable list comes back when it is empty, and queryItemStoreBatch then appends
        // the loaded records to it.
        if(newMyStoreDyns.size() == 0) {return newMyStoreDyns;}
        //批量新增隐式记录
        SaveServiceHelper.save(newMyStoreDyns.toArray(new DynamicObject[] {}));
        return newMyStoreDyns;
    }

    /**
     * DB中找不到库存记录或任意维度不匹配记录
     * @param itemEntryCollection
     * @param myStoreDynColl
     * @return
     */
    private static List<DynamicObject> findNotExist(DynamicObjectCollection itemEntryCollection, DynamicObject[] myStoreDynColl){
        List<DynamicObject> result = new ArrayList<>(myStoreDynColl.length);

        List<DynamicObject> tempMyStoreDyns = null;

        // Item ids of the loaded records, read through the item_id property, give a quick first
        // check before the narrower per-item filtering.
        List<Long> itemIds = Arrays.stream(myStoreDynColl).map(i -> i.getLong("item_id")).collect(Collectors.toList());
        List<Long> unitIds = null;
        List<Long> assistattrIds = null;
        List<Long> warehouseIds = null;
        /*单据中已处理的维度组合*/
        Set<String> doneKeys = new HashSet<>();

        // Each row is reduced to four ids (0 when absent) and a key such as "1001_5_0_9"; a
        // repeated key is skipped, so each missing combination yields one row and one new record.
        for (DynamicObject itemEntry : itemEntryCollection) {
            /*4个维度id*/
            long itemId = ((itemEntry.getDynamicObject("item") != null)?itemEntry.getDynamicObject("item").getLong("id"):0L);
            long unitId = ((itemEntry.getDynamicObject("unit") != null)?itemEntry.getDynamicObject("unit").getLong("id"):0L);
            long assistattrId = ((itemEntry.getDynamicObject("assistattr")  != null)?itemEntry.getDynamicObject("assistattr").getLong("id"):0L);
            long warehouseId = ((itemEntry.getDynamicObject("entrywarehouse")  != null)?itemEntry.getDynamicObject("entrywarehouse").getLong("id"):0L);
            //单据中前面的行已是同一组合，不再处理
            if(!doneKeys.add(itemId + "_" + unitId + "_" + assistattrId + "_" + warehouseId)){continue;}

            /*减少迭代,判断需处理记录*/
            //单据物品在库中没有，处理
            if(myStoreDynColl.length == 0 || !itemIds.contains(itemId)){
                result.add(itemEntry);continue;
            }
            //单据中物品在库中有,取出本地对应物品的相关数据:辅属，本地辅属id集
            tempMyStoreDyns = Arrays.stream(myStoreDynColl).filter(i->i.getLong("item_id")==itemId).collect(Collectors.toList());
            assistattrIds = tempMyStoreDyns.stream().map(i->i.getLong("assistattr_id")).collect(Collectors.toList());

            //单据中辅属在库中没有，处理
            if(!assistattrIds.contains(assistattrId)){
                result.add(itemEntry);continue;
            }
            //单据中物品辅属一致的在库中有，取出数据:单位，本地单位id集
            tempMyStoreDyns = tempMyStoreDyns.stream().filter(i->i.getLong("assistattr_id")==assistattrId).collect(Collectors.toList());
            unitIds = tempMyStoreDyns.stream().map(i->i.getLong("measureunit_id")).collect(Collectors.toList());

            //单据中单位在库中没有，处理
            if(!unitIds.contains(unitId)){
                result.add(itemEntry);continue;
            }
            //单据中物品辅属、单位都一致的在库中有，取出数据:仓库，本地仓库id集
            tempMyStoreDyns = tempMyStoreDyns.stream().filter(i->i.getLong("measureunit_id")==unitId).collect(Collectors.toList());
            warehouseIds = tempMyStoreDyns.stream().map(i->i.getLong("warehouse_id")).collect(Collectors.toList());

            //单据中仓库在库中没有，处理
            if(!warehouseIds.contains(warehouseId)){
                result.add(itemEntry);
            }
        }
        return result;
    }

    /**
     * 构造引入缺失的记录
     * @param ownerId
     * @param itemEntryNoItemStore
     * @return
     */
    private static List<DynamicObject> buildMyStoreDyns(Object ownerId,List<DynamicObject> itemEntryNoItemStore){
        // Builds the records in memory only; insertIfNotExist saves them afterwards.
        List<DynamicObject> newMyStoreDyns = new ArrayList<>(itemEntryNoItemStore.size());
        /*4个维度id*/
        long itemId = 0L;
        long unitId = 0L;
        long assistattrId = 0L;
        long warehouseId = 0L;

        DynamicObject unitinfo = null;
        DynamicObject itemStore = null;

        // The four ids are read again from each row in the same way as in findNotExist, with 0 for
        // an empty dimension.
        for (DynamicObject itemEntry : itemEntryNoItemStore) {
            itemId = ((itemEntry.getDynamicObject("item") != null)?itemEntry.getDynamicObject("item").getLong("id"):0L);
            unitId = ((itemEntry.getDynamicObject("unit") != null)?itemEntry.getDynamicObject("unit").getLong("id"):0L);
            assistattrId = ((itemEntry.getDynamicObject("assistattr")  != null)?itemEntry.getDynamicObject("assistattr").getLong("id"):0L);
            warehouseId = ((itemEntry.getDynamicObject("entrywarehouse")  != null)?itemEntry.getDynamicObject("entrywarehouse").getLong("id"):0L);

            // The zero quantities take the unit's precision as scale, e.g. precision 2 gives 0.00.
            // An entry without a unit (id 0) has no bd_measureunits record and gets scale 0.
            unitinfo = QueryServiceHelper.queryOne("bd_measureunits", "precision", new QFilter[]{new QFilter("id", "=", unitId)});
            // One precision query runs per row, before each new record is created.
            itemStore = BusinessDataServiceHelper.newDynamicObject("mdr_item_store");
            //插入客户id
            itemStore.set("customer",  ownerId);
            // 商品ID
            itemStore.set("item", itemId);
            // 计量单位
            itemStore.set("measureunit", unitId);
            // 辅助属性
            itemStore.set("assistattr", assistattrId);
            // 仓库
            itemStore.set("warehouse", warehouseId);
            // 状态
            itemStore.set("status", ItemStoreUtil.STATUS_NORMAL);
            // 实时库存
            itemStore.set("qty", BigDecimal.ZERO.setScale(unitinfo == null ? 0 : unitinfo.getInt("precision")));
            // 下单冻结数量
            itemStore.set("orderqty", BigDecimal.ZERO.setScale(unitinfo == null ? 0 : unitinfo.getInt("precision")));
            // The record keeps status B and zero qty and orderqty, so its available amount starts
            // at zero.
            newMyStoreDyns.add(itemStore);
        }
        return newMyStoreDyns;
    }

    /**
     * 找到商品对应的所有属性的库存
     * @param customerid 货主
     * @param itemid 商品
     * @param measureunitid 计量单位
     * @param isAllowNegativeStore 是否允许负库存
     * @return 
     */
    public static DynamicObjectCollection queryAllAttrItemStore(Object customerid, Object itemid, Object measureunitid, boolean isAllowNegativeStore) {
        // Ids are parsed through toString and Long.parseLong, so a null argument throws
        // NullPointerException and a non-numeric one throws NumberFormatException.
        QFilter filter = new QFilter("customer", "=", Long.parseLong(customerid.toString())).and("item", "=", Long.parseLong(itemid.toString()))
                .and("measureunit", "=", Long.parseLong(measureunitid.toString()));
        //若不允许负库存，则自动排除qty<=0的情况
        if (!isAllowNegativeStore) {
            // The test is on the available amount qty minus orderqty; e.g. qty 5 with orderqty 5
            // gives 0 and the record is dropped.
            filter.and("qty-orderqty", ">", 0L);
        }
        DynamicObjectCollection itemstores = QueryServiceHelper.query("mdr_item_store", "id,assistattr,qty,orderqty", filter.toArray());
        // Callers get null, never an empty collection, when nothing matches or when the first
        // row's id equals the string "0".
        if (null == itemstores || itemstores.isEmpty() || itemstores.get(0).get("id").equals("0")) {
            return null;
        }
        return itemstores;
    }

    /**
     * 查询商品库存合计
     * @param customerid 货主
     * @param itemid 商品
     * @param measureunitid 计量单位
     * @return
     */
    public static DynamicObjectCollection queryItemStoreInfoSum(Object customerid, Object itemid, Object measureunitid, List<Object> assistattrids, Object warehouseid, boolean isAllowNegativeStore) {
        // Unlike queryItemStoreInfoDetail, a null unit also returns null here.
        if (null == customerid || null == itemid || null == measureunitid) {
            return null;
        }

        // The filter is shared with queryItemStoreInfoDetail; it always requires status B, and
        // only adds unit, attribute and warehouse conditions when they are given.
        QFilter filter = queryItemStoreInfoFilter(customerid, itemid, measureunitid, assistattrids, warehouseid, isAllowNegativeStore);

        ORM orm = new ORMImpl();
        // Grouping by customer alone folds all matching attributes and warehouses into one row per
        // owner; e.g. records with qty 10 and 4 and orderqty 2 and 1 give qty 14, orderqty 3 and
        // usableqty 11.
        try (DataSet data = orm.queryDataSet(ItemStoreUtil.class.getName(), "mdr_item_store", "customer,assistattr,qty,orderqty,qty-orderqty as usableqty", filter.toArray())
                .groupBy(new String[]{"customer"}).sum("qty").sum("orderqty").sum("usableqty").finish()) {
            // The grouped data set is copied into a plain collection before try-with-resources
            // closes it.
            return orm.toPlainDynamicObjectCollection(data);
        }
    }
    
    /**
     * 查询多个商品库存合计
     * @param customerid 货主
     * @param itemids 商品
     * @param warehouseid 仓库
     * @return
     */
    public static DynamicObjectCollection queryItemsStoreInfoSum(Object customerid, Set<Object> itemids, Object warehouseid, boolean isAllowNegativeStore) {
        // Returns null for a null owner or item set.
        if (null == customerid || null == itemids) {
            return null;
        }

        // The literal "B" is the same status as STATUS_NORMAL.
        QFilter filter = new QFilter("customer", "=", Long.parseLong(customerid.toString())).and("item", "in", itemids)
                .and("status","=","B");
        
        //若不允许负库存，则自动排除qty<=0的情况
        if (!isAllowNegativeStore) {
            filter.and("qty-orderqty", ">", 0L);
        }

        // The warehouse value is compared as given, without the Long parsing used for the owner.
        if(warehouseid != null) {
            filter.and("warehouse", "=", warehouseid);
        }

        ORM orm = new ORMImpl();
        // Grouping by customer, item and unit gives one summed row per item and unit, across
        // attributes and warehouses.
        try (DataSet data = orm.queryDataSet(ItemStoreUtil.class.getName(), "mdr_item_store", "customer,item,measureunit,qty,orderqty,qty-orderqty as usableqty", filter.toArray())
                .groupBy(new String[]{"customer","item","measureunit"}).sum("qty").sum("orderqty").sum("usableqty").finish()) {
            return orm.toPlainDynamicObjectCollection(data);
        }
    }

    /**
     * 单据库存详情可用数量计算
     * @param customerid 货主
     * @param itemid 商品
     * @param warehouseid 仓库
     * @param isAllowNegativeStore 是否允许负库存
     * @return
     */
    public static DynamicObjectCollection queryItemStoreInfoDetail(Object customerid, Object itemid, Object measureunitid, List<Object> assistattrids, Object warehouseid, boolean isAllowNegativeStore) {
        // The unit may be null here; in that case no unit condition is added and only unit ids are
        // returned.
        if (null == customerid || null == itemid) {
            return null;
        }

        QFilter filter = queryItemStoreInfoFilter(customerid, itemid, measureunitid, assistattrids, warehouseid, isAllowNegativeStore);

        ORM orm = new ORMImpl();
        Distinctable distinctable = WithDistinctable.get();
        // With a unit, each row pairs an attribute value with the unit id; without one, the
        // distinct rows list the units that have matching stock.
        String fields = "assistattr.attrentity.attrvalue,measureunit.id";
        if (null == measureunitid) {
            fields = "measureunit.id";
        }
        // Reads at most 10000 distinct rows with no ordering; the data set is closed after the
        // copy into a plain collection.
        try (DataSet data = orm.queryDataSet(ItemAttrUtil.class.getName(), "mdr_item_store", fields, filter.toArray(), "", 10000, distinctable)) {
            return orm.toPlainDynamicObjectCollection(data);
        }
    }

    /**
     * Both public callers already reject a null owner or item, so the null return is only reached
     * if a new caller skips that check.
     */
    private static QFilter queryItemStoreInfoFilter(Object customerid, Object itemid, Object measureunitid, List<Object> assistattrids, Object warehouseid, boolean isAllowNegativeStore) {
        if (null == customerid || null == itemid) {
            return null;
        }
        // Owner and item are parsed to Long, while unit and warehouse are added as passed.
        QFilter filter = new QFilter("customer", "=", Long.parseLong(customerid.toString())).and("item", "=", Long.parseLong(itemid.toString())).and("status","=","B");
        if (null != measureunitid) {
            filter.and("measureunit", "=", measureunitid);
        }
        //若不允许负库存，则自动排除qty<=0的情况
        if (!isAllowNegativeStore) {
            filter.and("qty-orderqty", ">", 0L);
        }
        // A null or empty attribute list means no attribute condition, so every attribute of the
        // item is included.
        if (null != assistattrids && !assistattrids.isEmpty()) {
            filter.and("assistattr", "in", assistattrids);
        }
        if(warehouseid != null) {
            filter.and("warehouse", "=", warehouseid);
        }
        return filter;
    }

    /**
     * 根据属性值创建库存记录信息
     * 
     * @param customerid 货主
     * @param itemid     物料
     * @param measureunitid 计量单位
     * @param assistattrid 辅属
     * @param warehouseid 仓库
     * @return 库存记录信息，如果没有，自动插入隐式库存记录
     */
    public static DynamicObject queryItemStoreWithLock(Object customerid, Object itemid, Object measureunitid, Object assistattrid, Object warehouseid) {
        /*查询单据维度库存信息*/
        DynamicObject itemStore = ItemStoreUtil.queryRecord(customerid, itemid, measureunitid, assistattrid, warehouseid);
        // Unlike queryItemStore, the insert here is not in a new transaction or a try block, so a
        // failed or duplicate insert reaches the caller.
        if (itemStore == null) {
            /*未存在则插入隐式库存*/
            itemStore = ItemStoreUtil.insertRecord(customerid, itemid, measureunitid, assistattrid, warehouseid);
            /*再次查询*/
            itemStore = ItemStoreUtil.queryRecord(customerid, itemid, measureunitid, assistattrid, warehouseid);
        }
        boolean locked;
        // TX.required joins the current transaction or starts one; any throwable from the lock
        // request marks it for rollback and is rethrown unchanged.
        try (TXHandle txHandle = TX.required()){
            try {
                /*加悲观锁(传递变量,不用重载该数据)*/
                locked = ObjectLockUtil.requestObjectLock(itemStore,
                    "update", ResManager.loadKDString("库存调整单开始调整锁库存记录", "ItemStoreUtil_0", "drp-mdr-common", new Object[0]));
            } catch (Throwable t) {
                /*标记事务回滚*/
                txHandle.markRollback();
                throw t;
            }
        }

        // A false result means another holder has the record; the caller gets a business error
        // rather than a null record.
        if (!locked) {
            throw new KDBizException(ResManager.loadKDString("库存记录被锁请稍后操作","ItemStoreUtil_1","drp-mdr-common", new Object[0]));
        }

        return itemStore;
    }

    /**
     * 库存更新
     * @param list {@link ItemStoreModel} 库存更新实体链表
     * @param biztypeid 业务类型id
     */
    public static void updateItemStore4Bill(List<ItemStoreModel> list, Object biztypeid) {
        // A null biztypeid throws NullPointerException from toString; a missing business type, or
        // one with isupdatestore false, leaves stock untouched.
        DynamicObject biztype = QueryServiceHelper.queryOne("mdr_biztype", "id,isupdatestore", new QFilter[] {
                new QFilter("id", "=", Long.parseLong(biztypeid.toString()))});
        if (biztype != null && biztype.getBoolean("isupdatestore")) {
            ItemStoreUtil.updateItemStore(list);
        } 
    }

    /**
     * 不需修改库存的业务类型id集合
     * @return
     */
    public static Set<Long> noUpdateInvBizTypes() {
        // Only enabled business types with isupdatestore false are read.
        DynamicObjectCollection biztypes = QueryServiceHelper.query("mdr_biztype", "id,isupdatestore", new QFilter[]{
            new QFilter("enable", "=", "1").and("isupdatestore", "=", false)});
        // A new mutable set is always returned, empty when no type matches.
        if (biztypes != null && biztypes.size() > 0) {
            Set<Long> types = new HashSet<>(biztypes.size());
            for (DynamicObject biztype : biztypes) {
                types.add(biztype.getLong("id"));
            }
            return types;
        }
        return new HashSet<>(0);
    }
    
    /**
     * 更新库存
     * 
     * @param list 实体链表
     */
    public static void updateItemStore(List<ItemStoreModel> list) {
        /*非本方货主不更新库存*/
        for (int i = 0; i < list.size();) {
            // Models are removed from the caller's list in place, so the list must support remove,
            // and i advances only when a model is kept.
            ItemStoreModel model = list.get(i);
            if (!CustomerParamsUtil.isUpdateStore(model.getCustomerid())) {
                list.remove(i);continue;
            }
            i++;
        }
        // Nothing is locked or updated when no model is left.
        if (list.size() == 0) {return ;}
        /*设置库存记录ID*/
        Set<Object> idset = new HashSet<>(list.size());
        // queryItemStore may save missing records here, before any lock is taken; models sharing a
        // record get the same id, and the set holds it once.
        for (int index = 0; index < list.size(); index++) {
            ItemStoreModel model = list.get(index);
            /*隐式查询*/
            DynamicObject itemstore = ItemStoreUtil.queryItemStore(model.getCustomerid(), model.getItemid(),
                    model.getMeasureunitid(), model.getAssistattrid(), model.getWarehouseid());
            // A model whose lookup returns null keeps its earlier id and adds nothing to the lock
            // set.
            if (itemstore != null) {
                model.setId(itemstore.get("id"));
                idset.add(itemstore.get("id"));
            }
        }
        /**
         * 插入库存记录数据保护锁(t_mdr_lock表)
         */
        DLock dlock = DLock.create(DLOCK_KEY,
                ResManager.loadKDString("渠道云库存更新分布式锁", "ItemStoreUtil_2", "drp-mdr-common", new Object[0]));
        
        // tryLock waits up to DLOCK_TIME (5000 ms); failing that, the error message reports the
        // wait in milliseconds.
        if (dlock.tryLock(DLOCK_TIME)) {
            // Any exception in this block, including the retry-limit error and insertRecordLock's
            // error, is replaced by one generic business error. The distributed lock is released
            // in finally, so it only guards check-and-insert, while the t_mdr_lock rows hold the
            // records during the SQL updates.
            try {
                /* 锁库存记录 */
                boolean exist = true;
                int retry = 0;/*循环次数3*/
                // Spin while any record in idset has a lock row: up to SPIN_TIMES sleeps of
                // SPIN_TIMEWAIT each, so about 3 x 1000 ms = 3 s, then fail. An interrupted sleep
                // is logged, counts as a retry and keeps the thread's interrupt flag.
                do {
                        /*检测是否被锁*/
                        exist = ItemStoreUtil.isRecordLocked(idset);
                        if (exist) {
                            if (retry < ItemStoreUtil.SPIN_TIMES) {
                                retry += 1;
                                try {
                                    Thread.sleep(ItemStoreUtil.SPIN_TIMEWAIT);
                                } catch (InterruptedException e) {
                                    log.error("库存更新线程休眠出现异常");
                                    Thread.currentThread().interrupt();
                                }
                            } else {
                                throw new KDBizException(ResManager.loadKDString("获取库存记录锁三次重试失败",
                                        "ItemStoreUtil_3", "drp-mdr-common", new Object[0]));
                            }
                        }
                } while (exist);
                // Lock rows are written only after a check finds none of the ids locked.
                ItemStoreUtil.insertRecordLock(idset);
            } catch (Exception e) {throw new KDBizException(ResManager.loadKDString("插入库存锁失败，建议稍后再试",
                    "ItemStoreUtil_4","drp-mdr-common", new Object[0]));} finally {dlock.unlock();}
        } else { throw new KDBizException(String.format(ResManager.loadKDString("已有单据在在更新，等待锁超时(%sms)", "ItemStoreUtil_5", "drp-mdr-common", new Object[0]), DLOCK_TIME));}

        /**
         * 更新库存信息
         */
        try {
            // INIT models overwrite fqty with qtyup and ignore orderqtyup, while the others add
            // both deltas. Example: qty 10 and orderqty 2 with qtyup -3 and orderqtyup 1 become 7
            // and 3; INIT with qtyup 50 gives qty 50 and leaves orderqty at 2.
            List<Object[]> initparams = new ArrayList<>(list.size());
            List<Object[]> updparams = new ArrayList<>(list.size());
            for (int index = 0;index < list.size();index++) {
                ItemStoreModel model = list.get(index);
                if (model.getChangeType() == ItemStoreModel.StoreChangeType.INIT) {
                    initparams.add(new Object[] {model.getQtyup(),model.getId()});
                } else {
                    updparams.add(new Object[] {model.getQtyup(),model.getOrderqtyup(),model.getId()});
                }
            }
            if (initparams.size() > 0) {DB.executeBatch(ItemStoreUtil.MDR_DBROUTE, ItemStoreUtil.initStoreSql, initparams);}
            // The finally block deletes the lock rows whether the batches succeed or throw, so
            // other updates can proceed.
            if (updparams.size() > 0) {DB.executeBatch(ItemStoreUtil.MDR_DBROUTE, ItemStoreUtil.updateStoreSql, updparams);}
        } finally {ItemStoreUtil.deleteRecordLock(idset);}
    }

    /**
     * 插入库存记录锁
     * 
     * @param idset 记录ID
     */
    private static void insertRecordLock(Set<Object> idset) {
        /*库存更新锁*/
        String insertsql = "insert into t_mdr_lock(fid,fentitytype) values(?,?)";
        // One lock row per id, all tagged with entity type mdr_itemstore.
        Iterator<Object> iterator = idset.iterator();
        List<Object[]> params = new ArrayList<>(idset.size());
        while (iterator.hasNext()) { params.add(new Object[] { iterator.next(), "mdr_itemstore" });}
        // The insert runs in its own transaction so the lock rows do not depend on the caller's
        // transaction outcome; on failure it is rolled back, logged and rethrown with the
        // exception class and message.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                /*执行锁表插入*/
                DB.executeBatch(ItemStoreUtil.MDR_DBROUTE, insertsql, params);
            } catch (Exception e) {txHandle.markRollback();
                log.error(String.format("插入库存记录锁发生%s异常：%s", e.getClass().getName(), e.getMessage()));
                throw new KDBizException(String.format(ResManager.loadKDString("插入库存记录锁发生%s异常：%s", "ItemStoreUtil_6", "drp-mdr-common", new Object[0]), e.getClass().getName(), e.getMessage()));}
        }
    }

    /**
     * 库存记录是否被锁(辅助分布式锁，起判定作用，防止超时问题)
     * 
     * @param idset 记录ID
     * @return 是否被锁
     */
    private static boolean isRecordLocked(Set<Object> idset) {
        // One placeholder is added per id; e.g. three ids give "fid in (?,?,?)".
        StringBuilder sql = new StringBuilder();
        /*库存更新锁*/
        sql.append("select 1 from t_mdr_lock where fid in (");
        int size = idset.size();
        for (int i = 0; i < size; i++) {
            if (i == size - 1) {sql.append("?)");} else {sql.append("?,");}
        }
        try (DataSet set = DB.queryDataSet(ItemStoreUtil.class.getName(), ItemStoreUtil.MDR_DBROUTE, sql.toString(), idset.toArray())) {
            // True as soon as any lock row exists for any of the ids.
            return set.hasNext();
        }
    }

    /**
     * 删除库存记录锁
     * 
     * @param idset 记录ID
     */
    private static void deleteRecordLock(Set<Object> idset) {
        // The placeholder list is built the same way as in isRecordLocked.
        StringBuilder sql = new StringBuilder();
        /*库存更新锁*/
        sql.append("delete from t_mdr_lock where fid in (");
        int size = idset.size();
        for (int i = 0; i < size; i++) {
            if (i == size - 1) {sql.append("?)");} else {sql.append("?,");}
        }
        // The delete runs in its own transaction, so lock rows are removed even if the caller's
        // transaction is later rolled back.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DB.update(ItemStoreUtil.MDR_DBROUTE, sql.toString(), idset.toArray());
            } catch (Exception e) {txHandle.markRollback();
                log.error(String.format("删除库存记录锁发生%s异常：%s", e.getClass().getName(), e.getMessage()));
                throw new KDBizException(String.format(ResManager.loadKDString("删除库存记录锁发生%s异常：%s", 
                        "ItemStoreUtil_7", "drp-mdr-common", new Object[0]), e.getClass().getName(), e.getMessage()));}
        }
    }

    /**
     * 根据属性值精确查找库存记录
     * 
     * @param customerid 货主
     * @param itemid     物料
     * @param measureunitid 计量单位
     * @param assistattrid 辅属
     * @param warehouseid 仓库
     * @return 库存记录，在数据库汇总是唯一的
     */
    private static DynamicObject queryRecord(Object customerid, Object itemid, Object measureunitid, Object assistattrid, Object warehouseid) {
        // Owner, item and unit are required; a null one throws NullPointerException from toString.
        QFilter q1 = new QFilter("customer", "=", Long.parseLong(customerid.toString()));
        QFilter q2 = new QFilter("item", "=", Long.parseLong(itemid.toString()));
        QFilter q3 = new QFilter("measureunit", "=", Long.parseLong(measureunitid.toString()));
        /*warehouse和assistattr字段可能存在为空的情况，为此处理*/
        QFilter q4 = new QFilter("warehouse", "=", (warehouseid == null ? 0L : Long.parseLong(warehouseid.toString())));
        QFilter q5 = new QFilter("assistattr", "=", (assistattrid == null ? 0L : Long.parseLong(assistattrid.toString())));
        
        // assistattr is a filter but not among the loaded fields.
        DynamicObject[] objectCol = BusinessDataServiceHelper.load("mdr_item_store", "id,number,customer,item,measureunit,warehouse,qty,orderqty,status", new QFilter[] {q1, q2, q3, q4, q5});
        // Only the first match is returned; null when none match.
        return (objectCol == null || objectCol.length == 0 ? null : objectCol[0]);
    }

    /**
     * 创建库存记录(隐式创建)
     * 
     * @param customerid 货主
     * @param itemid     物料
     * @param measureunitid 计量单位
     * @param assistattrid 辅属
     * @param warehouseid 仓库
     * @return 创建完成后的库存记录
     */
    private static DynamicObject insertRecord(Object customerid, Object itemid, Object measureunitid, Object assistattrid, Object warehouseid) {
        // Precision of the unit sets the scale of the zero quantities; a unit with no record gives
        // scale 0.
        DynamicObject unitinfo = QueryServiceHelper.queryOne("bd_measureunits", "precision", new QFilter[] {
                new QFilter("id", "=", Long.parseLong(measureunitid.toString()))});
        // Values are stored as passed, without the null-to-0 mapping that queryRecord applies, and
        // the record is saved immediately.
        DynamicObject itemStore = BusinessDataServiceHelper.newDynamicObject("mdr_item_store");
        //插入客户id
        itemStore.set("customer", customerid);
        // 商品ID
        itemStore.set("item", itemid);
        // 计量单位
        itemStore.set("measureunit", measureunitid);
        // 辅助属性
        itemStore.set("assistattr", assistattrid);
        // 仓库
        itemStore.set("warehouse", warehouseid);
        // 状态
        itemStore.set("status", STATUS_NORMAL);
        // 实时库存
        itemStore.set("qty", BigDecimal.ZERO.setScale(unitinfo == null ? 0 : unitinfo.getInt("precision")));
        // 下单冻结数量
        itemStore.set("orderqty", BigDecimal.ZERO.setScale(unitinfo == null ? 0 : unitinfo.getInt("precision")));
        SaveServiceHelper.save(new DynamicObject[] {itemStore});
        return itemStore;
    }
    /**
     * 是否允许超卖
     */
    public static void isAllowOverStore(Object itemId, Object ownerId, Object assistattrId, BigDecimal newQty,
                                        Object unitId, Object assistUnitId) {
        // The stock check only runs when the owner's setting is "1"; any other value returns
        // without checking.
        String isOver = CustomerParamsUtil.isAllowOver(ownerId);
        if (isOver.equals("1")) {
            BigDecimal storeQty = null;
            // The unit is used when present, otherwise the auxiliary unit; the null warehouse is
            // looked up as 0 by queryRecord.
            if (StringUtils.isNotEmpty(unitId)) {
                storeQty = ItemStoreUtil.queryItemStoreQty(ownerId, itemId, unitId, assistattrId, null);
                // Throws when available stock is below the new quantity; e.g. available 5 and
                // newQty 6 fail, while 6 and 6 pass.
                if (storeQty.compareTo(newQty) < 0) {
                    throw new KDBizException(ResManager.loadKDString("库存数量不足！！！",
                            "ItemStoreUtil_8", "drp-mdr-common", new Object[0]));
                }
            } else {
                storeQty = ItemStoreUtil.queryItemStoreQty(ownerId, itemId, assistUnitId, assistattrId, null);
                if (storeQty.compareTo(newQty) < 0) {
                    throw new KDBizException(ResManager.loadKDString("库存数量不足！！！",
                            "ItemStoreUtil_8", "drp-mdr-common", new Object[0]));
                }
            }
        }
    }

    /**
     * 是否有库存
     */
    public static String getItemStoreInfo(Object ownerid, Object customerid, Object itemid, Object unitId, Object warehouseId, boolean isAllowOver) {
        // The default text means no stock, and it is returned when owner or customer is null.
        String hasStore = ResManager.loadKDString("无货", "ItemStoreUtil_9", "drp-mdr-common", new Object[0]);
        if (null == ownerid || null == customerid) {
            return hasStore;
        }
        // parentinvtype from the authorised business info controls the text: "1" gives plain in
        // stock, "0" gives an empty string, and any other value adds the quantity.
        DynamicObject info = CustomerUtil.getAuthBizInfo(ownerid, customerid);
        String parentinvtype = info.getString("parentinvtype");
        BigDecimal sumUsableQty = BigDecimal.ZERO;

        //查询商品的辅属
        DynamicObjectCollection attrCollection = ItemAttrUtil.getAttrList(itemid);
        // The item's attribute ids limit the sum, and isAllowOver is passed as the negative-stock
        // flag, so when it is false only records with positive available amounts are summed.
        DynamicObjectCollection store = ItemStoreUtil.queryItemStoreInfoSum(ownerid, itemid, unitId, CommonUtils.collection2List("id", attrCollection), warehouseId, isAllowOver);
        if (store != null && !store.isEmpty()) {
            DynamicObject itemstore = store.get(0);
            // The sum is grouped by customer only, so the first row holds the owner's totals; e.g.
            // qty 12.00 and orderqty 2.50 give 9.5.
            sumUsableQty = itemstore.getBigDecimal("qty").subtract(itemstore.getBigDecimal("orderqty")).stripTrailingZeros();
        }
        // Only a positive total changes the text; zero or negative keeps the no-stock text.
        if (sumUsableQty.compareTo(BigDecimal.ZERO) > 0) {
            if ("1".equals(parentinvtype)) {
                hasStore = ResManager.loadKDString("有货", "ItemStoreUtil_10", "drp-mdr-common", new Object[0]);
            } else {
                // Example: a total of 9.5 gives the in-stock prefix, then 9.5, then the closing
                // bracket; toPlainString avoids exponent notation.
                hasStore = new StringBuffer(ResManager.loadKDString("有货（库存", "ItemStoreUtil_11", "drp-mdr-common", new Object[0])).append(sumUsableQty.stripTrailingZeros().toPlainString()).append("）").toString();
            }
        }
        // Applied last, so it overrides both the stock and no-stock texts.
        if ("0".equals(parentinvtype)) {
            hasStore = "";
        }
        return hasStore;
    }

    /**
     * 查询有关联费用执行记录的费用申请id集
     */
    public static ArrayList<Long> getContianExcuIds(ArrayList<Long> ids) {
        ArrayList<Long> excuIds = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        // The joins keep only apply headers whose entries have at least one execute row linked by
        // entry id.
        sql.append(" select a.fid,b.fentryid from t_mem_market_cost_apply a inner join t_mem_market_cost_applye b on a.fid=b.fid ");
        sql.append(" inner join t_mem_marketcostexecute c on b.fentryid=c.fcostapplyentryid where a.fid in ( ");
        // One placeholder is added per id, in the same way as isRecordLocked.
        int size = ids.size();
        for (int i = 0; i < size; i++) {
            if (i == size - 1) {sql.append("?)");} else {sql.append("?,");}
        }
        try (DataSet set = DB.queryDataSet(ItemStoreUtil.class.getName(), ItemStoreUtil.MDR_DBROUTE, sql.toString(), ids.toArray())) {
            while (set.hasNext()) {
                Row row = set.next();
                // A header id is added once per matching execute row, so the same id can appear
                // many times in the result.
                excuIds.add(row.getLong("fid"));
            }
        }
        return excuIds;
    }
}
