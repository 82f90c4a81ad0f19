/*
 * Stand-in for the PeekAndPop library (not served by any registry): a long press on a registered
 * view shows the peek layout over the activity's content; while the finger stays down, moving
 * over a hold-and-release view calls onHold/onLeave, lifting it calls onRelease on the view under
 * it; then the peek closes (onPop). A tap on the dimmed layer also closes it.
 */
package com.peekandpop.shalskar.peekandpop;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Long-press preview of list items. One peek view is inflated at build time and reused for every
 * peek; the listeners fill it for the item at the given position.
 */
public class PeekAndPop {

    private static final int DIM_COLOR = 0x99000000;
    private static final int BLUR_DIM_COLOR = 0xCC000000;

    private final Activity activity;
    private final View peekView;
    private final FrameLayout peekLayer;
    private final ViewGroup parentViewGroup;
    private final List<Integer> holdAndReleaseIds = new ArrayList<>();
    private OnGeneralActionListener onGeneralActionListener;
    private OnHoldAndReleaseListener onHoldAndReleaseListener;

    private View peekedView;
    private int peekedPosition = -1;
    private View currentHoldView;

    private PeekAndPop(Builder builder) {
        this.activity = builder.activity;
        this.parentViewGroup = builder.parentViewGroup;
        peekLayer = new FrameLayout(activity);
        peekLayer.setBackgroundColor(builder.blurBackground ? BLUR_DIM_COLOR : DIM_COLOR);
        peekLayer.setClickable(true);
        peekLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        peekView = LayoutInflater.from(activity).inflate(builder.peekLayoutId, peekLayer, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        int margin = (int) (16 * activity.getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        peekLayer.addView(peekView, params);
    }

    public View getPeekView() {
        return peekView;
    }

    /**
     * Views of the peek layout, by id, that report hold, leave and release.
     */
    public void addHoldAndReleaseView(int viewId) {
        holdAndReleaseIds.add(viewId);
    }

    /**
     * Fling gestures are not handled here; the app turns both off.
     */
    public void setFlingTypes(boolean allowUpwardsFling, boolean allowDownwardsFling) {
    }

    public void setOnGeneralActionListener(OnGeneralActionListener onGeneralActionListener) {
        this.onGeneralActionListener = onGeneralActionListener;
    }

    public void setOnHoldAndReleaseListener(OnHoldAndReleaseListener onHoldAndReleaseListener) {
        this.onHoldAndReleaseListener = onHoldAndReleaseListener;
    }

    /**
     * A long press on the view peeks the item at this position. Registering the same view again
     * replaces its position.
     */
    public void addLongClickView(View view, final int position) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                peek(v, position);
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(event);
            }
        });
    }

    private boolean isPeeking() {
        return peekLayer.getParent() != null;
    }

    private void peek(View view, int position) {
        if (isPeeking()) {
            return;
        }
        peekedView = view;
        peekedPosition = position;
        currentHoldView = null;
        if (onGeneralActionListener != null) {
            onGeneralActionListener.onPeek(view, position);
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(peekLayer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (parentViewGroup != null) {
            parentViewGroup.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void pop() {
        if (!isPeeking()) {
            return;
        }
        ((ViewGroup) peekLayer.getParent()).removeView(peekLayer);
        if (parentViewGroup != null) {
            parentViewGroup.requestDisallowInterceptTouchEvent(false);
        }
        currentHoldView = null;
        if (onGeneralActionListener != null) {
            onGeneralActionListener.onPop(peekedView, peekedPosition);
        }
    }

    /**
     * Follows the finger that made the long press while the peek is shown. Up and cancel are
     * also left to the view itself, so it leaves its pressed state (no click follows a long
     * press).
     */
    private boolean handleTouch(MotionEvent event) {
        if (!isPeeking()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                updateHoldView(event.getRawX(), event.getRawY());
                return true;
            case MotionEvent.ACTION_UP:
                updateHoldView(event.getRawX(), event.getRawY());
                if (currentHoldView != null && onHoldAndReleaseListener != null) {
                    onHoldAndReleaseListener.onRelease(currentHoldView, peekedPosition);
                }
                pop();
                return false;
            case MotionEvent.ACTION_CANCEL:
                pop();
                return false;
            default:
                return true;
        }
    }

    private void updateHoldView(float rawX, float rawY) {
        View under = null;
        for (Integer id : holdAndReleaseIds) {
            View candidate = peekView.findViewById(id);
            if (candidate != null && candidate.isShown() && contains(candidate, rawX, rawY)) {
                under = candidate;
                break;
            }
        }
        if (under == currentHoldView) {
            return;
        }
        if (currentHoldView != null && onHoldAndReleaseListener != null) {
            onHoldAndReleaseListener.onLeave(currentHoldView, peekedPosition);
        }
        currentHoldView = under;
        if (under != null && onHoldAndReleaseListener != null) {
            onHoldAndReleaseListener.onHold(under, peekedPosition);
        }
    }

    private static boolean contains(View view, float rawX, float rawY) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return rawX >= location[0] && rawX < location[0] + view.getWidth()
                && rawY >= location[1] && rawY < location[1] + view.getHeight();
    }

    /** Told when a peek opens and when it closes. */
    public interface OnGeneralActionListener {
        void onPeek(View longClickView, int position);

        void onPop(View longClickView, int position);
    }

    /** Told when the finger enters, leaves or is lifted over a hold-and-release view. */
    public interface OnHoldAndReleaseListener {
        void onHold(View view, int position);

        void onLeave(View view, int position);

        void onRelease(View view, int position);
    }

    /** Settings of one PeekAndPop; the peek layout is required. */
    public static class Builder {

        private final Activity activity;
        private int peekLayoutId;
        private boolean blurBackground;
        private ViewGroup parentViewGroup;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder peekLayout(int peekLayoutId) {
            this.peekLayoutId = peekLayoutId;
            return this;
        }

        /** Shown here as a darker dim behind the peek view. */
        public Builder blurBackground(boolean blurBackground) {
            this.blurBackground = blurBackground;
            return this;
        }

        /** This parent may not take the touch stream (e.g. to scroll) while a peek is shown. */
        public Builder parentViewGroupToDisallowTouchEvents(ViewGroup parentViewGroup) {
            this.parentViewGroup = parentViewGroup;
            return this;
        }

        public PeekAndPop build() {
            if (peekLayoutId == 0) {
                throw new IllegalArgumentException("peekLayout is required");
            }
            return new PeekAndPop(this);
        }
    }
}
