/*
 * Slides three groups of views out of the way in step with scroll deltas: top views move up,
 * bottom views move down and side views move right. parallax(dy) first adds a scaled delta to a
 * clamped offset for each group, then applies those offsets as translations to every non-null view
 * in the group. Each offset's upper limit is the total size plus margin of the group's leading
 * visible views, measured lazily and cached once nonzero. A one-shot layout listener zeroes the
 * offsets after the first layout, and resetViewsTranslation zeroes and reapplies them.
 */
package com.miretra.helpers;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;

import com.miretra.base.R;

import java.util.List;

public class Parallaxer {

    private Activity activity;

    private List<View> topWipables; // Views translated upwards
    private List<View> bottomWipables; // Views translated downwards
    private List<View> rightWipables; // Views translated to the right

    private View bottomEmergentView;

    private int clampedTranslationUp = 0;
    private int clampedTranslationDown = 0;
    private int clampedTranslationRight;

    private int mTopViewsTotalHeight = 0;
    private int mBottomViewsTotalHeight = 0;
    private int mRightViewsTotalWidth = 0;

    /**
     * Counts of leading views per group that set each clamp limit. The constructor always
     * overwrites these defaults.
     */
    private int firstTopViewsToHide = 1;
    private int firstBottomViewsToHide = Integer.MAX_VALUE;
    private int firstRightViewsToHide = Integer.MAX_VALUE;

    /**
     * Scales scroll deltas before they are added to an offset, e.g. dy 50 adds 10 px.
     */
    private final float PARALLAX_SPEED = 0.2f;

    public Parallaxer(Activity activity, @Nullable List<View> topWipables, int firstTopViewsToHide, @Nullable List<View> bottomWipables,
                      int firstBottomViewsToHide, @Nullable List<View> rightWipables, int firstRightViewsToHide) {
        this.activity = activity;
        this.topWipables = topWipables;
        this.bottomWipables = bottomWipables;
        this.rightWipables = rightWipables;

        // A count of zero or less is stored as 0, which the size methods read as "use every view
        // in the list".
        if (firstTopViewsToHide <= 0)
            this.firstTopViewsToHide = 0;
        else
            this.firstTopViewsToHide = firstTopViewsToHide;

        if (firstBottomViewsToHide <= 0)
            this.firstBottomViewsToHide = 0;
        else
            this.firstBottomViewsToHide = firstBottomViewsToHide;

        if (firstRightViewsToHide <= 0)
            this.firstRightViewsToHide = 0;
        else
            this.firstRightViewsToHide = firstRightViewsToHide;

        // With a null activity no listener is registered, so offsets are never zeroed after
        // layout.
        init();
    }

    private void init() {
        // Reset the translations once the first layout is done
        if (activity != null) {
            final View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            // The listener removes itself on its first callback and only zeroes the offsets
            // without reapplying them, so views keep any translation already set until the next
            // parallax or reset call.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Remove listener
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // Reset translations
                    clampedTranslationUp = 0;
                    clampedTranslationDown = 0;
                    clampedTranslationRight = 0;
                }
            });
        }
    }

    public void parallax(int dy) {
        calculateViewsTranslation(dy);
        translateViews();
    }

    private void calculateViewsTranslation(int dy) {
        int maxTopTranslation = topViewsTotalHeight();
        // Adds the scaled delta, clamps to [0, max], then truncates. From 30 with dy 50 and max
        // 120 this gives 40. Because of truncation, a positive dy below 5 adds less than 1 and is
        // lost, while dy -4 takes 10 to 9.2 and then 9.
        clampedTranslationUp = (int)Math.max(0, Math.min(maxTopTranslation, clampedTranslationUp + (dy * PARALLAX_SPEED)));

        int maxBottomTranslation = bottomViewsTotalHeight();
        clampedTranslationDown = (int)Math.max(0, Math.min(maxBottomTranslation, clampedTranslationDown + (dy * PARALLAX_SPEED)));

        int maxRightTranslation = rightViewsTotalWidth();
        clampedTranslationRight = (int)Math.max(0, Math.min(maxRightTranslation, clampedTranslationRight + (dy * PARALLAX_SPEED)));

        // custom mini view bottom emergent hide (hacky)
        if (clampedTranslationDown == maxBottomTranslation && activity != null) {
            View miniView = activity.findViewById(R.id.tooltip_container);
            if (miniView != null)
                miniView.setVisibility(View.GONE);
        }
    }

    /**
     * Top views get the negated offset so they move up. The bottom emergent view moves up by 1.2
     * times the bottom offset, e.g. 50 gives -60.
     */
    private void translateViews() {
        float top = clampedTranslationUp < 0 ? 0 : -clampedTranslationUp;
        float bottom = clampedTranslationDown < 0 ? 0 : clampedTranslationDown;
        float  right = clampedTranslationRight < 0 ? 0 : clampedTranslationRight;

        if (topWipables != null)
            for (View top_view : topWipables)
                if (top_view != null)
                    top_view.setTranslationY(top);

        if (bottomWipables != null)
            for (View bottom_view : bottomWipables)
                if (bottom_view != null)
                    bottom_view.setTranslationY(bottom);

        if (rightWipables != null)
            for (View right_view : rightWipables)
                if (right_view != null)
                    right_view.setTranslationX(right);

        // custom mini view bottom emergent
        if (bottomEmergentView != null)
            bottomEmergentView.setTranslationY(-clampedTranslationDown * 1.2f);
    }

    // Calculate the sum of views Y translation: How much we can move up (are they all visible)?
    private int topViewsTotalHeight() {
        // Zero means "not measured", so a group whose views still have zero height is measured
        // again on each call. A nonzero total stays fixed even if views later resize or change
        // visibility.
        if (mTopViewsTotalHeight != 0)
            return mTopViewsTotalHeight;

        if (topWipables == null)
            return 0;

        mTopViewsTotalHeight = 0;

        // With a count of 2 and five views, only the first two are summed. With a count of 0, all
        // five are summed.
        int nViewsToHide = firstTopViewsToHide == 0 ? topWipables.size(): Math.min(firstTopViewsToHide, topWipables.size());
        for (int i = 0; i < nViewsToHide; i++) {

            try {
                // Only VISIBLE views count. Each must have MarginLayoutParams or the cast throws,
                // e.g. height 100 plus top margin 8 adds 108.
                if (topWipables.get(i) != null && topWipables.get(i).getVisibility() == View.VISIBLE) {
                    ViewGroup.MarginLayoutParams l = (ViewGroup.MarginLayoutParams) topWipables.get(i).getLayoutParams();
                    mTopViewsTotalHeight += topWipables.get(i).getHeight() + l.topMargin;
                }
            } catch (ArrayIndexOutOfBoundsException ignored) {
                // Returns the partial sum gathered so far. That sum stays cached if it is nonzero.
                return mTopViewsTotalHeight;
            }
        }

        return mTopViewsTotalHeight;
    }

    // Calculate the sum of views Y translation: How much we can move down (are they all visible)?
    private int bottomViewsTotalHeight() {
        if (mBottomViewsTotalHeight != 0) {
            return mBottomViewsTotalHeight;
        }

        if (bottomWipables == null)
            return 0;

        mBottomViewsTotalHeight = 0;

        // Same rule as the top group, but it adds bottom margins.
        int nViewsToHide = firstBottomViewsToHide == 0 ? bottomWipables.size() : Math.min(firstBottomViewsToHide, bottomWipables.size());
        for (int i = 0; i < nViewsToHide; i++) {

            try {
                if (bottomWipables.get(i) != null && bottomWipables.get(i).getVisibility() == View.VISIBLE) {
                    ViewGroup.MarginLayoutParams l = (ViewGroup.MarginLayoutParams) bottomWipables.get(i).getLayoutParams();
                    mBottomViewsTotalHeight += bottomWipables.get(i).getHeight() + l.bottomMargin;
                }
            } catch (ArrayIndexOutOfBoundsException ignored) {
                return mBottomViewsTotalHeight;
            }
        }

        return mBottomViewsTotalHeight;
    }

    // Calculate the sum of views X translation: How much we can move right (are they all visible)?
    private int rightViewsTotalWidth() {
        if (mRightViewsTotalWidth != 0) {
            return mRightViewsTotalWidth;
        }

        if (rightWipables == null)
            return 0;

        mRightViewsTotalWidth = 0;

        // Same rule again, summing widths plus right margins.
        int nViewsToHide = firstRightViewsToHide == 0 ? rightWipables.size() : Math.min(firstRightViewsToHide, rightWipables.size());
        for (int i = 0; i < nViewsToHide; i++) {

            try {
                if (rightWipables.get(i) != null && rightWipables.get(i).getVisibility() == View.VISIBLE) {
                    ViewGroup.MarginLayoutParams l = (ViewGroup.MarginLayoutParams) rightWipables.get(i).getLayoutParams();
                    mRightViewsTotalWidth += rightWipables.get(i).getWidth() + l.rightMargin;
                }
            } catch (ArrayIndexOutOfBoundsException ignored) {
                return mRightViewsTotalWidth;
            }
        }

        return mRightViewsTotalWidth;
    }

    /**
     * Sets all offsets to zero and applies them at once. The cached size limits are left
     * unchanged.
     */
    public void resetViewsTranslation() {
        clampedTranslationUp = 0;
        clampedTranslationDown = 0;
        clampedTranslationRight = 0;

        translateViews();
    }

    /**
     * The view set here is repositioned on every translateViews call. Passing null stops those
     * updates but does not reset the view's last translation.
     */
    public void setBottomEmergentView(View emergentView) {
        bottomEmergentView = emergentView;
    }
}
