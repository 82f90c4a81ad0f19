/*
 * Mutable holder for a search's title, description, message count and instant-update flag, filled
 * either through the full constructor or through setters after the no-arg one.
 */
package com.miretra.models;

public class Search {
    private String title;
    private String description;
    /**
     * This field is boxed, so it is null until set, and unboxing it into an int before then throws
     * NullPointerException.
     */
    private Integer numberOfMessages;
    private boolean isInstantUpdateActivated;

    public Search() {
    }

    public Search(String title, String description, Integer numberOfMessages, boolean isInstantUpdateActivated) {
        this.title = title;
        this.description = description;
        this.numberOfMessages = numberOfMessages;
        this.isInstantUpdateActivated = isInstantUpdateActivated;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getNumberOfMessages() {
        return numberOfMessages;
    }

    public void setNumberOfMessages(Integer numberOfMessages) {
        this.numberOfMessages = numberOfMessages;
    }

    public boolean isInstantUpdateActivated() {
        return isInstantUpdateActivated;
    }

    /**
     * Writes the field named isInstantUpdateActivated, which shares its name with the getter.
     */
    public void setInstantUpdateActivated(boolean instantUpdateActivated) {
        isInstantUpdateActivated = instantUpdateActivated;
    }
}
