/*
 * Shows a list of time strings in a ListView, one text row per string, using the listview_item
 * layout.
 */
package com.mitalia.blackpink_mv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class ListViewAdapter(private val timeList: ArrayList<String>):BaseAdapter(){

    override fun getCount(): Int {
        return timeList.size
    }

    override fun getItem(position: Int): Any {
        return timeList[position]
    }

    /**
     * Every row reports id 0.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        // A new row view is inflated on each call; convertView is never reused.
        var view:View = LayoutInflater.from(parent?.context).inflate(R.layout.listview_item,null)
        var time_tv:TextView = view.findViewById(R.id.time_tv)
        val time = timeList[position]
        time_tv.text = time
        return view
    }
}
