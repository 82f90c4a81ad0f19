package com.miretra.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Bottom sheet behaviour with an anchor point between collapsed and expanded: the anchor is
 * STATE_HALF_EXPANDED, so the sheet does not fit its contents. Callbacks added through
 * addBottomSheetCallback(SimpleBottomSheetCallback) also get the state the sheet came from.
 * The sheet view declares it with app:layout_behavior="com.miretra.views.AnchorBottomSheetBehavior".
 */
public class AnchorBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public AnchorBottomSheetBehavior() {
        super();
        setFitToContents(false);
    }

    public AnchorBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFitToContents(false);
    }

    /**
     * The behaviour of a direct CoordinatorLayout child. Throws IllegalArgumentException when the
     * view is not such a child or has another behaviour.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public static <V extends View> AnchorBottomSheetBehavior<V> from(@NonNull V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof AnchorBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with AnchorBottomSheetBehavior");
        }
        return (AnchorBottomSheetBehavior<V>) behavior;
    }

    /**
     * Registers the callback. The first old state it reports is the state at registration time.
     */
    public void addBottomSheetCallback(@NonNull final SimpleBottomSheetCallback callback) {
        addBottomSheetCallback(new BottomSheetCallback() {
            private int lastState = getState();

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                int oldState = lastState;
                lastState = newState;
                callback.onStateChanged(bottomSheet, oldState, newState);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                callback.onSlide(bottomSheet, slideOffset);
            }
        });
    }

    /**
     * Callback told of each state change together with the previous state. onSlide does nothing
     * unless overridden.
     */
    public abstract static class SimpleBottomSheetCallback {

        public abstract void onStateChanged(@NonNull View bottomSheet, int oldState, int newState);

        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    }
}
