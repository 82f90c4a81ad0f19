/*
 * Builds one bold, all-caps TextView per adapter page inside a TabStrip, which draws the
 * indicator, bottom border and dividers. setViewPager rebuilds the tabs and registers
 * InternalPageListener. On each scroll callback that listener hands the page position and fraction
 * to TabStrip, which moves and blends the indicator, and scrolls this view so the tab stays
 * visible. The selected position and offset live in TabStrip, and the pager's scroll state lives
 * in the listener.
 */
package com.miretra.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip over a ViewPager: one tab per page, titled by the adapter's getPageTitle. Tapping a
 * tab opens its page; an indicator under the tabs follows the pager as it scrolls, and thin
 * dividers separate the tabs. The strip scrolls sideways when the tabs do not fit.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Colours of the indicator under each tab and of the divider after it.
     */
    public interface TabColorizer {
        /**
         * Colour for the indicator while the tab at position is selected; when moving towards the
         * next tab it is blended with that tab's colour.
         */
        int getIndicatorColor(int position);

        /**
         * Colour of the divider drawn at the right edge of the tab at position; the last tab has
         * none.
         */
        int getDividerColor(int position);
    }

    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;
    /**
     * Space left before the current tab when the strip scrolls, so part of the previous tab still
     * shows.
     */
    private static final int TITLE_OFFSET_DP = 24;

    private final TabStrip tabStrip;
    private final int titleOffset;

    private ViewPager viewPager;
    /**
     * A single instance, so it can be removed from a pager that is later replaced.
     */
    private final ViewPager.OnPageChangeListener pageListener = new InternalPageListener();
    /**
     * Kept so tabs built later by createTabView get the same colour.
     */
    private int textColor = Color.BLACK;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Few tabs are stretched over the whole width.
        setFillViewport(true);
        // Example: at density 2 this is 48 px.
        titleOffset = dpToPx(TITLE_OFFSET_DP);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setColorizer(tabColorizer);
    }

    /**
     * Colour of the tab titles, applied to the tabs already there and to later ones.
     */
    public void setTextColor(int color) {
        textColor = color;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ((TextView) tabStrip.getChildAt(i)).setTextColor(color);
        }
    }

    /**
     * Builds the tabs from the pager's current adapter, so it is called after the adapter is set
     * and again whenever a new adapter is set. A previous pager stops driving the strip.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed even when the new pager is null, which leaves the strip empty.
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter gets no tabs until setViewPager is called again.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = createTabView(getContext());
            tabView.setText(adapter.getPageTitle(i));
            // A final copy for the click listener, so each tab opens its own page rather than the
            // last loop value.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Every tab gets weight 1, so when the strip is stretched to the view's width, the
            // tabs share that width equally.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // Places the indicator on the pager's current page, since no scroll callback has arrived
        // yet.
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        textView.setSingleLine(true);
        textView.setTextColor(textColor);
        // 16dp on every side, for example 32 px at density 2.
        int padding = dpToPx(TAB_PADDING_DP);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so that the tab, moved on by positionOffset pixels, is in view with a little of the
     * previous tab still showing.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        // An index without a tab, for example when there are no tabs, leaves the scroll unchanged.
        if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount()) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        // The first tab at rest scrolls to its own left edge, with no title offset taken off.
        // Example: tab 2 with left 400, offset 0 and titleOffset 48 scrolls to 352.
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    private class InternalPageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Callbacks for pages that have no tab are ignored.
            if (position < 0 || position >= tabStrip.getChildCount()) {
                return;
            }
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // Example: positionOffset 0.5 on a 200px-wide tab gives 100 px, so the strip scrolls
            // halfway towards the next tab.
            int extraOffset = (int) (positionOffset * selectedTitle.getWidth());
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // A page chosen without dragging (tab tap, setCurrentItem) gets no scroll callbacks
            // while idle, so the indicator is moved here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Records dragging, settling or idle for onPageSelected to check.
            scrollState = state;
        }
    }

    /**
     * Row of tab views that draws a bottom border, the selected-tab indicator (blended towards the
     * next tab while the pager moves) and the dividers between tabs.
     */
    private static class TabStrip extends LinearLayout {
        private static final int BOTTOM_BORDER_DP = 1;
        private static final int INDICATOR_DP = 3;
        private static final int DIVIDER_DP = 1;
        /**
         * The dividers take half the strip's height and are centred vertically.
         */
        private static final float DIVIDER_HEIGHT = 0.5f;
        private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
        private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;
        private static final int BORDER_COLOR = 0x26000000;

        private final int bottomBorderThickness;
        private final int indicatorThickness;
        private final Paint borderPaint = new Paint();
        private final Paint indicatorPaint = new Paint();
        private final Paint dividerPaint = new Paint();

        /**
         * Left-hand tab of the pair the pager is between; selectionOffset is the fraction from 0
         * to 1 moved towards the next tab.
         */
        private int selectedPosition;
        private float selectionOffset;

        /**
         * Used until setColorizer is given a non-null colorizer; it returns the same colours for
         * every position.
         */
        private TabColorizer colorizer = new TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return DEFAULT_INDICATOR_COLOR;
            }

            @Override
            public int getDividerColor(int position) {
                return DEFAULT_DIVIDER_COLOR;
            }
        };

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw unless this is cleared.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            bottomBorderThickness = (int) (BOTTOM_BORDER_DP * density);
            indicatorThickness = (int) (INDICATOR_DP * density);
            borderPaint.setColor(BORDER_COLOR);
            dividerPaint.setStrokeWidth((int) (DIVIDER_DP * density));
        }

        void setColorizer(TabColorizer colorizer) {
            // Null keeps the current colorizer.
            if (colorizer != null) {
                this.colorizer = colorizer;
            }
            invalidate();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int childCount = getChildCount();

            // Guards against a position left over after the tabs were rebuilt with fewer pages.
            if (childCount > 0 && selectedPosition < childCount) {
                View selectedTitle = getChildAt(selectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                int color = colorizer.getIndicatorColor(selectedPosition);

                if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                    int nextColor = colorizer.getIndicatorColor(selectedPosition + 1);
                    if (color != nextColor) {
                        // The first argument is weighted by the offset, so 0 gives the current
                        // tab's colour and values near 1 approach the next one's.
                        color = blendColors(nextColor, color, selectionOffset);
                    }
                    View nextTitle = getChildAt(selectedPosition + 1);
                    // Example: offset 0.25 between a tab at 0 to 200 and one at 200 to 400 gives
                    // left 50 and right 250.
                    left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
                    right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
                }

                indicatorPaint.setColor(color);
                canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
            }

            // The border is drawn after the indicator, across the full width and over its lowest
            // pixels.
            canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, borderPaint);

            int dividerHeight = (int) (DIVIDER_HEIGHT * height);
            // Example: height 48 gives a divider 24 px tall, from 12 to 36.
            int separatorTop = (height - dividerHeight) / 2;
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                dividerPaint.setColor(colorizer.getDividerColor(i));
                canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                        separatorTop + dividerHeight, dividerPaint);
            }
        }

        /**
         * Mix of two colours: ratio 1 gives color1, 0 gives color2.
         */
        private static int blendColors(int color1, int color2, float ratio) {
            float inverseRatio = 1f - ratio;
            // Alpha is not blended; Color.rgb returns a fully opaque colour. Example: ratio 0.25
            // with reds 200 and 100 gives 125.
            float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
            float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
            float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
            return Color.rgb((int) r, (int) g, (int) b);
        }
    }
}
