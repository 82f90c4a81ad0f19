package com.miretra.views;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.miretra.interfaces.IPullZoom;

/**
 * CoordinatorLayout with a pull-to-zoom header: when the listener says the content is at its top,
 * dragging down stretches the header from its normal height towards its maximum height, and
 * releasing springs it back.
 */
public class ZoomHeaderCoordinatorLayout extends CoordinatorLayout {

    /**
     * The header grows by half the finger's travel.
     */
    private static final float PULL_RESISTANCE = 2f;
    private static final long RESTORE_DURATION_MS = 200;

    private View header;
    private int normalHeight;
    private int maxHeight;
    private IPullZoom pullZoomListener;

    private final int touchSlop;
    private float downY;
    private boolean pulling;
    private ValueAnimator restoreAnimator;

    public ZoomHeaderCoordinatorLayout(Context context) {
        this(context, null);
    }

    public ZoomHeaderCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ZoomHeaderCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * @param header       the view that stretches
     * @param normalHeight its resting height in pixels
     * @param maxHeight    the most it may stretch to, in pixels
     * @param listener     asked whether a pull may start and told of its progress and end
     */
    public void setPullZoom(View header, int normalHeight, int maxHeight, IPullZoom listener) {
        this.header = header;
        this.normalHeight = normalHeight;
        this.maxHeight = maxHeight;
        this.pullZoomListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (header == null || pullZoomListener == null) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward drag at the top of the content starts a pull; anything else
                // scrolls as usual.
                if (!pulling && ev.getY() - downY > touchSlop
                        && pullZoomListener.isReadyForPullStart()) {
                    int stretched = 0;
                    if (restoreAnimator != null) {
                        restoreAnimator.cancel();
                        stretched = Math.max(0, header.getLayoutParams().height - normalHeight);
                    }
                    pulling = true;
                    downY = ev.getY() - stretched * PULL_RESISTANCE;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pulling) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int extra = (int) ((ev.getY() - downY) / PULL_RESISTANCE);
                extra = Math.max(0, Math.min(extra, maxHeight - normalHeight));
                setHeaderHeight(normalHeight + extra);
                pullZoomListener.onPullZooming(extra);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                restoreHeader();
                pullZoomListener.onPullZoomEnd();
                break;
            default:
                break;
        }
        return true;
    }

    private void restoreHeader() {
        int from = header.getLayoutParams().height;
        if (from <= normalHeight) {
            setHeaderHeight(normalHeight);
            return;
        }
        restoreAnimator = ValueAnimator.ofInt(from, normalHeight);
        restoreAnimator.setDuration(RESTORE_DURATION_MS);
        restoreAnimator.setInterpolator(new DecelerateInterpolator());
        restoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
        restoreAnimator.start();
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = header.getLayoutParams();
        params.height = height;
        header.setLayoutParams(params);
    }
}
