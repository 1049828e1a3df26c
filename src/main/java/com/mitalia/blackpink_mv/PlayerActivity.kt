/*
 * Plays one YouTube video whose id arrives in the launching intent's videoId extra. After the
 * player view initializes, the video is cued, and the state listener starts playback once the
 * video reports that it has loaded. Cueing and playing therefore happen in two separate steps.
 */
package com.mitalia.blackpink_mv

import android.os.Bundle
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView

class PlayerActivity : YouTubeBaseActivity() {

    /**
     * Null when the intent carries no videoId extra, and passed to cueVideo unchanged.
     */
    var videoId: String? = null
    lateinit var youtubeView: YouTubePlayerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        videoId = intent.getStringExtra("videoId")

        youtubeView = findViewById(R.id.youtubeView)

        youtubeView.initialize("develop", object : YouTubePlayer.OnInitializedListener {
            override fun onInitializationSuccess(provider: YouTubePlayer.Provider, player: YouTubePlayer, wasRestored: Boolean) {
                // A restored player keeps its previous video, so it is not cued again.
                if (!wasRestored) {
                    player.cueVideo(videoId)
                }

                //자동으로 재생하는 함수
                player.setPlayerStateChangeListener(object: YouTubePlayer.PlayerStateChangeListener {
                    override fun onLoading() {
                    }

                    // cueVideo loads the video without playing it, so playback starts here. The
                    // videoId parameter shadows the field of the same name.
                    override fun onLoaded(videoId: String) {
                        player.play()
                    }

                    override fun onAdStarted() {
                    }

                    override fun onVideoStarted() {
                    }

                    override fun onVideoEnded() {
                    }

                    override fun onError(errorReason: YouTubePlayer.ErrorReason) {
                    }

                })
            }

            // Initialization failures are ignored, which leaves the view without a player.
            override fun onInitializationFailure(provider: YouTubePlayer.Provider?, result: YouTubeInitializationResult?) {
            }

        })

    }
}
