/*
 * Serializable snapshot of an Item's id, owner, title, first picture hash, formatted price and
 * phone flag, taken once in the constructor so it no longer needs the Item afterwards.
 */
package com.miretra.models;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

public class PostCachedData implements Serializable {

    private Long id;
    private String userId;
    private String postTitle;
    private String postPicHash;
    private String formattedPrice;
    private boolean hasPhone;

    public PostCachedData(Item item) {
        this.id = item.getShortID();
        this.userId = item.getUser().getUserID();
        this.postTitle = item.getTitle();

        // Only the first hash is kept, so ["a", "b"] stores "a"; a null or empty list stores null,
        // which getPostPicHash marks as nullable.
        List<String> picsHashes = item.getPicsHashes();
        if (!CollectionUtils.isEmpty(picsHashes)) {
            this.postPicHash = picsHashes.get(0);
        } else {
            this.postPicHash = null;
        }

        this.formattedPrice = item.getFormattedPrice();
        this.hasPhone = item.hasPhone();
    }

    public Long getId() {
        return id;
    }

    public String getUserStringId() {
        return userId;
    }

    public String getPostTitle() {
        return postTitle;
    }

    @Nullable
    public String getPostPicHash() {
        return postPicHash;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public boolean hasPhone() {
        return hasPhone;
    }

    /**
     * This is the only field that can change after construction.
     */
    public void setHasPhone(boolean hasPhone) {
        this.hasPhone = hasPhone;
    }
}
