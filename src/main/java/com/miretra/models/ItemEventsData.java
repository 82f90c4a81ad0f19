package com.miretra.models;

import java.io.Serializable;

/**
 * Activity counters of one of the user's own items, as the API sends them under "events".
 */
public class ItemEventsData implements Serializable {

    private int views;
    private int likes;
    private int messages;
    private int calls;

    public int getViews() {
        return views;
    }

    public int getLikes() {
        return likes;
    }

    public int getMessages() {
        return messages;
    }

    public int getCalls() {
        return calls;
    }
}
