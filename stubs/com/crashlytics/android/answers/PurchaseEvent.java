/*
 * Stand-in for the Answers PurchaseEvent (not served by any registry): the item bought, its price
 * and whether the purchase succeeded.
 */
package com.crashlytics.android.answers;

import java.math.BigDecimal;

/**
 * A purchase, logged with Answers.logPurchase.
 */
public class PurchaseEvent extends AnswersEvent {

    public PurchaseEvent() {
        super("purchase");
    }

    public PurchaseEvent putItemPrice(BigDecimal price) {
        put("itemPrice", price);
        return this;
    }

    public PurchaseEvent putItemName(String name) {
        put("itemName", name);
        return this;
    }

    public PurchaseEvent putItemType(String type) {
        put("itemType", type);
        return this;
    }

    public PurchaseEvent putItemId(String id) {
        put("itemId", id);
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        put("success", success);
        return this;
    }
}
