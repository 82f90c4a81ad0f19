/*
 * Holds a user's profile: identity, names, photo URLs, follower counts, epoch-second dates,
 * notification and email preferences stored as 0/1 ints, and location as strings. Several values
 * have two fields, name/Name, photo/Pic and phone/Phone, and their getters choose between them.
 * Photo URL resolution feeds the small photo URL, the initials avatar and loadUserImage. Latitude
 * and longitude fall back to the device's current location through GeolocationManager and keep it
 * once found.
 */
package com.miretra.models;

import android.location.Location;
import android.text.TextUtils;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.miretra.utils.GeolocationManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.util.Calendar.DATE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

public class User implements Serializable {

    private String id, name, surname;
    /**
     * String form of a numeric id; UserCachedData parses it with Long.parseLong.
     */
    private String id_num;
    private String phone;
    private String locationDescription;
    private HashMap<String, String> userData;
    /**
     * Alternate name field that getName reads when name is null.
     */
    private String Name;
    /**
     * Kept as strings; the getters parse them and may fill them from the device location.
     */
    private String latitude;
    private String longitude;

    public boolean isCloseFriend() {
        return closeFriend;
    }

    /**
     * Changes the follower count only when the state really changes, so repeated calls cannot
     * drift it: with following false and 10 followers, setFollowing(true) gives 11 and a second
     * call still gives 11.
     */
    public void setFollowing(boolean isFollowing) {

        if (following == isFollowing)
            return;

        if (isFollowing)
            numberOfFollowers++;
        else
            numberOfFollowers--;
        this.following = isFollowing;

    }



    /**
     * Fallback image URL; hasPhoto treats any URL containing user_default as no photo.
     */
    public static final String NO_PIC_URL = "https://cdn.example/static/img/user_default.png";
    private String Phone;
    private boolean showPhone;
    private int HideLocation;
    private boolean closeFriend;
    private boolean following;
    private boolean manualAccount;
    private String website;
    private int gender;

    /**
     * Epoch seconds, null when unknown; getDateOfBirth and getAge convert it to milliseconds.
     */
    private Long dateOfBirth;

    private int identityConfirmed;
    private int numberOfAds;
    private int numberOfFollowers;

    private Long memberSince;
    private int numberOfFollowings;
    private int numberOfFavorites;
    public String photo;
    public String Pic;
    private String bio;
    private List<ApiItem> items;

    private String numberOfSavedSearch;
    private String numberOfAMessages;
    private String email;
    /**
     * Preference flags where 1 means on and any other value off; the setters write only 1 or 0.
     */
    private int notificationSoundOn;
    private int emailNewsletter;
    private int emailWeeklyDigest;
    private int emailOnNewMessage;
    private int emailActivities;
    private int notificationActivities;


    public User(String userID) {
        this.id = userID;
    }

    public User(String id, String name, String photo) {
        this.id = id;
        this.id_num = id;
        this.name = name;
        this.photo = photo;

    }

    public void setUserData(HashMap<String, String> userData) {
        this.userData = userData;
    }

    public String getUserID() {
        return id;
    }

    public String getUserNumericID() {
        return id_num;
    }

    /**
     * TextUtils.isEmpty treats null and empty alike, so an empty Pic falls through to photo and
     * then to NO_PIC_URL.
     */
    public String getPhotoUrl() {
        if(!TextUtils.isEmpty(Pic)){
            return Pic;
        }
        if(!TextUtils.isEmpty(photo)){
            return photo;
        }
        return NO_PIC_URL;
    }

    /**
     * Rewrites the first -2.jpg or -3.jpg found in the URL to -2.jpg, so a-3.jpg becomes a-2.jpg;
     * a URL with neither is returned unchanged.
     */
    public String getSmallPhotoUrl(){
        String url = getPhotoUrl();
        Pattern smallPhotoPattern = Pattern.compile("-[2-3]\\.jpg");
        Matcher matcher = smallPhotoPattern.matcher(url);

        return matcher.find() ? url.replaceFirst("-[2-3]\\.jpg", "-2.jpg") : url;
    }

    /**
     * Falls back from name to Name and then to the empty string, so it never returns null.
     */
    public String getName() {
        String name = this.name != null ? this.name : Name;
        return name != null ? name : "";
    }

    public int getItemsCount() {
        return numberOfAds;
    }

    public String getEmail() {
        return email;
    }

    public String getBio() {
        return bio;
    }

    public boolean amIFollowing() {
        return following;
    }

    public int getGender() {
        return gender;
    }

    public Long getDateOfBirth() {
        if (dateOfBirth != null)
            return dateOfBirth * 1000;
        return null;
    }

    /**
     * Splits name plus surname on whitespace. Exactly two parts give the first letter of each, so
     * ann lee gives AL; an empty name with surname lee splits into an empty part and lee and gives
     * L. Any other count of parts uses the first character of the joined string, so mary ann lee
     * gives M.
     */
    public String getInitials() {
        String name = getName();
        String surname = getSurname() != null ? getSurname() : "";


        String username = name + " " + surname;
        String[] arrOfStr = username.split("\\s+");
        if (arrOfStr.length == 2) {
            if (arrOfStr[0].length() == 0 && arrOfStr[1].length() != 0) {
                return arrOfStr[1].substring(0, 1).toUpperCase();
            } else if (arrOfStr[0].length() != 0 && arrOfStr[1].length() == 0) {
                return arrOfStr[0].substring(0, 1).toUpperCase();
            } else if (arrOfStr[0].length() == 0 && arrOfStr[1].length() == 0) {
                return "#";
            } else
                return (arrOfStr[0].substring(0, 1).toUpperCase() + arrOfStr[1].substring(0, 1).toUpperCase());
        } else {
            if (!username.isEmpty()) {
                return username.substring(0, 1).toUpperCase();
            } else
                return "?";
        }
    }


    /**
     * Without a real photo it shows a rectangle with the initials in a colour chosen from the
     * name, otherwise it clears the view; in both cases Glide is then asked to load getPhotoUrl
     * into the view.
     */
    public void loadUserImage(ImageView view) {
        if (!hasPhoto()) {
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .endConfig()
                    .rect()
                    .build(getInitials(), ColorGenerator.MATERIAL.getColor(this.getName()));
            view.setImageDrawable(drawable);
        } else {
            view.setImageDrawable(null);
        }
        Glide.with(view.getContext())
                .load(getPhotoUrl())
                .into(view);
    }

    /**
     * Returns false only when both Pic and photo are null or contain user_default.
     */
    private boolean hasPhoto() {
        if (Pic == null || Pic.contains("user_default")) {
            if (photo == null || photo.contains("user_default")) {
                return false;
            }
        }
        return true;
    }

    public int getNumberOfFollowers() {
        return numberOfFollowers;
    }

    public int getNumberOfFollowings() {
        return numberOfFollowings;
    }

    public int getNumberOfFavorites() {
        return numberOfFavorites;
    }

    public String getSurname() {
        return surname;
    }

    public void setCloseFriend(boolean b) {
        closeFriend = b;
    }

    public boolean isManualAccount() {
        return manualAccount;
    }

    public String getFormattedMemberSince() {
        if (memberSince == null)
            return null;
        Date date = new Date(memberSince * 1000);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy, kk:mm");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(date);
    }

    /**
     * Returns -1 when the birth date is unknown, otherwise completed years up to now.
     */
    public int getAge() {

        if (dateOfBirth == null)
            return -1;

        Date from = new Date(dateOfBirth * 1000);
        Date to = new Date(System.currentTimeMillis());
        return getDiffYears(from, to);

    }

    /**
     * Takes the year difference and subtracts one when the month and day of first are still ahead
     * of last; born 15 Jun 2000 and measured on 10 Jun 2024 gives 24 minus 1, so 23.
     */
    private int getDiffYears(Date first, Date last) {
        Calendar a = getCalendar(first);
        Calendar b = getCalendar(last);
        int diff = b.get(YEAR) - a.get(YEAR);
        if (a.get(MONTH) > b.get(MONTH) ||
                (a.get(MONTH) == b.get(MONTH) && a.get(DATE) > b.get(DATE))) {
            diff--;
        }
        return diff;
    }

    private Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * Never returns null, but when items is null the empty list returned is not stored, so
     * additions to it are not kept.
     */
    public List<ApiItem> getItems() {
        return items == null ? new ArrayList<>() : items;
    }

    /**
     * Appends the first letter of a non-empty surname, so Ann and Lee give Ann L.; otherwise
     * returns name alone.
     */
    public String getCompleteName() {
        if (surname != null && !surname.isEmpty()) {
            return name + " " + surname.substring(0, 1) + ".";
        } else {
            return name;
        }
    }


    public boolean hasNotificationSoundOn() {
        return notificationSoundOn == 1;
    }

    public void setNotificationSound(boolean isChecked) {
        notificationSoundOn = isChecked ? 1 : 0;
    }

    public boolean hasActivitiesNotificationOn() {
        return notificationActivities == 1;
    }

    public void setActivitiesNotification(boolean isChecked) {
        notificationActivities = isChecked ? 1 : 0;
    }

    public boolean hasActivitiesEmailOn() {
        return emailActivities == 1;
    }

    public void setActivitiesEmail(boolean isChecked) {
        emailActivities = isChecked ? 1 : 0;
    }

    public boolean hasEmailOnNewMessageOn() {
        return emailOnNewMessage == 1;
    }

    public void setEmailOnNewMessage(boolean isChecked) {
        emailOnNewMessage = isChecked ? 1 : 0;
    }

    public boolean hasWeeklyDigestEmailOn() {
        return emailWeeklyDigest == 1;
    }

    public void setWeeklyDigestEmail(boolean isChecked) {
        emailWeeklyDigest = isChecked ? 1 : 0;
    }

    public boolean hasNewsletterEmailOn() {
        return emailNewsletter == 1;
    }

    public void setNewsletterEmail(boolean isChecked) {
        emailNewsletter = isChecked ? 1 : 0;
    }

    /**
     * Uses the stored string when present; otherwise reads the device location and caches its
     * latitude as a string. With no location it returns 0.0 without caching, so a later call tries
     * again.
     */
    public Double getLatitude() {
        if (this.latitude != null && !this.latitude.isEmpty())
            return Double.parseDouble(this.latitude);
        else {
            Location loc = GeolocationManager.INSTANCE.getActualLocation();
            if (loc == null)
                return 0.0;
            this.latitude = String.valueOf(loc.getLatitude());
            return loc.getLatitude();
        }
    }

    public Double getLongitude() {

        if (this.longitude != null && !this.longitude.isEmpty())
            return Double.parseDouble(this.longitude);
        else {
            Location loc = GeolocationManager.INSTANCE.getActualLocation();
            if (loc == null)
                return 0.0;
            this.longitude = String.valueOf(loc.getLongitude());
            return loc.getLongitude();
        }
    }

    public String getPhone() {
        return (phone == null || phone.isEmpty()) ? Phone : phone;
    }

    public void setPhone(String phoneNum) {
        this.phone = phoneNum;
    }

    /**
     * Checks only the phone field, not the alternate Phone that getPhone may return.
     */
    public boolean getIsPhoneVerified() {
        return !TextUtils.isEmpty(phone);
    }

    public boolean getShowPhone() {
        return showPhone;
    }

    public boolean getIsIdentityConfirmed() {
        return identityConfirmed == 1;
    }

    public int getHideLocation() {
        return HideLocation;
    }

}
