package com.miretra.jobs;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.Collections;
import java.util.List;

/**
 * The billing stand-in as it answers once the user has paid for the boost: the "featured"
 * product is owned.
 */
public class PaidBillingService extends BillingServiceStandIn {

    @Override
    protected List<String> ownedSkus() {
        return Collections.singletonList("featured");
    }
}
