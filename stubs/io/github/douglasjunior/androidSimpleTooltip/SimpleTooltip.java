/*
 * Stand-in for the SimpleTooltip library (not served by any registry): a PopupWindow placed
 * beside its anchor view (by gravity), holding the given text or layout and an arrow pointing at
 * the anchor; optionally moves back and forth, optionally dims the screen behind it.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A tooltip built with {@link Builder}; shown with {@link #show()} and hidden with
 * {@link #dismiss()}. It can be shown again after a dismiss.
 */
public class SimpleTooltip {

    /** Arrow sides for {@link Builder#arrowDirection(int)}: the side of the tooltip it sits on. */
    private static final int ARROW_LEFT = 0;
    private static final int ARROW_TOP = 1;
    private static final int ARROW_RIGHT = 2;
    private static final int ARROW_BOTTOM = 3;

    private static final int ARROW_SIZE_DP = 10;
    private static final int OVERLAY_COLOR = 0x99000000;

    private final Builder builder;
    private final PopupWindow popupWindow;
    private final LinearLayout container;
    private View overlay;
    private ObjectAnimator animator;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        float density = context.getResources().getDisplayMetrics().density;
        int arrowSize = (int) (ARROW_SIZE_DP * density);
        int direction = builder.arrowDirection != null ? builder.arrowDirection : arrowFromGravity(builder.gravity);

        View content;
        if (builder.contentLayout != 0) {
            content = LayoutInflater.from(context).inflate(builder.contentLayout, null, false);
        } else {
            TextView textView = new TextView(context);
            textView.setText(builder.text);
            textView.setTextColor(builder.textColor);
            int padding = (int) (8 * density);
            textView.setPadding(padding, padding, padding, padding);
            content = textView;
        }
        // A given layout keeps its own background unless a colour is set; plain text gets black.
        Integer backgroundColor = builder.backgroundColor;
        if (backgroundColor == null && builder.contentLayout == 0) {
            backgroundColor = Color.BLACK;
        }
        if (backgroundColor != null) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(backgroundColor);
            background.setCornerRadius(4 * density);
            content.setBackground(background);
        }

        ArrowView arrow = new ArrowView(context, direction, builder.arrowColor);
        boolean vertical = direction == ARROW_TOP || direction == ARROW_BOTTOM;
        container = new LinearLayout(context);
        container.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams arrowParams = vertical
                ? new LinearLayout.LayoutParams(arrowSize * 2, arrowSize)
                : new LinearLayout.LayoutParams(arrowSize, arrowSize * 2);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (direction == ARROW_TOP || direction == ARROW_LEFT) {
            container.addView(arrow, arrowParams);
            container.addView(content, contentParams);
        } else {
            container.addView(content, contentParams);
            container.addView(arrow, arrowParams);
        }

        popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(builder.dismissOnOutsideTouch);
        popupWindow.setClippingEnabled(false);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                stopAnimation();
                removeOverlay();
            }
        });
    }

    /**
     * Places the tooltip beside the anchor: above for Gravity.TOP, below for BOTTOM, left for
     * START/LEFT, right for END/RIGHT, over it otherwise.
     */
    public void show() {
        if (popupWindow.isShowing()) {
            return;
        }
        View anchor = builder.anchorView;
        View root = anchor.getRootView();
        if (!builder.transparentOverlay) {
            addOverlay(root);
        }

        container.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = container.getMeasuredWidth();
        int height = container.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int centerX = left + anchor.getWidth() / 2;
        int centerY = top + anchor.getHeight() / 2;

        int x;
        int y;
        int gravity = Gravity.getAbsoluteGravity(builder.gravity, anchor.getLayoutDirection());
        switch (gravity) {
            case Gravity.TOP:
                x = centerX - width / 2;
                y = top - height;
                break;
            case Gravity.BOTTOM:
                x = centerX - width / 2;
                y = top + anchor.getHeight();
                break;
            case Gravity.LEFT:
                x = left - width;
                y = centerY - height / 2;
                break;
            case Gravity.RIGHT:
                x = left + anchor.getWidth();
                y = centerY - height / 2;
                break;
            default:
                x = centerX - width / 2;
                y = centerY - height / 2;
                break;
        }
        popupWindow.showAtLocation(root, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
        if (builder.animated) {
            startAnimation(gravity);
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /** Moves the tooltip towards and away from its anchor by the animation padding. */
    private void startAnimation(int gravity) {
        boolean vertical = gravity != Gravity.LEFT && gravity != Gravity.RIGHT;
        float padding = builder.animationPadding;
        animator = ObjectAnimator.ofFloat(container, vertical ? "translationY" : "translationX",
                -padding, padding);
        animator.setDuration(builder.animationDuration);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void addOverlay(View root) {
        if (!(root instanceof ViewGroup) || overlay != null) {
            return;
        }
        // In this stub the overlay is a plain view that dims the whole root, anchor included, with
        // one fixed colour. The library's overlay instead leaves a highlighted shape around the
        // anchor clear.
        overlay = new View(builder.context);
        overlay.setBackgroundColor(OVERLAY_COLOR);
        if (builder.dismissOnOutsideTouch) {
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        ((ViewGroup) root).addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void removeOverlay() {
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
    }

    /** A tooltip above the anchor has its arrow at the bottom, and so on. */
    private static int arrowFromGravity(int gravity) {
        switch (gravity) {
            case Gravity.BOTTOM:
                return ARROW_TOP;
            case Gravity.START:
            case Gravity.LEFT:
                return ARROW_RIGHT;
            case Gravity.END:
            case Gravity.RIGHT:
                return ARROW_LEFT;
            default:
                return ARROW_BOTTOM;
        }
    }

    /** Triangle pointing away from the tooltip body, towards the anchor. */
    private static class ArrowView extends View {

        private final int direction;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ArrowView(Context context, int direction, int color) {
            super(context);
            this.direction = direction;
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            path.reset();
            switch (direction) {
                case ARROW_TOP:
                    path.moveTo(0, h);
                    path.lineTo(w / 2, 0);
                    path.lineTo(w, h);
                    break;
                case ARROW_LEFT:
                    path.moveTo(w, 0);
                    path.lineTo(0, h / 2);
                    path.lineTo(w, h);
                    break;
                case ARROW_RIGHT:
                    path.moveTo(0, 0);
                    path.lineTo(w, h / 2);
                    path.lineTo(0, h);
                    break;
                default:
                    path.moveTo(0, 0);
                    path.lineTo(w / 2, h);
                    path.lineTo(w, 0);
                    break;
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Settings of one tooltip. Animation padding is in pixels, duration in milliseconds.
     */
    public static class Builder {

        private final Context context;
        private View anchorView;
        private String text = "";
        private int contentLayout;
        private int gravity = Gravity.BOTTOM;
        private Integer arrowDirection;
        private int arrowColor = Color.BLACK;
        private Integer backgroundColor;
        private int textColor = Color.WHITE;
        private boolean animated;
        private int animationDuration = 800;
        private int animationPadding = 4;
        private boolean transparentOverlay = true;
        private boolean dismissOnOutsideTouch = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder contentView(int layoutRes) {
            this.contentLayout = layoutRes;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder arrowDirection(int arrowDirection) {
            this.arrowDirection = arrowDirection;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            this.arrowColor = arrowColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder animationDuration(int animationDuration) {
            this.animationDuration = animationDuration;
            return this;
        }

        public Builder animationPadding(int animationPadding) {
            this.animationPadding = animationPadding;
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            this.transparentOverlay = transparentOverlay;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismissOnOutsideTouch) {
            this.dismissOnOutsideTouch = dismissOnOutsideTouch;
            return this;
        }

        /**
         * The anchor view must be set before building.
         */
        public SimpleTooltip build() {
            if (anchorView == null) {
                throw new IllegalArgumentException("anchorView is required");
            }
            return new SimpleTooltip(this);
        }
    }
}
