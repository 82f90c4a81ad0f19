package com.miretra.activities;

import com.miretra.models.Transaction;

/**
 * The deposits into the user's balance: the sales among the payments, i.e. money paid to the user
 * for an item.
 */
public class DepositHistoryActivity extends BalanceHistoryActivity {

    @Override
    protected boolean isShown(Transaction transaction) {
        return Transaction.TYPE_SALE.equals(transaction.getType());
    }
}
