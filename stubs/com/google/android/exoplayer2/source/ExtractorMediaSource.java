/*
 * Stand-in for ExtractorMediaSource, which exoplayer 2.14.2 (served) no longer has: its Factory
 * hands on to ProgressiveMediaSource.Factory of the served library.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Holder of the removed Factory; progressive media sources are ProgressiveMediaSource now.
 */
public final class ExtractorMediaSource {

    private ExtractorMediaSource() {
    }

    /**
     * Builds progressive (single file) media sources read through the given data source factory.
     */
    public static final class Factory {

        private final ProgressiveMediaSource.Factory factory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        public MediaSource createMediaSource(Uri uri) {
            return factory.createMediaSource(MediaItem.fromUri(uri));
        }
    }
}
