/*
 * Checks that ListViewAdapter makes one row per string: two strings give a count of 2, and row 1's
 * time_tv shows the second string, 04:20.
 */
package com.mitalia.blackpink_mv

import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ListViewAdapterTest {
    @Test
    fun showsEachStringInItsOwnRow() {
        val adapter = ListViewAdapter(arrayListOf("03:15", "04:20"))
        val parent = ListView(RuntimeEnvironment.getApplication())

        assertEquals(2, adapter.count)
        assertEquals("04:20", adapter.getView(1, null, parent)!!.findViewById<TextView>(R.id.time_tv).text)
    }
}
