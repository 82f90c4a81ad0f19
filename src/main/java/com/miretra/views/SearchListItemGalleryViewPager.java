package com.miretra.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Photo pager of a search list row. It takes no touches itself: the transparent left and right
 * areas laid over it turn taps and swipes into page changes (see GalleryItemsAdapter), and
 * vertical drags stay with the list.
 */
public class SearchListItemGalleryViewPager extends ViewPager {

    public SearchListItemGalleryViewPager(Context context) {
        super(context);
    }

    public SearchListItemGalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
