// Stand-in for the YouTube Android Player API, which no registry serves: a plain view whose player
// logs what it is asked and plays nothing. A cued video is reported loaded on the main thread, so a
// listener set right after cueVideo hears of it.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class YouTubePlayerView extends View implements YouTubePlayer.Provider {
    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        Log.i("YouTubePlayer", "initialize");
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private static final class Player implements YouTubePlayer {
        private String videoId;
        private PlayerStateChangeListener listener;

        @Override
        public void cueVideo(String videoId) {
            Log.i("YouTubePlayer", "cueVideo " + videoId);
            this.videoId = videoId;
            if (videoId != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onLoading();
                        listener.onLoaded(videoId);
                    }
                });
            }
        }

        @Override
        public void play() {
            Log.i("YouTubePlayer", "play " + videoId);
            if (listener != null) {
                listener.onVideoStarted();
            }
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }
    }
}
