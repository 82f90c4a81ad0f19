/*
 * Builds photo URLs by joining a base URL, a photo id, a size suffix and the .webp extension, and
 * each public method differs only in its suffix. The id is inserted as given, with no encoding.
 * For example, gridListPic("abc") gives the base followed by "abc-200x200.webp".
 */
package com.miretra.helpers;

public class MiretraPicURLBuilder {

    // The "miretra.photos.url" system property, when set, points the photos at another base.
    private static final String BASE_URL = System.getProperty("miretra.photos.url", "https://photos.example/");
    private static final String FILE_EXTENSION = ".webp";

    public static String staggeredListPic(String id){
        return BASE_URL + id + "-150" + FILE_EXTENSION;
    }

    public static String gridListPic(String id){
        return BASE_URL + id + "-200x200" + FILE_EXTENSION;
    }

    public static String galleryListPic(String id){
        return BASE_URL + id + "-400" + FILE_EXTENSION;
    }

    public static String linearListPic(String id){
        return BASE_URL + id + "-125x125" + FILE_EXTENSION;
    }

    public static String itemViewPic(String id){
        return BASE_URL + id + "-400x500" + FILE_EXTENSION;
    }

    public static String itemFullscreenPic(String id){
        return BASE_URL + id + "-400x850" + FILE_EXTENSION;
    }

    /**
     * Produces exactly the same URL as linearListPic, since both use the 125x125 suffix.
     */
    public static String genericThumbnail(String id){
        return BASE_URL + id + "-125x125" + FILE_EXTENSION;
    }


}
