/*
 * Onboarding screen that streams a square video over HTTP with ExoPlayer and offers skip or
 * post-an-ad actions. onCreate reports connectivity, squares the views, builds the player and then
 * wires listeners. The listeners need the player to exist. A thumbnail covers the player until the
 * first video frame renders. Skipping, posting an ad and destroying the activity all release the
 * player, and releasePlayer nulls the field so repeated calls do nothing.
 */
package com.miretra.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.video.VideoListener;
import com.miretra.R;
import com.miretra.utils.InternetConnectionManager;

public class OnboardPostAdActivity extends TrackedActivity {

    private static final String TAG = OnboardPostAdActivity.class.getSimpleName();

    public static final String VIDEO_URL = "https://static.marketly.example/onboardVideo/AppOnboard.webm";
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboard_postad);
        imageView = findViewById(R.id.onboard_thumbnail_square);
        playerView = findViewById(R.id.video_view);

        // Only chooses which callback runs; the player below is built either way.
        if(InternetConnectionManager.INSTANCE.isThereConnection()){
            onConnectionRestored();
        } else {
            onConnectionLost();
        }

        setSizes();
        initializePlayer();
        setListeners();

    }

    private void setSizes(){
        // Posted so it runs after layout, when getWidth() returns the measured width; during
        // onCreate it would still be 0.
        playerView.post(new Runnable() {
            @Override
            public void run() {
                // Height is set to the width, making the view square: a 1080 px wide view becomes
                // 1080 x 1080.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(playerView.getWidth(), playerView.getWidth());
                playerView.setLayoutParams(lp);
            }
        });
        imageView.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(imageView.getWidth(), imageView.getWidth());
                imageView.setLayoutParams(lp);
            }
        });
    }

    private void initializePlayer() {
        player = ExoPlayerFactory.newSimpleInstance(
                this,
                new DefaultRenderersFactory(this),
                new DefaultTrackSelector(),
                new DefaultLoadControl());

        playerView.setPlayer(player);
        // Playback starts on its own as soon as enough media is buffered after prepare().
        player.setPlayWhenReady(true);

        Uri videoURL = Uri.parse(VIDEO_URL); //Uri to a source on network
        MediaSource mediaSource = buildMediaSource(videoURL);
        // resetPosition true starts from the beginning; resetState false keeps the player's other
        // state.
        player.prepare(mediaSource, true, false);
    }

    private MediaSource buildMediaSource(Uri uri) {
        // Reads the stream over HTTP, sending "marketly" as the user agent.
        return new ExtractorMediaSource.Factory(
                new DefaultHttpDataSourceFactory("marketly")).
                createMediaSource(uri);
    }

    private void setListeners(){
        findViewById(R.id.btn_skip_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });
        findViewById(R.id.btn_skip_bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });
        findViewById(R.id.btn_postad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(OnboardPostAdActivity.this, MainActivityWithFooter.class);
                // Clears activities above an existing MainActivityWithFooter and reuses it if it
                // is on top, instead of stacking a new copy.
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
                flags |= Intent.FLAG_ACTIVITY_SINGLE_TOP;
                intent.setFlags(flags);
                // Tells the main screen to open in its post-ad mode.
                intent.putExtra("openInPostAd", true);
                startActivity(intent);
                // Releases the player and closes this screen after the main screen has been
                // started.
                skip();
            }
        });
        // Calls player directly, so this method must run after initializePlayer.
        player.addVideoListener(new VideoListener() {
            @Override
            public void onRenderedFirstFrame() {
                // The thumbnail stays visible until real video is drawn, so the view isn't blank
                // while buffering.
                imageView.setVisibility(View.GONE);
            }
        });
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.d("playbackState: ", String.valueOf(playbackState));
            }

        });
    }

    private void skip(){
        releasePlayer();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Covers exits that don't go through skip(); after skip() this second call is a no-op.
        releasePlayer();
        super.onDestroy();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onConnectionLost() {
        Toast.makeText(this, InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();

    }

}
