/*
 * Charges an amount against the stored balance of an owner, customer and account, creating the
 * balance row when none matches, then saves it in a single call.
 */
package kd.drp.mdr.common.handler;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>功能说明:客户余额处理</p>
 */
public class BalanceHandler {

    /**
     * 扣减货主-客户的可用余额（账户为空时为通用余额），金额为负时退回；无余额记录时新建
     *
     * @param ownerId    货主
     * @param customerId 客户
     * @param accountId  账户
     * @param amount     扣减金额
     */
    public static void updateBalance(Object ownerId, Object customerId, Object accountId, BigDecimal amount) {
        // A null account is stored and looked up as 0L, so the shared balance is the row whose
        // account is 0.
        Object account = accountId == null ? 0L : accountId;
        QFilter filter = new QFilter("owner", "=", ownerId).and("customer", "=", customerId).and("account", "=", account);
        DynamicObject balance = BusinessDataServiceHelper.loadSingle("mdr_customer_balance", "id,balance", filter.toArray());
        // The new row gets the same three keys the filter used, so the next call for this owner,
        // customer and account finds it.
        if (balance == null) {
            balance = BusinessDataServiceHelper.newDynamicObject("mdr_customer_balance");
            balance.set("owner", ownerId);
            balance.set("customer", customerId);
            balance.set("account", account);
        }
        // A negative amount raises the balance: 100 charged 30 leaves 70, while 100 charged −30
        // leaves 130.
        balance.set("balance", balance.getBigDecimal("balance").subtract(amount));
        SaveServiceHelper.save(new DynamicObject[]{balance});
    }
}
