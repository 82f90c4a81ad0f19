/*
 * Holds one purchase or sale record: the item, buyer and seller, card details, currency, amount,
 * status and a date in epoch seconds. It exposes them only through getters, two of which format
 * values for display.
 */
package com.miretra.models;

import com.miretra.constants.CurrencyConstants;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Transaction implements Serializable {


    /**
     * Non-static inner class, so each card record belongs to an enclosing Transaction instance.
     */
    public class CardData implements Serializable {

        private String brand;
        private String country;

        private String last4;

        public String getLast4() {
            return last4;
        }

        public String getBrand() {
            return brand;
        }

        public String getCountry() {
            return country;
        }

    }

    public static String TYPE_PURCHASE = "purchase";
    public static String TYPE_SALE = "sale";
    private ApiItem post;
    private User seller;
    private User buyer;
    private CardData card;
    private String currency;
    private String status;
    private long date;
    private String type;
    private long id;
    private double amount;

    public Item getItem() {
        return post;
    }

    public User getSeller() {
        return seller;
    }

    public User getBuyer() {
        return buyer;
    }

    public CardData getCardData() {
        return card;
    }

    /**
     * The stored date is in seconds and is multiplied by 1000 for Date; for example 1700000000
     * becomes 14 Nov, 2023 in an English locale when the default zone is UTC.
     */
    public String getDate() {
        Date date = new Date(this.date * 1000);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM, yyyy");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(date);
    }

    public String getPricePayed() {
        return CurrencyConstants.formatPrice(amount, currency);
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public long getId() {
        return id;
    }
}
