/*
 * Stand-in for Firebase App Indexing's Action (not served by any registry): a user action on a
 * named, addressed object.
 */
package com.google.firebase.appindexing;

/**
 * A user action: its type (e.g. "ViewAction"), the object's name and URL.
 */
public final class Action {

    private final String type;
    private final String name;
    private final String url;

    private Action(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    @Override
    public String toString() {
        return "Action{" + type + ", name=" + name + ", url=" + url + "}";
    }

    /**
     * Builds an Action of one type.
     */
    public static class Builder {

        public static final String VIEW_ACTION = "ViewAction";

        private final String type;
        private String name;
        private String url;

        public Builder(String actionType) {
            this.type = actionType;
        }

        public Builder setObject(String name, String url) {
            this.name = name;
            this.url = url;
            return this;
        }

        public Action build() {
            return new Action(type, name, url);
        }
    }
}
