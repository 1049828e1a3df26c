/*
 * Shows a list of RecyclerViewItem as rows of recyclerview_item, each with its number, thumbnail,
 * title, publish date and a favorite check box. The adapter keeps the caller's ArrayList itself,
 * not a copy, and reads it at every bind. A check writes the item's favorite field and then the
 * favorite column in each open table of the three list fragments; a tap opens PlayerActivity with
 * the row's video id.
 */
package com.mitalia.blackpink_mv

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class RecyclerViewAdapter(private val list: ArrayList<RecyclerViewItem>) :
    RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

    /**
     * Looks up the row's five views once, when the row is inflated, so each bind only sets them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val numberTv: TextView = view.findViewById(R.id.number_tv)
        val thumbnailIv: ImageView = view.findViewById(R.id.thumbnail_iv)
        val titleTv: TextView = view.findViewById(R.id.title_tv)
        val dateTv: TextView = view.findViewById(R.id.date_tv)
        val favoriteCb: CheckBox = view.findViewById(R.id.favorite_cb)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_item, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.numberTv.text = item.number.toString()
        holder.thumbnailIv.setImageBitmap(item.image)
        holder.titleTv.text = item.title
        holder.dateTv.text = item.publishDate

        // The listener is cleared first, so setting the bound state writes nothing.
        holder.favoriteCb.setOnCheckedChangeListener(null)
        holder.favoriteCb.isChecked = item.favorite == 1
        holder.favoriteCb.setOnCheckedChangeListener { _, isChecked ->
            item.favorite = if (isChecked) 1 else 0
            // The video's row lives in one of the three tables; FragmentFavorite reads all three.
            for (database in listOf(FragmentMusicVideo.database, FragmentMusicTv.database, FragmentFancam.database)) {
                // A fragment whose database is still null is skipped, and in a table without this
                // videoid the update changes no row.
                database?.execSQL("update blackpink_mv set favorite = ? where videoid = ?", arrayOf<Any>(item.favorite, item.videoId))
            }
        }

        holder.itemView.setOnClickListener {
            val context = it.context
            context.startActivity(Intent(context, PlayerActivity::class.java).putExtra("videoId", item.videoId))
        }
    }
}
