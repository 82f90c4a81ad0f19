/*
 * Payment card model that keeps the entered details alongside a cached Stripe card built from
 * them. The constructors build that cached card at once, which also sets the card type. validate,
 * getStripeToken and getFormattedNumber rebuild it on demand whenever it is null, as after
 * deserialization or a security code change. The Stripe card and the security code have @Expose
 * with both directions off, so Gson set to honour @Expose leaves them out of JSON.
 */
package com.miretra.models;

import com.google.gson.annotations.Expose;
import com.miretra.R;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import java.io.Serializable;

public class Card implements Serializable {

    /**
     * Transient, so Java serialization drops it too and the lazy rebuild applies after restoring.
     */
    @Expose(deserialize = false, serialize = false)
    private transient com.stripe.android.model.Card mStripeCard;

    @Expose
    private String number;
    @Expose
    private Integer expMonth;
    @Expose
    private Integer expYear;

    @Expose(deserialize = false, serialize = false)
    private String cvv;

    @Expose
    private CardType type;

    @Expose
    private String firstName;
    @Expose
    private String lastName;
    @Expose
    private String zipCode;
    /**
     * Defaults to credit; isDebit is its negation.
     */
    @Expose
    private boolean credit = true;

    @Expose
    private boolean defaultCard = false;

    public Card(String number, Integer expMonth, Integer expYear, String cvv) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvv = cvv;
        loadStripeCard();
    }

    public Card(String number, int expMonth, int expYear, String cvv, String firstName, String lastName, String zipCode) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvv = cvv;
        this.firstName = firstName;
        this.lastName = lastName;
        this.zipCode = zipCode;
        loadStripeCard();
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    public boolean validate() {
        // Rebuild when missing so validation uses the current number, expiry and code.
        if (mStripeCard == null)
            loadStripeCard();

        return mStripeCard.validateCard();
    }

    public static int getImageResource(CardType type) {
        // Maps each known type to its icon and anything else to the generic one; a null type
        // throws NullPointerException.
        switch (type) {
            case VISA:
                return R.drawable.ic_visa;
            case MASTERCARD:
                return R.drawable.ic_mastercard;
            case AMERICAN_EXPRESS:
                return R.drawable.ic_amex;
            case JCB:
                return R.drawable.ic_jcb;
            case DINERS:
                return R.drawable.ic_diners;
            case DISCOVER:
                return R.drawable.ic_discover;
            default:
                return R.drawable.ic_card_generic;
        }
    }

    /**
     * Token creation is asynchronous, and its result is forwarded to the given callback.
     */
    public void getStripeToken(final TokenCallback callback) {
        if (mStripeCard == null)
            loadStripeCard();

        try {
            Stripe stripe = new Stripe("YOUR_STRIPE_PUBLISHABLE_KEY");

            stripe.createToken(
                    mStripeCard,
                    new TokenCallback() {
                        @Override
                        public void onSuccess(Token token) {
                            callback.onSuccess(token);
                        }

                        @Override
                        public void onError(Exception error) {
                            callback.onError(error);
                        }
                    }
            );
        } catch (AuthenticationException e) {
            // On AuthenticationException the error is only printed and the callback receives
            // neither result.
            e.printStackTrace();
        }
    }

    public void setSecurityCode(String cvv) {
        this.cvv = cvv;
        // Clearing the cache forces the next use to rebuild with the new code.
        mStripeCard = null;
    }

    public void setDefaultCard(boolean defaultCard) {
        this.defaultCard = defaultCard;
    }

    public boolean isDefault() {
        return defaultCard;
    }

    public int getImageResource() {
        return getImageResource(getType());
    }

    public void loadStripeCard() {
        com.stripe.android.model.Card.Builder builder = new com.stripe.android.model.Card.Builder(number, expMonth, expYear, cvv);
        // The name is added only when both first and last name are set, joined by a space.
        if (firstName != null && lastName != null) {
            builder.name(firstName + " " + lastName);
        }
        if (zipCode != null) {
            builder.addressZip(zipCode);
        }

        mStripeCard = builder.build();
        // The type is derived from Stripe's brand string every time the card is rebuilt.
        type = getTypeFromString(mStripeCard.getType());
    }

    public static CardType getTypeFromString(String type) {
        // Matching ignores case, e.g. "American Express" gives AMERICAN_EXPRESS; unknown names
        // give OTHER and null throws.
        switch (type.toUpperCase()) {
            case "VISA":
                return CardType.VISA;
            case "AMERICAN EXPRESS":
                return CardType.AMERICAN_EXPRESS;
            case "MASTERCARD":
                return CardType.MASTERCARD;
            case "DISCOVER":
                return CardType.DISCOVER;
            case "JCB":
                return CardType.JCB;
            case "DINERS CLUB":
                return CardType.DINERS;
            default:
                return CardType.OTHER;
        }
    }

    public String getNumber() {
        return number;
    }

    public String getFormattedNumber() {
        if (mStripeCard == null)
            loadStripeCard();

        // Shows only the last four digits, e.g. "••••  1234".
        return "••••  " + mStripeCard.getLast4();
    }

    public boolean isCredit() {
        return credit;
    }

    public boolean isDebit() {
        return !credit;
    }

    public String getSecurityCode() {
        return cvv;
    }

    public CardType getType() {
        return type;
    }

    public enum CardType {
        VISA, AMERICAN_EXPRESS, MASTERCARD, OTHER, DISCOVER, DINERS, JCB;

        public String getDisplayName() {
            String displayName;
            // OTHER has no case of its own and falls to the default "Other".
            switch (this) {
                case VISA:
                    displayName = "Visa";
                    break;
                case MASTERCARD:
                    displayName = "MasterCard";
                    break;
                case AMERICAN_EXPRESS:
                    displayName = "American Express";
                    break;
                case DISCOVER:
                    displayName = "Discover";
                    break;
                case JCB:
                    displayName = "JCB";
                    break;
                case DINERS:
                    displayName = "Diners Club";
                    break;
                default:
                    displayName = "Other";
            }
            return displayName;
        }
    }
}
