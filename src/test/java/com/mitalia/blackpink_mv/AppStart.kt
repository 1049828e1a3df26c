/*
 * Starts the app through Host.startMain, so tab 0 has filled its list, then prints the bottom
 * navigation's titles, the shown tab number and page class, and one line per row of the list, and
 * finally draws the whole window into a PNG.
 */
package com.mitalia.blackpink_mv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here, run by README's start command (plain `mvn test` leaves it out): MainActivity
 * under Robolectric against the YouTube Data API replacement. It prints what the screen shows and
 * saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = Host.startMain().get()
        val menu = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu
        println("Tabs: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title })
        println("Shown: tab ${MainActivity.pageNumber}, " + activity.supportFragmentManager.findFragmentById(R.id.main_fragment)!!.javaClass.simpleName)
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_preview)
        val adapter = recycler.adapter!!
        for (position in 0 until adapter.itemCount) {
            // Each row is built and bound straight from the adapter rather than read from the
            // RecyclerView, so rows scrolled off screen are printed too.
            val row = adapter.createViewHolder(recycler, 0).also { adapter.bindViewHolder(it, position) }.itemView
            // The number is padded to three characters and the title to sixteen; a longer title is
            // not cut, it only shifts the rest of its line.
            println(row.findViewById<TextView>(R.id.number_tv).text.toString().padStart(3) + "  " +
                    row.findViewById<TextView>(R.id.title_tv).text.toString().padEnd(16) +
                    row.findViewById<TextView>(R.id.date_tv).text + "  thumbnail: " +
                    (if (row.findViewById<ImageView>(R.id.thumbnail_iv).drawable != null) "yes" else "no") +
                    "  favorite: " + (if (row.findViewById<CheckBox>(R.id.favorite_cb).isChecked) "yes" else "no"))
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // PNG is lossless, so the quality 100 is ignored; the path is relative to the working
        // folder.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved as target/screen.png")
    }
}
