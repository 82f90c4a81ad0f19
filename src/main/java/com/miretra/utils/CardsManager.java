/*
 * Keeps the saved cards in memory and mirrors them as JSON under "cards" in PreferencesManager,
 * with only @Expose fields serialized. checkCards reloads from storage whenever the in-memory list
 * is empty. Every change rewrites the whole list. getInstance hands out one shared instance, made
 * on first use.
 */
package com.miretra.utils;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miretra.models.Card;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CardsManager {

    private static CardsManager _instance;
    private List<Card> mCards;

    public CardsManager() {
        mCards = new ArrayList<>();
        // Loads stored cards right away, defaulting to "[]" when none are saved.
        checkCards();
    }

    public static CardsManager getInstance() {
        if (_instance == null) {
            _instance = new CardsManager();
        }
        return _instance;
    }

    public void addCard(Card mCard) {
        mCards.add(mCard);
        // apply() saves asynchronously, while delete and setDefaultCard use commit(), which writes
        // before returning.
        PreferencesManager.INSTANCE.edit().putString("cards", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(mCards)).apply();
    }

    public List<Card> getCards() {
        checkCards();
        return mCards;
    }

    public void checkCards() {
        // An empty list triggers a reload, so after the last card is deleted, the next getCards
        // reads the stored "[]" again.
        if (mCards.isEmpty()) {
            Type collectionType = new TypeToken<List<Card>>() {
            }.getType();
            String rawData = PreferencesManager.INSTANCE.read().getString("cards", "[]");
            Log.d("CardsLog", rawData);
            mCards = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(new JsonParser().parse(rawData), collectionType);
        }
    }

    public void deleteCard(Card mCard) {
        // Removal uses Card.equals to find the card to remove.
        mCards.remove(mCard);
        PreferencesManager.INSTANCE.edit().putString("cards", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(mCards)).commit();
    }

    /**
     * Only the list's own objects are saved, so the argument must be one of them for its new flag
     * to be stored.
     */
    public void setDefaultCard(Card card) {
        for (Card c : mCards) {
            c.setDefaultCard(false);
        }
        card.setDefaultCard(true);
        PreferencesManager.INSTANCE.edit().putString("cards", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(mCards)).commit();
    }

    /**
     * Returns the first card flagged default, or null if none is.
     */
    public Card getDefaultCard() {
        for (Card c : mCards) {
            if (c.isDefault()) {
                return c;
            }
        }
        return null;
    }
}
