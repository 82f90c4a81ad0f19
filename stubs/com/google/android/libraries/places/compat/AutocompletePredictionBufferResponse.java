/*
 * Stand-in for places-compat's AutocompletePredictionBufferResponse (not served by any
 * registry): the predictions of one query, as a DataBuffer so DataBufferUtils.freezeAndClose can
 * copy them out.
 */
package com.google.android.libraries.places.compat;

import android.os.Bundle;

import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Predictions of one autocomplete query, in order of relevance.
 */
public class AutocompletePredictionBufferResponse implements DataBuffer<AutocompletePrediction> {

    private final List<AutocompletePrediction> predictions;
    private boolean closed;

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
        this.predictions = new ArrayList<>(predictions);
    }

    @Override
    public int getCount() {
        return closed ? 0 : predictions.size();
    }

    @Override
    public AutocompletePrediction get(int position) {
        return predictions.get(position);
    }

    @Override
    public Bundle getMetadata() {
        return null;
    }

    @Override
    public void close() {
        release();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    @Override
    public Iterator<AutocompletePrediction> singleRefIterator() {
        return iterator();
    }

    @Override
    public void release() {
        closed = true;
    }
}
