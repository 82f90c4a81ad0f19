/*
 * Part of the local stand-in for services that can't be had: Stripe's token service, which the
 * served Stripe client (stripe-android 1.1.1 over stripe-java 3.2.0) calls from Card.getStripeToken
 * to turn a card into a one-time token. Served over HTTP on loopback; LocalBackend points the
 * client's API base at it. The tokens go into the BackendStore, where POST payments reads them.
 */
package com.miretra.standin;

import android.util.Log;

import com.miretra.standin.BackendStore.StoredCardToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers {@code POST /v1/tokens} with the form fields the client sends ({@code card[number]},
 * {@code card[exp_month]}, {@code card[exp_year]}, {@code card[cvc]}, {@code card[name]},
 * {@code card[address_zip]}): a token object with the card's brand and last four digits, or an
 * error object as Stripe's API gives it (401 without a key, 402 for a card it refuses).
 */
class StripeServer implements HttpHandler {

    /**
     * Answers Stripe token requests over loopback HTTP. handle checks the route and the bearer key
     * and parses the form; then, under the store's lock, createToken validates the card and saves
     * a StoredCardToken in the store, and tokenJson shapes the answer.
     */
    private static final String TAG = "StripeServer";

    private final BackendStore store;

    StripeServer(BackendStore store) {
        this.store = store;
    }

    /** Starts on a free loopback port and gives the API base, e.g. "http://127.0.0.1:4568". */
    String start() throws IOException {
        return "http://127.0.0.1:" + LocalBackend.serve(HttpServer.create(), this);
    }

    /** A refusal, answered as Stripe's error object. */
    private static class StripeError extends RuntimeException {
        final int status;
        final String type;
        final String code;
        final String param;

        StripeError(int status, String type, String code, String param, String message) {
            super(message);
            this.status = status;
            this.type = type;
            this.code = code;
            this.param = param;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            try {
                if (!"POST".equals(exchange.getRequestMethod()) || !"/v1/tokens".equals(exchange.getRequestURI().getPath())) {
                    throw new StripeError(404, "invalid_request_error", null, null,
                            "Unrecognized request URL (" + exchange.getRequestMethod() + ": " + exchange.getRequestURI().getPath() + ")");
                }
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                // Any bearer key that is not blank is accepted, whereas Stripe answers 401 for a
                // key it does not know.
                if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).trim().isEmpty()) {
                    throw new StripeError(401, "invalid_request_error", null, null, "You did not provide an API key.");
                }
                Map<String, String> form = new HashMap<>();
                ApiServer.parseQuery(ApiServer.readBody(exchange.getRequestBody()), form);
                synchronized (store) {
                    answer = tokenJson(createToken(form));
                }
            } catch (StripeError e) {
                status = e.status;
                JSONObject error = ApiServer.obj("type", e.type, "message", e.getMessage());
                if (e.code != null) {
                    error.put("code", e.code);
                }
                if (e.param != null) {
                    error.put("param", e.param);
                }
                answer = ApiServer.obj("error", error);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Log.d(TAG, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
        ApiServer.send(exchange, status, "application/json", answer.toString().getBytes("UTF-8"));
    }

    private StoredCardToken createToken(Map<String, String> form) {
        String number = form.get("card[number]");
        if (number == null || number.isEmpty()) {
            throw new StripeError(400, "invalid_request_error", null, "card[number]", "Missing required param: card[number].");
        }
        number = number.replaceAll("[\\s-]", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            throw new StripeError(402, "card_error", "incorrect_number", "number", "Your card number is incorrect.");
        }
        int month = parse(form.get("card[exp_month]"));
        if (month < 1 || month > 12) {
            throw new StripeError(402, "card_error", "invalid_expiry_month", "exp_month", "Your card's expiration month is invalid.");
        }
        int year = parse(form.get("card[exp_year]"));
        Calendar today = Calendar.getInstance();
        int thisYear = today.get(Calendar.YEAR);
        if (year < thisYear || (year == thisYear && month < today.get(Calendar.MONTH) + 1)) {
            throw new StripeError(402, "card_error", "invalid_expiry_year", "exp_year", "Your card's expiration year is invalid.");
        }
        String cvc = form.get("card[cvc]");
        if (cvc != null && !cvc.matches("\\d{3,4}")) {
            throw new StripeError(402, "card_error", "invalid_cvc", "cvc", "Your card's security code is invalid.");
        }
        StoredCardToken token = new StoredCardToken();
        token.id = "tok_" + store.newHexId();
        token.brand = brand(number);
        token.last4 = number.substring(number.length() - 4);
        token.expMonth = month;
        token.expYear = year;
        token.name = form.get("card[name]");
        token.addressZip = form.get("card[address_zip]");
        token.cvcCheck = cvc == null ? null : "pass";
        token.created = BackendStore.now();
        store.cardTokens.put(token.id, token);
        return token;
    }

    private static JSONObject tokenJson(StoredCardToken token) throws JSONException {
        JSONObject card = ApiServer.obj("id", "card_" + token.id.substring(4), "object", "card",
                "brand", token.brand, "last4", token.last4, "exp_month", token.expMonth, "exp_year", token.expYear,
                "funding", "unknown", "name", token.name, "address_zip", token.addressZip, "country", token.country,
                "cvc_check", token.cvcCheck);
        // livemode is fixed at false and funding at "unknown", where Stripe sets livemode from the
        // key and funding from the card.
        return ApiServer.obj("id", token.id, "object", "token", "type", "card", "livemode", false,
                "created", token.created, "used", token.used, "card", card);
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        boolean twice = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (twice) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    /** The card network by the number's first digits, named as Stripe names it. */
    private static String brand(String number) {
        int two = Integer.parseInt(number.substring(0, 2));
        int four = Integer.parseInt(number.substring(0, 4));
        if (two == 34 || two == 37) {
            return "American Express";
        }
        if (number.startsWith("6011") || two == 65 || (four >= 6440 && four <= 6499)) {
            return "Discover";
        }
        if (two == 35) {
            return "JCB";
        }
        if ((four >= 3000 && four <= 3059) || two == 36 || two == 38 || two == 39) {
            return "Diners Club";
        }
        if (number.startsWith("4")) {
            return "Visa";
        }
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "MasterCard";
        }
        return "Unknown";
    }
}
