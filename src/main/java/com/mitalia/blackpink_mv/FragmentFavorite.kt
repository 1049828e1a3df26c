/*
 * Shows the videos marked as favorites in three local SQLite databases as one list in a
 * RecyclerView. Each onResume empties the shared item list and starts a background thread that
 * holds the list's lock while it reloads the list. That thread reopens the database handles kept
 * on FragmentMusicVideo, FragmentMusicTv and FragmentFancam, reads the rows with favorite = 1, and
 * appends them in that order. After each row it posts a message to MyHandler, which refreshes the
 * adapter on the main thread, or shows the empty-list text when no database had a favorite. Scroll
 * position is saved to the bundle and restored from the bundle or, on a later resume, from a
 * field.
 */
package com.mitalia.blackpink_mv

import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import retrofit2.Retrofit

class FragmentFavorite : Fragment(){

    var previewRecyclerView: RecyclerView? = null
    var noMovieText: TextView? = null
    /**
     * The adapter holds this same list object and the loader thread fills it; the resume code and
     * the loader lock on it.
     */
    var list:ArrayList<RecyclerViewItem> = ArrayList()
    var sizeCounter:Int = 0
    var mMainHandler: MyHandler? = null
    /**
     * Written to the bundle as "start" and "end" and read back from it; onResume resets both.
     */
    var startPosition:Int = 0
    var endPosition:Int = 10
    lateinit var adapter:RecyclerViewAdapter
    var hasFavorite = false

    //유튜브 api용 변수
    private lateinit var retrofit:Retrofit
    private lateinit var youtubeService: RetrofitYouTubeService
    lateinit var videoIds: List<String>
    /**
     * Position of the next row to add, counted across all three databases, so items are numbered
     * 1, 2, 3 in music video, TV, fancam order.
     */
    var index=0
    /**
     * Handed to the activity's favorite navigation button: false while paused, true once detached.
     */
    var isButtonEnabled = true

    var mLayoutManagerSavedState: Parcelable? = null
    /**
     * Layout-manager state taken in onSaveInstanceState; onResume applies it once and then clears
     * it, so it only affects the first resume after a save.
     */
    var state: Parcelable?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoIds = ArrayList()
    }

    override fun onSaveInstanceState(outState: Bundle) {

        // Kept in the field as well as the bundle, so onResume can restore the scroll position
        // when the fragment resumes without being recreated.
        state = (previewRecyclerView?.layoutManager as LinearLayoutManager)
            .onSaveInstanceState()
        outState.putParcelable("key", state)
        outState.putInt("start",startPosition)
        outState.putInt("end",endPosition)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState; a missing "start" or "end" reads as
            // 0.
            mLayoutManagerSavedState = savedInstanceState.getParcelable<Parcelable>("key")
            startPosition = savedInstanceState.getInt("start")
            endPosition = savedInstanceState.getInt("end")
        }
        // Reads the field rather than the bundle, so a state restored earlier still applies when
        // the bundle is null.
        if (mLayoutManagerSavedState != null) {
            previewRecyclerView?.layoutManager
                ?.onRestoreInstanceState(mLayoutManagerSavedState)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_favorite, container, false)
        previewRecyclerView = view.findViewById(R.id.recycler_preview)
        noMovieText = view.findViewById(R.id.no_movieTv)
        return view
    }

    override fun onResume() {
        super.onResume()
        if (state != null) {
            previewRecyclerView?.layoutManager?.onRestoreInstanceState(state)
            state = null
        }
        sizeCounter = 0
        retrofit = RetrofitYouTubeData.instance
        youtubeService = retrofit.create(RetrofitYouTubeService::class.java)
        // Created here on the main thread, so the handler runs on the main looper and may touch
        // views from the messages the loader thread posts.
        mMainHandler = MyHandler()
        // A new adapter over the same list object is attached on every resume.
        adapter = RecyclerViewAdapter(list)
        previewRecyclerView?.adapter = adapter
        startPosition = 0
        // With videoIds as set in onCreate (empty), this gives 0 - 1 = -1.
        endPosition = videoIds.size - 1
        // Declared outside the loops, so a null column keeps the value read from an earlier row.
        lateinit var id: String
        lateinit var image: ByteArray
        lateinit var title: ByteArray
        lateinit var date: String
        // Every item gets 0 here; nothing below changes it.
        var favoriteCheck = 0
        // The adapter shares this list, so it is emptied and rebuilt from scratch on each resume,
        // once a read started by an earlier resume has let go of it.
        synchronized(list) {
            list.clear()
            index = 0
            hasFavorite = false
        }

        // The loader holds the list lock for the whole read, so the clear in a later resume waits
        // until all three databases are done.
        Thread(Runnable { synchronized(list) {

            //즐겨찾기 불러오기
            // BPink MV
            val fav: Cursor =
                FragmentMusicVideo.database?.rawQuery(
                    "select videoid, thumbnail, videotitle, viewcount from blackpink_mv where favorite = 1",
                    null
                )!!
            // Nothing reads this first cursor.
            fav.close()

            // Each page's shared handle is replaced by a new one, and the one it replaces (opened by
            // that page or by an earlier resume) is closed once the new one is in place.
            val previousMusicVideo = FragmentMusicVideo.database
            // Opened from the fragment's current context with this file name and version 2; the TV
            // and fancam sections below repeat the same steps for their own files.
            FragmentMusicVideo.dbHelper = DBHelper(context, "blackpinkmv.dp", null, 2)
            FragmentMusicVideo.database = FragmentMusicVideo.dbHelper.writableDatabase
            previousMusicVideo?.close()
            if (FragmentMusicVideo.database != null) {

                val fav: Cursor =
                    FragmentMusicVideo.database?.rawQuery(
                        "select videoid, thumbnail, videotitle, viewcount from blackpink_mv where favorite = 1",
                        null
                    )!!

                // moveToFirst on an empty cursor has no row to move to, so the count check guards
                // the do-while, which reads the current row before advancing.
                fav.moveToFirst()

                if (fav.count > 0) {
                    hasFavorite = true
                    do {
                        if (fav.getString(0) != null)
                            id = fav.getString(0)
                        if (fav.getBlob(1) != null) image = fav.getBlob(1)
                        if (fav.getBlob(2) != null) title = fav.getBlob(2)
                        if (fav.getString(3) != null) date = fav.getString(3)
                        // Inserting at index, which equals the list's current size, appends; the
                        // item number is index + 1, so the third favorite found gets 3.
                        list.add(
                            index,
                            RecyclerViewItem(
                                index + 1,
                                id,
                                byteArrayToBitmap(image),
                                title.toString(Charsets.UTF_8),
                                date,
                                favoriteCheck
                            )
                        )
                        // One refresh per row, so the list grows on screen while loading; by the
                        // time the handler runs, later rows may already be in the list.
                        mMainHandler?.sendEmptyMessage(1000)
                        index++
                    } while (fav.moveToNext())
                }
                fav.close()
            }

            // BPK TV
            val previousMusicTv = FragmentMusicTv.database
            FragmentMusicTv.dbHelper = DBHelper(context, "blackpinktv.dp", null, 2)
            FragmentMusicTv.database = FragmentMusicTv.dbHelper.writableDatabase
            previousMusicTv?.close()
            if (FragmentMusicTv.database != null) {
                // Queries the same table name, blackpink_mv, as the music video database.
                val fav: Cursor =
                    FragmentMusicTv.database?.rawQuery(
                        "select videoid, thumbnail, videotitle, viewcount from blackpink_mv where favorite = 1",
                        null
                    )!!

                fav.moveToFirst()

                if (fav.count > 0) {
                    hasFavorite = true
                    do {
                        if (fav.getString(0) != null)
                            id = fav.getString(0)
                        if (fav.getBlob(1) != null) image = fav.getBlob(1)
                        if (fav.getBlob(2) != null) title = fav.getBlob(2)
                        if (fav.getString(3) != null) date = fav.getString(3)
                        list.add(
                            index,
                            RecyclerViewItem(
                                index + 1,
                                id,
                                byteArrayToBitmap(image),
                                title.toString(Charsets.UTF_8),
                                date,
                                favoriteCheck
                            )
                        )
                        mMainHandler?.sendEmptyMessage(1000)
                        index++
                    } while (fav.moveToNext())
                }
                fav.close()
            }

            // BFC
            val previousFancam = FragmentFancam.database
            FragmentFancam.dbHelper = DBHelper(context, "blackpinkfan.dp", null, 2)
            FragmentFancam.database = FragmentFancam.dbHelper.writableDatabase
            previousFancam?.close()
            if (FragmentFancam.database != null) {
                // The fancam database is read from the same table name and columns as the other
                // two.
                val fav: Cursor =
                    FragmentFancam.database?.rawQuery(
                        "select videoid, thumbnail, videotitle, viewcount from blackpink_mv where favorite = 1",
                        null
                    )!!

                fav.moveToFirst()

                if (fav.count > 0) {
                    hasFavorite = true
                    do {
                        if (fav.getString(0) != null)
                            id = fav.getString(0)
                        if (fav.getBlob(1) != null) image = fav.getBlob(1)
                        if (fav.getBlob(2) != null) title = fav.getBlob(2)
                        if (fav.getString(3) != null) date = fav.getString(3)
                        list.add(
                            index,
                            RecyclerViewItem(
                                index + 1,
                                id,
                                byteArrayToBitmap(image),
                                title.toString(Charsets.UTF_8),
                                date,
                                favoriteCheck
                            )
                        )
                        mMainHandler?.sendEmptyMessage(1000)
                        index++
                    } while (fav.moveToNext())
                }
                fav.close()
            }

            // Set only when at least one of the three cursors returned a row.
            if (!hasFavorite){
                mMainHandler?.sendEmptyMessage(2000)
            }

        } }).start()
    }


    /**
     * Passes false to the activity's favorite navigation button; the host activity must be a
     * MainActivity.
     */
    override fun onPause() {
        super.onPause()
        isButtonEnabled = false
        (activity as MainActivity).setNavigationFavoriteButtonState(isButtonEnabled)
    }

    /**
     * Passes true back once the fragment leaves the activity.
     */
    override fun onDetach() {
        super.onDetach()
        isButtonEnabled = true
        (activity as MainActivity).setNavigationFavoriteButtonState(isButtonEnabled)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * BitmapFactory returns null when the bytes cannot be decoded, so an item may carry a null
     * thumbnail.
     */
    fun byteArrayToBitmap(byteArray: ByteArray): Bitmap? {
        return BitmapFactory.decodeByteArray(
            byteArray, 0, byteArray.size
        )
    }

    /**
     * Message 1000 redraws the whole adapter and 2000 shows the no-favorites text; other codes are
     * ignored.
     */
    inner class MyHandler : Handler(){
        override fun handleMessage(msg: Message) {
            if (msg.what == 1000){
                adapter.notifyDataSetChanged()
            }
            else if(msg.what == 2000){
                noMovieText?.visibility= View.VISIBLE
            }
        }
    }

}
