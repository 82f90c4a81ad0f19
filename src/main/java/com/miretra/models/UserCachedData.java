/*
 * Copies a User's numeric id, name and small photo URL once; later changes to the User do not
 * reach it.
 */
package com.miretra.models;

import java.io.Serializable;

public class UserCachedData implements Serializable{

    private Long id;
    private String userName;

    public UserCachedData(User user) {
        // Throws NumberFormatException when the numeric id is null or not digits.
        this.id = Long.parseLong(user.getUserNumericID());
        this.userName = user.getName();
        userPicUrl = user.getSmallPhotoUrl();
    }

    private String userPicUrl;

    public Long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPicUrl() {
        return userPicUrl;
    }
}
