package com.miretra.layoutmanagers;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * GridLayoutManager con las animaciones predictivas desactivadas. Las cabeceras ocupan todo el
 * ancho de la grilla y los items una sola columna.
 *
 */
public class CustomGridLayoutManager extends GridLayoutManager {

    /**
     * Columnas que ocupa cada item que no es cabecera.
     */
    private static final int ITEM_SPAN_SIZE = 1;

    public CustomGridLayoutManager(Context context, int spanCount, final int headerCount) {
        super(context, spanCount);

        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers take the span count read at call time, so later setSpanCount changes
                // apply. For example, with spanCount 2 and headerCount 1, position 0 spans 2
                // columns and position 1 spans 1.
                return position >= headerCount ? ITEM_SPAN_SIZE : CustomGridLayoutManager.this.getSpanCount();
            }
        });
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
