/*
 * Checks favorites end to end: a check box click must reach the video's database row, and the
 * favorites tab must gather favorite rows from more than one table. Each test starts through
 * Host.startMain, which waits until tab 0 has filled its list.
 */
package com.mitalia.blackpink_mv

import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoriteTest {
    /**
     * Reads the music video table only; an id with no row leaves the cursor before the first row,
     * and getInt then throws.
     */
    private fun favoriteOf(videoId: String): Int =
        FragmentMusicVideo.database!!.rawQuery("select favorite from blackpink_mv where videoid = ?", arrayOf(videoId))
            .use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun checkingARowFlipsItsVideosFavoriteColumn() {
        val activity = Host.startMain().get()
        val row = activity.findViewById<RecyclerView>(R.id.recycler_preview).findViewHolderForAdapterPosition(0)!!.itemView
        val videoId = activity.frag1!!.list[0].videoId

        // The first click must give 1, so the row has to start unfavorited; the second click
        // brings it back to 0.
        row.findViewById<CheckBox>(R.id.favorite_cb).performClick()
        assertEquals(1, favoriteOf(videoId))
        row.findViewById<CheckBox>(R.id.favorite_cb).performClick()
        assertEquals(0, favoriteOf(videoId))
    }

    @Test
    fun favoritesTabListsTheFavoritesOfEveryTableOrSaysThereAreNone() {
        val activity = Host.startMain().get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        navigation.selectedItemId = R.id.action_favorite
        Host.settle { activity.frag4?.noMovieText?.visibility == View.VISIBLE }
        assertTrue(activity.frag4!!.list.isEmpty())

        navigation.selectedItemId = R.id.action_recent
        Host.settle { true }
        val musicVideo = activity.frag1!!.list[0].videoId
        FragmentMusicVideo.database!!.execSQL("update blackpink_mv set favorite = 1 where videoid = ?", arrayOf(musicVideo))
        // Writes a favorite straight into a second database file, which the favorites tab is
        // expected to read as well, while that tab is not shown.
        DBHelper(activity, "blackpinkfan.dp", null, 2).writableDatabase.execSQL(
            "insert into blackpink_mv (videoid, thumbnail, videotitle, viewcount, favorite) values (?, ?, ?, ?, 1)",
            arrayOf<Any>("XymH8tRxOcs", ByteArray(0), "Fancam 1".toByteArray(), "2019-06-26"))
        navigation.selectedItemId = R.id.action_favorite
        Host.settle { activity.frag4!!.list.size == 2 }

        // Music video rows come first, and numbering runs on across the tables: 1 for the music
        // video, 2 for the inserted row.
        assertEquals(listOf(1, 2), activity.frag4!!.list.map { it.number })
        assertEquals(listOf(musicVideo, "XymH8tRxOcs"), activity.frag4!!.list.map { it.videoId })
        assertEquals(View.GONE, activity.frag4!!.noMovieText!!.visibility)
    }
}
