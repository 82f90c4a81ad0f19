/*
 * Keeps the ordered list of images for an ad being posted, capped at 8 by add and canAddImage.
 * Local pictures are ImageHolder.File entries found by URI. setImagesFromItem replaces the list
 * with Url thumbnails. getInstance shares one lazily created manager, though the public
 * constructor allows others.
 */
package com.miretra.utils;

import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.models.ImageHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotosPostAdManager {

    private static final int MAX_PHOTOS = 8;
    private static PhotosPostAdManager _instance;

    private List<ImageHolder> images;

    public static PhotosPostAdManager getInstance() {
        if (_instance == null) {
            _instance = new PhotosPostAdManager();
        }
        return _instance;
    }

    public PhotosPostAdManager() {
        images = new ArrayList<ImageHolder>();
    }

    public void add(ImageHolder image) {
        if (images.size() < MAX_PHOTOS) {
            images.add(image);
        }
    }

    public List<ImageHolder> getImages() {
        // Returns the live list, so callers' changes alter the manager's state.
        return images;
    }

    public void reset() {
        images.clear();
        // Clearing before reassigning empties any list a caller got earlier from getImages, and
        // that list is then no longer tracked.
        images = new ArrayList<ImageHolder>();
    }

    public int getImagesCount() {
        return images.size();
    }

    public void remove(String uri) {
        ImageHolder hit = null;
        // Only File entries can match; the loop continues, so with duplicates only the last match
        // is removed.
        for (ImageHolder image : images) {
            if (image instanceof ImageHolder.File && ((ImageHolder.File) image).getUri().equals(uri)) {
                hit = image;
            }
        }
        if (hit != null) {
            images.remove(hit);
        }
    }

    public boolean hasImage(String uri) {
        for (ImageHolder image : images) {
            if (image instanceof ImageHolder.File && ((ImageHolder.File) image).getUri().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasImages() {
        return getImagesCount() > 0;
    }

    public void removeAtPosition(int position) {
        images.remove(position);
    }

    public void setImagesFromItem(List<String> photos) {
        reset();
        // The cap is not applied here, so more than 8 photos are all added.
        for (String photo : photos) {
            String imageSrc = MiretraPicURLBuilder.genericThumbnail(photo);
            images.add(new ImageHolder.Url(imageSrc));
        }
    }

    public void swapImages(int position, int toPosition) {
        Collections.swap(images, position, toPosition);
    }

    public boolean canAddImage() {
        return images.size() < MAX_PHOTOS;
    }
}
