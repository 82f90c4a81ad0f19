/*
 * Serializable account balance split into available, pending and total lists, each entry pairing a
 * currency with an amount.
 */
package com.miretra.models;

import java.io.Serializable;
import java.util.List;

public class Balance implements Serializable {

    List<BalanceByCurrency> available;
    List<BalanceByCurrency> pending;
    List<BalanceByCurrency> total;

    public List<BalanceByCurrency> getTotal() {
        return total;
    }

    public List<BalanceByCurrency> getAvailable() {
        return available;
    }

    public List<BalanceByCurrency> getPending() {
        return pending;
    }

    /**
     * Inner, non-static class, so each instance is tied to an enclosing Balance; amount is boxed
     * and may be null.
     */
    public class BalanceByCurrency implements Serializable {
        String currency;
        Float amount;

        public String getCurrency() {
            return currency;
        }

        public Float getAmount() {
            return amount;
        }
    }
}
