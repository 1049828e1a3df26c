/*
 * Tests the three list tabs against the YouTube Data API replacement: each must fetch its ids
 * behind a loading dialog, store one row per id and list each video once, numbered from 1. Each
 * test waits with Host.settle until a page's index reaches 11, 24 or 23 for the three tabs, two
 * less when two ids fail, then checks the table with queryNumEntries and the list through
 * assertFilled or assertLeftOut. The pages share their databases through companion fields, which
 * Host.startMain sets to null so each start opens the files again.
 */
package com.mitalia.blackpink_mv

import android.app.ProgressDialog
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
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
        // Counting rows catches a fetch that ran twice or stale rows that were kept, either of
        // which leaves more rows than ids.
        assertEquals(videoIds.size.toLong(), DatabaseUtils.queryNumEntries(database, "blackpink_mv"))
        assertEquals((1..videoIds.size).toList(), list.map { it.number })
        // Compared as sets, so the list's order is left open; the check just above fixes the
        // count, so a duplicate cannot hide here.
        assertEquals(videoIds.toSet(), list.map { it.videoId }.toSet())
        assertTrue(list.all { it.image != null })
        val item = list.first { it.videoId == videoIds[0] }
        // The expected text is the title, a space and the publish date of the first id's video, as
        // in Music Video 1 2016-09-06.
        assertEquals(first, item.title + " " + item.publishDate)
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
        assertEquals(fragment.list[0].publishDate, row.findViewById<TextView>(R.id.date_tv).text)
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
            // Marks row 1 of every table, so a later start can only show cached, and a favorite of
            // 1, by reading the table; videotitle is stored as bytes.
            database!!.execSQL("update blackpink_mv set videotitle = ?, favorite = 1 where _id = 1", arrayOf<Any>("cached".toByteArray()))
        }
        first.pause().stop().destroy()
        // Dialogs shown by the first start; the second start must show no more, as it fetches
        // nothing.
        val dialogs = ShadowDialog.getShownDialogs().size

        val second = Host.startMain().get()
        val next = second.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        next.selectedItemId = R.id.action_time
        Host.settle { second.frag2?.index == 24 }
        next.selectedItemId = R.id.action_singer
        Host.settle { second.frag3?.index == 23 }

        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertEquals(listOf("cached", "cached", "cached"), listOf(second.frag1!!.list, second.frag2!!.list, second.frag3!!.list).map { it[0].title })
        // The fancam list's first row is the marked one and the second is untouched, so favorite
        // too comes from the table.
        assertEquals(listOf(1, 0), second.frag3!!.list.take(2).map { it.favorite })
    }

    @Test
    fun aTableWithoutOneRowPerIdIsEmptiedAndFetchedAgain() {
        // Tab 0 has 11 ids, so 1 row is too few and 12 too many; either count must make the tab
        // empty its table and fetch again.
        for (rows in listOf(1, 12)) {
            val database = DBHelper(RuntimeEnvironment.getApplication(), "blackpinkmv.dp", null, 2).writableDatabase
            database.execSQL("delete from blackpink_mv")
            // The id stale matches no video, so any kept row would break both the row count and
            // the id set.
            repeat(rows) { database.execSQL("insert into blackpink_mv (videoid, viewcount) values (?, ?)", arrayOf<Any>("stale", "2000-01-01")) }

            val fragment = Host.startMain().get().frag1!!
            assertFilled(fragment.list, fragment.videoIds, FragmentMusicVideo.database, "Music Video 1 2016-09-06")
        }
    }

    /** Starts MainActivity as the launcher would, with callbacks that see each page's lifecycle. */
    private fun startMain(callbacks: FragmentManager.FragmentLifecycleCallbacks): MainActivity {
        Host.useYouTubeData()
        // create() runs alone so the callbacks are registered before the pages go on through start
        // and resume; the chain below is what setup() runs. Unlike Host.startMain, this neither
        // resets the shared databases nor waits for tab 0.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        controller.get().supportFragmentManager.registerFragmentLifecycleCallbacks(callbacks, false)
        return controller.start().postCreate(null).resume().visible().get()
    }

    @Test
    fun aPageResumedWhileFetchingFetchesNothingTwice() {
        val activity = startMain(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                // Unregistered at once, so only the first page to resume, tab 0, is paused and
                // resumed.
                fm.unregisterFragmentLifecycleCallbacks(this)
                // Paused and resumed again before any download is back.
                Handler(Looper.getMainLooper()).post {
                    // Posted because commitNow may not run while the manager is still executing
                    // the transaction that resumed the page; STARTED takes the page out of
                    // resumed, and RESUMED brings it back.
                    fm.beginTransaction().setMaxLifecycle(f, Lifecycle.State.STARTED).commitNow()
                    fm.beginTransaction().setMaxLifecycle(f, Lifecycle.State.RESUMED).commitNow()
                }
            }
        })
        val fragment = activity.frag1!!
        Host.settle { fragment.index == 11 }
        // The sleep lets late downloads land and the second settle runs their results, so a
        // doubled fetch would show in the row count.
        Thread.sleep(500)
        Host.settle { true }
        assertFilled(fragment.list, fragment.videoIds, FragmentMusicVideo.database, "Music Video 1 2016-09-06")
    }

    /** The loading dialog is gone, and the videos that could be fetched are stored and listed first. */
    private fun assertLeftOut(dialog: ProgressDialog, list: List<RecyclerViewItem>, database: SQLiteDatabase?) {
        assertFalse(dialog.isShowing)
        // For tab 0: 11 entries in the list and 9 rows in the table; the two left out sit at the
        // end, so dropLast(2) checks only the fetched ones.
        assertEquals(list.size - 2L, DatabaseUtils.queryNumEntries(database, "blackpink_mv"))
        assertTrue(list.dropLast(2).all { it.image != null && it.title.isNotEmpty() })
    }

    @Test
    fun aVideoThatCannotBeFetchedIsLeftOut() {
        // In each list page, one id that the service refuses and one that it no longer has.
        val activity = startMain(object : FragmentManager.FragmentLifecycleCallbacks() {
            // The page's own id list is changed in place when the page is created; pages without
            // an id list are left alone.
            override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
                val videoIds = when (f) {
                    is FragmentMusicVideo -> f.videoIds
                    is FragmentMusicTv -> f.videoIds
                    is FragmentFancam -> f.videoIds
                    else -> return
                } as MutableList<String>
                // An empty id gets a 400 from the replacement's check for required parameters; the
                // second id is expected to be missing from its videos, which gives an empty items
                // list.
                videoIds[1] = ""
                videoIds[2] = "removed0000"
            }
        })
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)

        Host.settle { activity.frag1!!.index == 9 }
        assertLeftOut(activity.frag1!!.progressDialog, activity.frag1!!.list, FragmentMusicVideo.database)
        navigation.selectedItemId = R.id.action_time
        Host.settle { activity.frag2?.index == 22 }
        assertLeftOut(activity.frag2!!.progressDialog, activity.frag2!!.list, FragmentMusicTv.database)
        navigation.selectedItemId = R.id.action_singer
        Host.settle { activity.frag3?.index == 21 }
        assertLeftOut(activity.frag3!!.progressDialog, activity.frag3!!.list, FragmentFancam.database)
    }

    @Test
    fun aListTabRestoresItsSavedScrollPosition() {
        val controller = Host.startMain()
        val layoutManager = controller.get().findViewById<RecyclerView>(R.id.recycler_preview).layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(5, 0)
        Host.settle { layoutManager.findFirstVisibleItemPosition() == 5 }

        // State is saved after stop, then the list is scrolled to 0 while stopped; resuming
        // without a new activity must bring back 5, so the page reapplies what it saved.
        controller.pause().stop().saveInstanceState(Bundle())
        layoutManager.scrollToPositionWithOffset(0, 0)
        Host.settle { layoutManager.findFirstVisibleItemPosition() == 0 }
        controller.start().resume()
        Host.settle { true }
        assertEquals(5, layoutManager.findFirstVisibleItemPosition())
    }
}
