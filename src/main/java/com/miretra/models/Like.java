package com.miretra.models;

import com.miretra.constants.CurrencyConstants;
import com.miretra.utils.StringUtils;

import org.ocpsoft.prettytime.PrettyTime;

import java.io.Serializable;
import java.util.Date;

/**
 * A like: a user who liked an item, with the seller's counter-offer if one was sent. Read with
 * Gson from the API's likes endpoints; field names match the JSON keys.
 */
public class Like implements Serializable {

    private String id;
    private ApiItem item;
    private User user;
    /**
     * The seller's counter-offer price; 0 while none was made.
     */
    private double counteroffer;
    /**
     * 0 for a plain like, non-zero for one that carries an offer.
     */
    private int type;
    /**
     * Epoch seconds.
     */
    private long date;

    /**
     * Selection state in the like lists; never sent or read as JSON.
     */
    private transient boolean checked;

    public String getId() {
        return id;
    }

    public Item getItem() {
        return item;
    }

    public User getUser() {
        return user;
    }

    public double getCounteroffer() {
        return counteroffer;
    }

    public int getType() {
        return type;
    }

    public Date getDate() {
        return new Date(date * 1000L);
    }

    /**
     * Relative time since the like, for example "2 days ago".
     */
    public String getFormattedDate() {
        return StringUtils.capitalize(new PrettyTime().format(getDate()));
    }

    /**
     * The counter-offer in the item's currency.
     */
    public String getFormattedOfferPrice() {
        return CurrencyConstants.formatPrice(counteroffer, item != null ? item.getCurrency() : null);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        return "Like " + id + " (item " + (item != null ? item.getLongID() : null) + ")";
    }
}
