/*
 * Checks both ends of playing a video: a tap on a row starts PlayerActivity with that row's id as
 * the videoId extra, and PlayerActivity initializes the player, cues the id and then plays it,
 * read from the player's log in the order called.
 */
package com.mitalia.blackpink_mv

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Test
    fun tappingARowStartsThePlayerWithItsVideo() {
        val activity = Host.startMain().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_preview)

        // Row 2 rather than 0, so the extra must follow the tapped row.
        recycler.findViewHolderForAdapterPosition(2)!!.itemView.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals(activity.frag1!!.list[2].videoId, started.getStringExtra("videoId"))
    }

    @Test
    fun playerCuesThenPlaysTheGivenVideo() {
        Robolectric.buildActivity(PlayerActivity::class.java, Intent().putExtra("videoId", "dyRsYk0LyA8")).setup()

        assertEquals(listOf("initialize", "cueVideo dyRsYk0LyA8", "play dyRsYk0LyA8"),
            ShadowLog.getLogsForTag("YouTubePlayer").map { it.msg })
    }
}
