package com.mitalia.blackpink_mv

import android.graphics.Bitmap

/**
 * One list row. publishDate is yyyy-MM-dd; favorite is 1 for a favorite, else 0.
 */
class RecyclerViewItem(val number: Int,
                       val videoId: String,
                       val image: Bitmap?,
                       val title: String,
                       val publishDate: String,
                       var favorite: Int
) { }
