/*
 * Carries one keyword string in a public, mutable field.
 */
package com.miretra.events;

public class KeywordChangedEvent {

    public String keyword;

    public KeywordChangedEvent(String keyword) {
        this.keyword = keyword;
    }
}
