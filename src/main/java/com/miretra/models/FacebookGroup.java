/*
 * Facebook group entry that tracks whether the user selected it and the outcome of sharing to it,
 * held as one of the state constants.
 */
package com.miretra.models;

import java.io.Serializable;

public class FacebookGroup implements Serializable {

    /**
     * Values for shareState; new groups start at STATE_NOT_SELECTED (0).
     */
    public static final int STATE_NOT_SELECTED = 0;
    public static final int STATE_POST_PUBLISHED = 1;
    public static final int STATE_NOT_MEMBER = 2;
    public static final int STATE_CONNECTION_ERROR = 3;
    public static final int STATE_UNKNOWN_ERROR = 4;
    public static final int STATE_PENDING = 5;

    private String groupID;
    private String name;
    private String url;
    private String country;
    private int members;
    private boolean isSelected;
    private int shareState;

    public FacebookGroup(String groupID, String name, String url, int members) {
        this.groupID = groupID;
        this.name = name;
        this.url = url;
        this.members = members;
        this.isSelected = false;
        this.shareState = 0;
    }

    public String getId() {
        return groupID;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Integer getMembers() {
        return members;
    }

    public String getMembersAsString() {
        // Truncates rather than rounds: 1500 gives "1k", 999999 gives "999k" and 2500000 gives
        // "2kk"; values under 1000, negatives included, are shown whole.
        String res = String.valueOf(members);
        if(members < 1000) return res;
        else if (members < 1000000){
            return res.substring(0,res.length()-3) + "k";
        }
        else return res.substring(0, res.length()-6 ) + "kk";
    }


    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean bool) {
        this.isSelected = bool;
    }

    public int getShareState(){
        return shareState;
    }

    public void setShareState(int state) {
        this.shareState = state;
    }


}
