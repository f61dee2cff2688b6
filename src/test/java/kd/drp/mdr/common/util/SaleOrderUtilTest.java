/*
 * Exercises SaleOrderUtil against stored records in several areas: change detection, status flags,
 * balance and stock bookkeeping, sold-quantity rollback, order version copies, saler visibility
 * filters, and the calls it makes to rebate and promotion services, which TestData captures in
 * CALLS. seed empties all tables and makes the saved user current, which the version copies record
 * as their recorder. order() saves an order and returns it reloaded from storage. Edits a test
 * makes afterwards stay in hand only, which lets the tests check how SaleOrderUtil weighs the
 * in-hand order against its stored copy.
 */
package kd.drp.mdr.common.util;

import static kd.drp.mdr.common.util.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.CommonUtils;
import kd.drp.mdr.common.status.SaleOrderPayStatus;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.common.status.SaleOrderSyncStatus;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SaleOrderUtilTest {
    private DynamicObject user, owner, customer, item, unit, biztype;

    @BeforeEach
    void seed() {
        clean();
        user = save("bos_user", "name", "张三");
        // Version records take their recorder from this current user id.
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        owner = save("mdr_customer", "name", "货主");
        customer = save("mdr_customer", "name", "门店");
        // Starting sold quantities 10 and 4, which the unaudit test expects to drop by the first
        // entry's baseqty 3 and assistqty 1.
        item = save("mdr_item_info", "name", "商品", "saleqty", 10, "assistsaleqty", 4);
        unit = save("bd_measureunits", "name", "个", "precision", 2);
        // A business type that is enabled and updates stock, together with the owner's customer
        // parameters below, so stock bookkeeping applies to these orders.
        biztype = save("mdr_biztype", "isupdatestore", true, "enable", true);
        save("mdr_customer_params", "owner", owner, "isupdatestore", true);
    }

    /** A stored sale order of the owner and customer, with one entry of qty 5 and one combination entry. */
    private DynamicObject order(String status, Object... more) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mdr_saleorder");
        entry(order, "itementry", "item", item, "unit", unit, "qty", 5, "baseqty", 3, "assistqty", 1);
        // Entry type "C" marks the combination line. The stock and sold-quantity tests show it
        // leaves no store record and no sold-quantity change.
        entry(order, "itementry", "item", save("mdr_item_info", "name", "组合品"), "unit", unit, "qty", 9, "baseqty", 9, "entrytype", "C");
        set(order, "billno", "SO-1", "owner", owner, "customer", customer, "biztype", biztype, "orderstatus", status);
        // Saves a second time with the extra pairs, then reloads, so the returned object holds
        // only stored values.
        return load(set(order, more));
    }

    private BigDecimal balance(DynamicObject customer) {
        DynamicObject balance = BusinessDataServiceHelper.loadSingle("mdr_customer_balance", "balance",
                new QFilter("owner", "=", owner.getPkValue()).and("customer", "=", customer.getPkValue()).toArray());
        // No balance record counts as zero, so the first deduction reads as a negative balance.
        return balance == null ? BigDecimal.ZERO : balance.getBigDecimal("balance");
    }

    private BigDecimal orderqty() {
        // The two nulls leave out the further lookup keys. The store record found is the one
        // without a warehouse.
        DynamicObject record = ItemStoreUtil.queryItemStore(owner.getPkValue(), item.getPkValue(), unit.getPkValue(), null, null);
        // Only the ordered quantity may move; the on-hand qty must stay 0.
        assertNum(0, record.get("qty"));
        return record.getBigDecimal("orderqty");
    }

    private Set<Object> visible(QFilter filter) {
        // Runs the filter as a plain query, returning the ids of the sale orders it lets through.
        return new HashSet<>(CommonUtils.collection2List("id", QueryServiceHelper.query("mdr_saleorder", "id", filter.toArray())));
    }

    @Test
    void dataChangeComparesTheBalanceFieldsWithTheStoredOrder() {
        DynamicObject inHand = order("B", "isusebalance", true, "usedbalance", 100);
        // A stored usedbalance of 100 against 80 in hand counts as a change.
        inHand.set("usedbalance", 80);
        assertTrue(SaleOrderUtil.isDataChangeWhenDoOperation(inHand));
        // "100.00" equals the stored 100 numerically, so the scale difference is not a change.
        inHand.set("usedbalance", "100.00");
        assertFalse(SaleOrderUtil.isDataChangeWhenDoOperation(inHand));
        // Turning off balance use is a change even with the amount equal.
        inHand.set("isusebalance", false);
        assertTrue(SaleOrderUtil.isDataChangeWhenDoOperation(inHand));
    }

    @Test
    void statusesComeFromTheOrdersFlags() {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mdr_saleorder");
        order.set("orderstatus", SaleOrderStatus.CHANGING.getFlagStr());
        order.set("paystatus", SaleOrderPayStatus.PAID.getFlagStr());
        order.set("sync", SaleOrderSyncStatus.UNSYNC.getFlagStr());
        assertTrue(SaleOrderUtil.isThisStatus(order, SaleOrderStatus.CHANGING));
        assertFalse(SaleOrderUtil.isThisStatus(order, SaleOrderStatus.TEMP_SAVE));
        assertTrue(SaleOrderUtil.isThisStatus(order, SaleOrderPayStatus.PAID));
        assertTrue(SaleOrderUtil.isThisStatus(order, SaleOrderSyncStatus.UNSYNC));
        assertEquals(SaleOrderStatus.CHANGING, SaleOrderUtil.getOrderStatus(order));
        assertEquals(SaleOrderPayStatus.PAID, SaleOrderUtil.getOrderPayStatus(order));
        assertEquals(SaleOrderSyncStatus.UNSYNC, SaleOrderUtil.getOrderSyncStatus(order));
        // An unknown flag maps to no status rather than throwing.
        order.set("orderstatus", "Z");
        assertNull(SaleOrderUtil.getOrderStatus(order));
    }

    @Test
    void storedStatusesAreRead() {
        // Stored as the bbc_saleorder entity. The array reads back in the order orderstatus,
        // paystatus, sync.
        Object id = save("bbc_saleorder", "orderstatus", "C", "paystatus", "B", "sync", "B").getPkValue();
        assertArrayEquals(new String[]{"C", "B", "B"}, SaleOrderUtil.querySaleOrderAllStatus(id));
        assertEquals(SaleOrderStatus.AUDITED, SaleOrderUtil.querySaleOrderStatus(id));
        assertEquals(SaleOrderPayStatus.PAID, SaleOrderUtil.querySaleOrderPayStatus(id));
        assertEquals(SaleOrderSyncStatus.SYNCED, SaleOrderUtil.querySaleOrderSyncStatus(id));
        // Reading any status for an id with no order fails with this message.
        assertEquals("订单不存在", assertThrows(KDBizException.class, () -> SaleOrderUtil.querySaleOrderStatus(1L)).getMessage());
    }

    @Test
    void confirmStatusIsWrittenToTheOrdersDispatchOrders() {
        DynamicObject order = order("C");
        DynamicObject linked = BusinessDataServiceHelper.newDynamicObject("mdr_dispatch_order");
        entry(linked, "itementry", "sourcebillid", "1");
        // Only this entry links to the order. The "1" entry shows that an unrelated entry in the
        // same dispatch order doesn't stop the match.
        entry(linked, "itementry", "sourcebillid", order.getPkValue().toString());
        set(linked, "confirmstatus", "A");
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("mdr_dispatch_order");
        entry(other, "itementry", "sourcebillid", "1");
        set(other, "confirmstatus", "A");
        SaleOrderUtil.unWriteDispatchOrderConfirmStatus(order, "B");
        assertEquals("B", load(linked).getString("confirmstatus"));
        // The overload taking the bare id reaches the same dispatch order.
        SaleOrderUtil.unWriteDispatchOrderConfirmStatus(order.getPkValue(), "C");
        assertEquals("C", load(linked).getString("confirmstatus"));
        // A dispatch order with no entry for this order keeps its confirm status.
        assertEquals("A", load(other).getString("confirmstatus"));
    }

    @Test
    void tempSavedOrderPaysItsBalanceAndUnsubmitGivesItBack() {
        DynamicObject order = order(SaleOrderStatus.TEMP_SAVE.getFlagStr(), "isusebalance", true, "usedbalance", 100);
        assertTrue(SaleOrderUtil.isNeedUpdateBalance(order));
        // A temp-saved order deducts its whole usedbalance of 100, taking the balance from 0 to
        // −100.
        SaleOrderUtil.handleBalance(order);
        assertNum(-100, balance(customer));
        // Unsubmit returns the 100, restoring 0.
        SaleOrderUtil.handleBalance4UnSubmit(order);
        assertNum(0, balance(customer));
        order.set("usedbalance", 0);
        // With usedbalance 0 nothing needs updating, and both calls leave the balance at 0.
        assertFalse(SaleOrderUtil.isNeedUpdateBalance(order));
        SaleOrderUtil.handleBalance(order);
        SaleOrderUtil.handleBalance4UnSubmit(order);
        assertNum(0, balance(customer));
    }

    @Test
    void storedOrderReturnsTheOldBalanceAndPaysTheNew() {
        DynamicObject other = save("mdr_customer", "name", "新门店");
        DynamicObject order = order("B", "isusebalance", true, "usedbalance", 100);
        order.set("usedbalance", 80);
        order.set("customer", other);
        // The stored copy used 100 from the old customer and the in-hand copy uses 80 from a new
        // one. The old customer gets 100 back (0 → 100) and the new customer pays 80 (0 → −80).
        SaleOrderUtil.handleBalance(order);
        assertNum(100, balance(customer));
        assertNum(-80, balance(other));

        order = order("B", "customer", other, "isusebalance", true, "usedbalance", 100);
        order.set("isusebalance", false);
        // The stored copy used 100, and in hand balance use is off, so all 100 returns to the
        // other customer: −80 + 100 = 20.
        SaleOrderUtil.handleBalance(order);
        assertNum(20, balance(other));

        order = order("B", "isusebalance", false);
        // Neither copy uses balance, so the first customer stays at 100.
        SaleOrderUtil.handleBalance(order);
        assertNum(100, balance(customer));
    }

    @Test
    void stockFollowsTheOrdersEntries() {
        DynamicObject order = order("B");
        // Only the ordinary entry's qty 5 becomes order quantity. The single store record shows
        // the combination entry adds none, and warehouse 0 means no warehouse.
        SaleOrderUtil.handleStoreForward(order);
        assertNum(5, orderqty());
        assertEquals(1, count("mdr_item_store"));
        assertEquals(0L, QueryServiceHelper.queryOne("mdr_item_store", "warehouse", null).get("warehouse"));

        order.set("orderstatus", SaleOrderStatus.CHANGING.getFlagStr());
        order.getDynamicObjectCollection("itementry").get(0).set("qty", 8);
        // With the order in changing status and the in-hand qty raised to 8 over the stored 5, the
        // order quantity goes from 5 to 8.
        SaleOrderUtil.handleStoreForward(order);
        assertNum(8, orderqty());

        // Reversing takes the order quantity from 8 to 3, a drop of 5.
        SaleOrderUtil.handleStoreReverse(order);
        assertNum(3, orderqty());

        // Once the system parameters turn on isdispatch, forward and reverse leave the order
        // quantity untouched at 3.
        save("mdr_sysparams", "isdispatch", true);
        SaleOrderUtil.handleStoreForward(order);
        SaleOrderUtil.handleStoreReverse(order);
        assertNum(3, orderqty());
    }

    @Test
    void versionsCopyTheOrderUnderTheirOwnIds() {
        DynamicObject order = order("C", "usedbalance", 100, "currency", save("bd_currency", "name", "人民币"));
        DynamicObject warehouse = save("mdr_warehouse", "name", "仓库");
        // The warehouse is set only in hand, yet the versions carry it, so a version copies the
        // in-hand order.
        order.getDynamicObjectCollection("itementry").get(0).set("entrywarehouse", warehouse);
        // Both version methods are checked by the same assertions.
        for (DynamicObject version : List.of(SaleOrderUtil.saveVersion(order), SaleOrderUtil.saveNewVersion(order))) {
            DynamicObject stored = load(version);
            // Each version gets its own id and points back to the order through saleorderid.
            assertNotEquals(order.getPkValue(), stored.getPkValue());
            assertEquals(order.getPkValue(), stored.getLong("saleorderid"));
            assertEquals("SO-1", stored.getString("billno"));
            assertEquals(customer.getPkValue(), stored.getDynamicObject("customer").getPkValue());
            assertNum(100, stored.get("usedbalance"));
            assertEquals(order.getDynamicObject("currency").getPkValue(), stored.getDynamicObject("currency").getPkValue());
            assertEquals(user.getPkValue(), stored.getLong("recorduser_id"));
            assertNotNull(stored.getDate("recordtime"));
            DynamicObject entry = stored.getDynamicObjectCollection("itementry").get(0);
            // Entries are copied as new rows with their own ids. Both entries, including the
            // combination one, are copied.
            assertNotEquals(order.getDynamicObjectCollection("itementry").get(0).getPkValue(), entry.getPkValue());
            assertNum(5, entry.get("qty"));
            assertEquals(warehouse.getPkValue(), entry.getDynamicObject("entrywarehouse").getPkValue());
            assertEquals(2, stored.getDynamicObjectCollection("itementry").size());
        }
    }

    @Test
    void moneyDebtIsFoundByTheOrderId() {
        DynamicObject order = order("C");
        assertFalse(SaleOrderUtil.isMoneyDebt(order));
        // A money-debt record matches the order when its ordernumber is the order's id as a
        // string.
        save("mdr_money_debt", "ordernumber", order.getPkValue().toString());
        assertTrue(SaleOrderUtil.isMoneyDebt(order));
        // A null order is not a debt and doesn't throw.
        assertFalse(SaleOrderUtil.isMoneyDebt(null));
    }

    @Test
    void salerSeesTheirOwnOrdersOrTheirCustomersAndOthersTheirRegions() {
        DynamicObject other = save("mdr_customer", "name", "他店");
        Object mine = order("C", "saler", user).getPkValue();
        Object linked = order("C").getPkValue();
        order("C", "customer", other);
        save("mdr_user_info", "user", user, "owner", owner, "issaler", true);
        save("mdr_customer_saler", "owner", owner, "customer", customer, "saler", user, "enable", true);
        // With ordershieldbysaler on, a saler sees only orders where they are the saler.
        DynamicObject params = save("mdr_sysparams", "ordershieldbysaler", true);
        assertEquals(Set.of(mine), visible(SaleOrderUtil.getSaleOrderSalerFilter(owner.getPkValue())));
        set(params, "ordershieldbysaler", false);
        // With it off, the saler also sees orders of customers linked to them through an enabled
        // customer-saler record, but not the unlinked customer's order.
        assertEquals(Set.of(mine, linked), visible(SaleOrderUtil.getSaleOrderSalerFilter(owner.getPkValue())));

        DynamicObject region = save("mdr_region", "name", "华东");
        // Region chain 华东 → 江南 → 上海. The user's region entry names only the top one.
        DynamicObject sub = save("mdr_region", "name", "上海", "parent", save("mdr_region", "name", "江南", "parent", region));
        DynamicObject owner2 = save("mdr_customer", "name", "货主二");
        Object inRegion = order("C", "owner", owner2, "region", sub).getPkValue();
        order("C", "owner", owner2, "region", save("mdr_region", "name", "华北"));
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("mdr_user_info");
        entry(info, "regionentry", "region", region);
        set(info, "user", user, "owner", owner2, "issaler", false);
        // For owner2 the user is not a saler, so visibility goes by region: the order two levels
        // below the user's region shows, and the one in an unrelated region does not.
        assertEquals(Set.of(inRegion), visible(SaleOrderUtil.getSaleOrderSalerFilter(owner2.getPkValue())));
    }

    @Test
    void listFormJoinsOwnersWithOr() {
        DynamicObject other = save("mdr_customer", "name", "他店");
        DynamicObject owner2 = save("mdr_customer", "name", "货主二");
        Object linked = order("C").getPkValue();
        Object disabledLink = order("C", "customer", other).getPkValue();
        Object unrestricted = order("C", "owner", owner2).getPkValue();
        // the user has no user-info record for a third owner
        DynamicObject owner3 = save("mdr_customer", "name", "货主三");
        Object noInfo = order("C", "owner", owner3).getPkValue();
        save("mdr_user_info", "user", user, "owner", owner, "issaler", true);
        save("mdr_user_info", "user", user, "owner", owner2, "issaler", false);
        save("mdr_customer_saler", "owner", owner, "customer", customer, "saler", user, "enable", true);
        // A disabled link, which hides this customer's order except when the boolean argument is
        // true.
        save("mdr_customer_saler", "owner", owner, "customer", other, "saler", user, "enable", false);
        List<Object> owners = List.of(owner.getPkValue(), owner2.getPkValue(), owner3.getPkValue());
        // The filter joins one clause per owner with OR. For owner the user is a saler and sees
        // only the enabled link, owner2 is unrestricted because the user is not a saler there, and
        // owner3 has no record.
        assertEquals(Set.of(linked, unrestricted, noInfo), visible(SaleOrderUtil.getSaleOrderSalerFilter(owners)));
        // Passing false gives the same set as the one-argument form.
        assertEquals(Set.of(linked, unrestricted, noInfo), visible(SaleOrderUtil.getSaleOrderSalerFilter(owners, false)));
        // Passing true also lets through the order whose customer link is disabled.
        assertEquals(Set.of(linked, disabledLink, unrestricted, noInfo), visible(SaleOrderUtil.getSaleOrderSalerFilter(owners, true)));
    }

    @Test
    void rebateServiceGetsTheOrdersThatUsedRebate() {
        DynamicObject used = order("C", "usedrebate", 50, "currency", save("bd_currency", "name", "人民币"),
                "rebateaccounttype", save("mdr_rebate_accounttype", "name", "返利"));
        DynamicObject none = order("C");
        SaleOrderUtil.handleRebate4EndSubmit(new DynamicObject[]{none});
        SaleOrderUtil.handleRebate4EndAudit(new DynamicObject[]{none});
        // An order with no used rebate makes no service call at submit or audit.
        assertTrue(CALLS.isEmpty());

        SaleOrderUtil.handleRebate4EndSubmit(new DynamicObject[]{used, none});
        // Calls are logged as the service method name followed by its bracketed arguments.
        String prefix = "drp.drm.RebateService.handleAccount4OrderSubmit[";
        assertEquals(1, CALLS.size());
        assertTrue(CALLS.get(0).startsWith(prefix), CALLS.get(0));
        // Strips the prefix and the closing bracket, leaving the JSON array of orders. Only the
        // one that used rebate is in it.
        JSONObject json = JSON.parseArray(CALLS.get(0).substring(prefix.length(), CALLS.get(0).length() - 1)).getJSONObject(0);
        assertEquals(used.getPkValue().toString(), json.get("id"));
        assertEquals("SO-1", json.get("billno"));
        assertEquals(owner.getPkValue(), json.getLong("owner"));
        assertEquals(customer.getPkValue(), json.getLong("customer"));
        assertEquals(used.getDynamicObject("currency").getPkValue(), json.getLong("currency"));
        assertEquals(used.getDynamicObject("rebateaccounttype").getPkValue(), json.getLong("rebateaccounttype"));
        assertNum(50, json.get("usedrebate"));

        SaleOrderUtil.handleRebate4EndAudit(new DynamicObject[]{used, none});
        SaleOrderUtil.handleRebate4EndUnAudit(new DynamicObject[]{used});
        SaleOrderUtil.handleRebate4EndUnSubmit(new DynamicObject[]{used});
        // Audit, unaudit and unsubmit pass only the order ids, as a one-element array holding the
        // id array.
        String ids = "[[\"" + used.getPkValue() + "\"]]";
        assertEquals(List.of("drp.drm.RebateService.handleAccount4OrderAudit" + ids, "drp.drm.RebateService.handleAccount4OrderUnAudit" + ids,
                "drp.drm.RebateService.handleAccount4OrderUnSubmit" + ids), CALLS.subList(1, 4));
    }

    @Test
    void unauditRestoresSoldQuantitiesAndRollsBackPromotionLimits() {
        DynamicObject order = order("C");
        // Unaudit takes the first entry's baseqty 3 and assistqty 1 back from sold quantities 10
        // and 4, giving 7 and 3, and stamps updatetime.
        SaleOrderUtil.handleAfterUnAudit(new DynamicObject[]{order});
        DynamicObject info = load(item);
        assertNum(7, info.get("saleqty"));
        assertNum(3, info.get("assistsaleqty"));
        assertNotNull(info.getDate("updatetime"));
        // The combination entry's item keeps its unset sold quantity of 0.
        assertNum(0, load(order.getDynamicObjectCollection("itementry").get(1).getDynamicObject("item")).get("saleqty"));
        // The promotion limit rollback is called once with the order id and false.
        assertEquals(List.of("drp.pmm.PromotionService.rollbackLimit[" + order.getPkValue() + ", false]"), CALLS);
    }
}
