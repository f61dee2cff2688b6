/*
 * Seeds a unit with precision 2, an owner, a store customer, an item, owner parameters that keep
 * stock and check overselling, an authorization with parentinvtype "2", and an enabled
 * stock-keeping business type. It then posts two stock changes through
 * ItemStoreUtil.updateItemStore4Bill and prints the available quantity and stock text read back.
 * The seeding must come first: the posts and queries look up the parameters, authorization and
 * business type by the saved objects' primary keys. Each save writes its own row at once, so
 * running main twice leaves two sets of data.
 */
package kd.drp.mdr.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.model.ItemStoreModel;
import kd.drp.mdr.common.util.ItemStoreUtil;

/**
 * Does the host's part: saves an owner with its parameters, an item, a unit and a business
 * type, posts stock as a bill would and prints what ItemStoreUtil reads back.
 */
public class StockExample {

    public static void main(String[] args) {
        // The current user is fixed to id 1 before any save runs.
        RequestContext.get().setCurrUserId(1L);
        DynamicObject unit = save("bd_measureunits", "name", "个", "precision", 2);
        DynamicObject owner = save("mdr_customer", "name", "货主");
        DynamicObject customer = save("mdr_customer", "name", "门店");
        DynamicObject item = save("mdr_item_info", "name", "商品");
        // isupdatestore true lets the owner's stock be kept. isallowover "1" turns the oversell
        // check on.
        save("mdr_customer_params", "owner", owner, "isupdatestore", true, "isallowover", "1");
        // parentinvtype "2" makes the stock text include the available quantity, as the tests'
        // stock-text case shows.
        save("mdr_authbiz", "owner", owner, "customer", customer, "parentinvtype", "2");
        DynamicObject biztype = save("mdr_biztype", "name", "销售", "isupdatestore", true, "enable", true);

        // The first post adds 10 to the real quantity. Its null order change counts as zero
        // through ItemStoreModel.getOrderqtyup.
        post(owner, item, unit, biztype, new BigDecimal(10), null);
        // The second post freezes 4 for orders and leaves the real quantity alone, because a null
        // qtyup reads as zero.
        post(owner, item, unit, biztype, null, new BigDecimal(4));

        // The tests take available as qty less orderqty, so this prints 10 − 4 = 6.
        System.out.println("可用库存: " + ItemStoreUtil.queryItemStoreQty(owner.getPkValue(), item.getPkValue(), unit.getPkValue(), null, null)
                .stripTrailingZeros().toPlainString());
        System.out.println("库存信息: " + ItemStoreUtil.getItemStoreInfo(owner.getPkValue(), customer.getPkValue(), item.getPkValue(),
                unit.getPkValue(), null, false));
    }

    private static void post(DynamicObject owner, DynamicObject item, DynamicObject unit, DynamicObject biztype, BigDecimal qtyup,
            BigDecimal orderqtyup) {
        List<ItemStoreModel> models = new ArrayList<>();
        // Assist attribute and warehouse are passed as 0L, which is how a record with neither is
        // keyed.
        models.add(new ItemStoreModel(owner.getPkValue(), item.getPkValue(), unit.getPkValue(), 0L, 0L, qtyup, orderqtyup));
        ItemStoreUtil.updateItemStore4Bill(models, biztype.getPkValue());
    }

    /**
     * values holds name-value pairs. Each even index must be a String property name, and an odd
     * count makes values[i + 1] run past the array.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
}
