/*
 * Checks MainActivity's start and its tab switching: at start the action bar is hidden, an ad is
 * requested, the four tabs stand in order and tab 0's page is shown; switching away and back must
 * reuse that page.
 */
package com.mitalia.blackpink_mv

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheMusicVideoTabBelowNoActionBar() {
        val activity = Host.startMain().get()

        assertFalse(activity.supportActionBar!!.isShowing)
        // The AdView used here logs loadAd for each request, so the log shows that the activity
        // asked for an ad.
        assertTrue(ShadowLog.getLogsForTag("AdView").any { it.msg == "loadAd" })
        val menu = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu
        assertEquals(listOf(R.id.action_recent, R.id.action_time, R.id.action_singer, R.id.action_favorite),
            (0 until menu.size()).map { menu.getItem(it).itemId })
        assertSame(activity.frag1, activity.supportFragmentManager.findFragmentById(R.id.main_fragment))
    }

    @Test
    fun switchingTabsReusesEachPageAndDisablesAPausedPagesButton() {
        val controller = Host.startMain()
        val activity = controller.get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val musicVideos = activity.frag1

        controller.pause()
        // While the activity is paused, the item of the shown tab is disabled.
        assertFalse(navigation.menu.findItem(R.id.action_recent).isEnabled)
        controller.resume()

        navigation.selectedItemId = R.id.action_favorite
        Host.settle { activity.frag4?.noMovieText?.visibility == View.VISIBLE }
        // 3 is the favorites tab's place in the menu, counted from 0.
        assertEquals(3, MainActivity.pageNumber)
        assertSame(activity.frag4, activity.supportFragmentManager.findFragmentById(R.id.main_fragment))
        assertTrue(navigation.menu.findItem(R.id.action_recent).isEnabled)

        navigation.selectedItemId = R.id.action_recent
        Host.settle { true }
        assertSame(musicVideos, activity.supportFragmentManager.findFragmentById(R.id.main_fragment))
        // The reused page still has its 11 rows, none added by coming back.
        assertEquals(11, musicVideos!!.list.size)
    }
}
