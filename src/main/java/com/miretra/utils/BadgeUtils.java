/*
 * Keeps a process-wide unread-notification count in a static Long. increaseCountBy accepts
 * negative amounts and clamps the result at zero: count 2 plus -5 gives 0.
 */
package com.miretra.utils;

public class BadgeUtils {

    private static Long countNotifications=0l;

    public static Long getCount(){
        return countNotifications;
    }

    public static void setCount(Long count){
        countNotifications = count;
    }

    public static void increaseCountBy(int increaseCount){
        countNotifications += increaseCount;
        if(countNotifications<0){
            countNotifications = 0l;
        }
    }
}
