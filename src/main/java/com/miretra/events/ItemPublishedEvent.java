/*
 * Carries a post id, which the constructor allows to be null.
 */
package com.miretra.events;

import androidx.annotation.Nullable;

public class ItemPublishedEvent {

    public String postId;


    public ItemPublishedEvent(@Nullable String postId) {
        this.postId = postId;
    }

}
