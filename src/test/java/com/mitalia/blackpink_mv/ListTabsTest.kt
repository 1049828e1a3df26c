package com.mitalia.blackpink_mv

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ListTabsTest {
    /** The table holds a row per id, and the list shows each video once, numbered from 1. */
    private fun assertFilled(list: List<RecyclerViewItem>, videoIds: List<String>, database: SQLiteDatabase?, first: String) {
        assertEquals(videoIds.size.toLong(), DatabaseUtils.queryNumEntries(database, "blackpink_mv"))
        assertEquals((1..videoIds.size).toList(), list.map { it.number })
        assertEquals(videoIds.toSet(), list.map { it.videoId }.toSet())
        assertTrue(list.all { it.image != null })
        val item = list.first { it.videoId == videoIds[0] }
        assertEquals(first, item.title + " " + item.viewCount)
    }

    @Test
    fun musicVideoTabFetchesEachVideoBehindTheLoadingDialog() {
        Host.useYouTubeData()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.frag1!!

        Host.settle { fragment.index == 11 }
        assertSame(fragment.progressDialog, ShadowDialog.getLatestDialog())
        assertFalse(fragment.progressDialog.isShowing)
        assertFilled(fragment.list, fragment.videoIds, FragmentMusicVideo.database, "Music Video 1 2016-09-06")
        val row = activity.findViewById<RecyclerView>(R.id.recycler_preview).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("1", row.findViewById<TextView>(R.id.number_tv).text)
        assertEquals(fragment.list[0].title, row.findViewById<TextView>(R.id.title_tv).text)
        assertEquals(fragment.list[0].viewCount, row.findViewById<TextView>(R.id.date_tv).text)
        assertNotNull(row.findViewById<ImageView>(R.id.thumbnail_iv).drawable)
    }

    @Test
    fun tvTabFetchesEachVideo() {
        val activity = Host.startMain().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_time
        Host.settle { activity.frag2?.index == 24 }
        assertSame(activity.frag2!!.progressDialog, ShadowDialog.getLatestDialog())
        assertFilled(activity.frag2!!.list, activity.frag2!!.videoIds, FragmentMusicTv.database, "TV Clip 1 2017-07-25")
    }

    @Test
    fun fancamTabFetchesEachVideo() {
        val activity = Host.startMain().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_singer
        Host.settle { activity.frag3?.index == 23 }
        assertSame(activity.frag3!!.progressDialog, ShadowDialog.getLatestDialog())
        assertFilled(activity.frag3!!.list, activity.frag3!!.videoIds, FragmentFancam.database, "Fancam 1 2019-06-26")
    }

    @Test
    fun aLaterStartReadsEachTabFromItsTable() {
        val first = Host.startMain()
        val navigation = first.get().findViewById<BottomNavigationView>(R.id.bottom_navigation)
        navigation.selectedItemId = R.id.action_time
        Host.settle { first.get().frag2?.index == 24 }
        navigation.selectedItemId = R.id.action_singer
        Host.settle { first.get().frag3?.index == 23 }
        for (database in listOf(FragmentMusicVideo.database, FragmentMusicTv.database, FragmentFancam.database)) {
            database!!.execSQL("update blackpink_mv set videotitle = ?, favorite = 1 where _id = 1", arrayOf<Any>("cached".toByteArray()))
        }
        first.pause().stop().destroy()
        val dialogs = ShadowDialog.getShownDialogs().size

        val second = Host.startMain().get()
        val next = second.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        next.selectedItemId = R.id.action_time
        Host.settle { second.frag2?.index == 24 }
        next.selectedItemId = R.id.action_singer
        Host.settle { second.frag3?.index == 23 }

        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertEquals(listOf("cached", "cached", "cached"), listOf(second.frag1!!.list, second.frag2!!.list, second.frag3!!.list).map { it[0].title })
        assertEquals(listOf(1, 0), second.frag3!!.list.take(2).map { it.favorite })
    }

    @Test
    fun aShortTableIsEmptiedAndFetchedAgain() {
        DBHelper(RuntimeEnvironment.getApplication(), "blackpinkmv.dp", null, 2).writableDatabase
            .execSQL("insert into blackpink_mv (videoid, viewcount) values (?, ?)", arrayOf<Any>("stale", "2000-01-01"))

        val fragment = Host.startMain().get().frag1!!
        assertFilled(fragment.list, fragment.videoIds, FragmentMusicVideo.database, "Music Video 1 2016-09-06")
    }

    @Test
    fun aListTabRestoresItsSavedScrollPosition() {
        val controller = Host.startMain()
        val layoutManager = controller.get().findViewById<RecyclerView>(R.id.recycler_preview).layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(5, 0)
        Host.settle { layoutManager.findFirstVisibleItemPosition() == 5 }

        controller.pause().stop().saveInstanceState(Bundle())
        layoutManager.scrollToPositionWithOffset(0, 0)
        Host.settle { layoutManager.findFirstVisibleItemPosition() == 0 }
        controller.start().resume()
        Host.settle { true }
        assertEquals(5, layoutManager.findFirstVisibleItemPosition())
    }
}
