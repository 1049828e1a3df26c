package com.mitalia.blackpink_mv

import android.app.ProgressDialog
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Shows a fixed set of music videos. When the table holds a row for every ID, the items are read
 * from it; when it is empty, each video is requested from the service, stored in the table, and
 * then read back.
 */
class FragmentMusicVideo : Fragment() {
    private lateinit var retrofit: Retrofit
    private lateinit var youtubeService: RetrofitYouTubeService
    lateinit var videoIds: List<String>
    var mLayoutManagerSavedState: Parcelable? = null
    var previewRecyclerView: RecyclerView? = null
    lateinit var bmp : ArrayList<Bitmap?>
    lateinit var videoTitle : ArrayList<String>
    lateinit var publishDate : ArrayList<String>
    var inCounter = 0
    var state : Parcelable? = null

    lateinit var adapter: RecyclerViewAdapter
    var isButtonEnabled = true

    var mMainHandler: MyHandler? = null
    var mDataHandler: DataHandler? = null
    var startPosition = 0
    var endPosition = 10

    var list = arrayListOf<RecyclerViewItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The order of these IDs sets the position used in list, bmp, videoTitle and publishDate.
        // The size is compared with the table's row count to decide whether to fetch or read.
        videoIds = mutableListOf("dyRsYk0LyA8", "vRXZj0DzXIA", "ioNng23DkIM", "2S24-y0Ij3Y", "b73BI9eUkjM",
            "IHNzOHi8sJs", "Amq-qlqbjYA", "FzVR_fymZw4", "9pdj4iJD08s", "dISNgvVpWlo", "bwmSjveL3Lc")

        // initialize list, bmp, videoTitle and publishDate with one empty entry per video ID,
        // so that each position can be set later.
        if (list.size == 0) {
            bmp = ArrayList()
            videoTitle = ArrayList()
            publishDate = ArrayList()

            for (i in videoIds) {
                list.add(RecyclerViewItem(0, "", null, "", "", 0))
                bmp.add(null)
                videoTitle.add("")
                publishDate.add("")
            }
        }

        dbHelper = DBHelper(this.context, "blackpinkmv.dp", null, 2)
        database = dbHelper.writableDatabase
        mCursor = database?.query("blackpink_mv", null, null, null, null, null, null)!!
        progressDialog = ProgressDialog(context)

        // clear the table when it doesn't hold one row per video ID
        if (mCursor.count != videoIds.size) {
            // A partly filled or overfilled table is emptied so that onResume sees zero rows and
            // fetches every video again. The query is run again so that mCursor.count reflects the
            // now empty table; the cursor and helper it replaces are closed first.
            database?.execSQL("delete from blackpink_mv")
            mCursor.close()
            dbHelper.close()
            dbHelper = DBHelper(this.context, "blackpinkmv.dp", null, 2)
            database = dbHelper.writableDatabase
            mCursor = database?.query("blackpink_mv", null, null, null, null, null, null)!!
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Also kept in state so that onResume can restore the scroll position after the list is
        // rebuilt.
        state = (previewRecyclerView?.layoutManager as LinearLayoutManager).onSaveInstanceState()
        outState.putParcelable("key", state)
        outState.putInt("start", startPosition)
        outState.putInt("end", endPosition)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            mLayoutManagerSavedState = savedInstanceState.getParcelable("key")
            startPosition = savedInstanceState.getInt("start")
            endPosition = savedInstanceState.getInt("end")
        }
        if (mLayoutManagerSavedState != null) {
            previewRecyclerView?.layoutManager?.onRestoreInstanceState(mLayoutManagerSavedState)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recent, container, false).apply {
            previewRecyclerView = findViewById<RecyclerView>(R.id.recycler_preview)
            previewRecyclerView?.addOnScrollListener(object: RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }
            })

        }
    }

    override fun onResume() {
        super.onResume()
        if (state != null)
        {
            previewRecyclerView?.layoutManager?.onRestoreInstanceState(state)
            state = null
        }

        sizeCounter = 0

        retrofit = RetrofitYouTubeData.instance
        youtubeService = retrofit.create(RetrofitYouTubeService::class.java)

        mMainHandler = MyHandler()
        mDataHandler = DataHandler()

        adapter = RecyclerViewAdapter(list)
        previewRecyclerView?.adapter = adapter

        // range of positions to load
        startPosition = 0
        // Inclusive range. With eleven IDs this is 0..10. It replaces any start and end restored
        // in onViewStateRestored.
        endPosition = videoIds.size-1

        // DB: it checks whether or not SQLite db is empty.
            mCursor.moveToFirst()

            // the table is empty: request every video from the service, unless a fetch is still
            // running, which the loading dialog shows
            if (index == 0 && mCursor.count == 0 && !progressDialog.isShowing)
            {
                loading()
                inCounter = 0
                for (i in startPosition..endPosition) {
                    this.loadData(i)
                }
            }
            // the table holds every video: read the items from it
            else if (mCursor.count == videoIds.size) {
                lateinit var id: String
                lateinit var image: ByteArray
                lateinit var title: ByteArray
                lateinit var date: String
                var favorite = 0
                loadingEnd()
                var thread = Thread(Runnable { synchronized(list) {
                    // index is a field and is not reset on resume. Once every row has been read, a
                    // later resume starts no reading and list keeps its items. A thread holds list
                    // while it reads, so one started meanwhile waits and then finds no row left.
                    while (index != videoIds.size) {
                        val cursor = database?.query("blackpink_mv", null, null, null, null, null, null)!!
                        // The row at this position in the query result becomes list[index], so
                        // items follow the table's row order.
                        cursor.moveToPosition(index)

                        // retrieve the information of data, and store on its own var
                        if (cursor.getString(1) != null) {
                            id = cursor.getString(1)
                        }
                        if (cursor.getBlob(2) != null) {
                            image = cursor.getBlob(2)
                        }
                        if (cursor.getBlob(3) != null)
                        {
                            title = cursor.getBlob(3)
                        }
                        if (cursor.getString(4) != null) {
                            date = cursor.getString(4)
                        }
                        cursor.close()
                        list[index] = RecyclerViewItem(
                            index + 1, // put ID value 1,2,3...
                            id, // put Video ID
                            byteArrayToBitmap(image), // put thumbnail
                            String(title, Charsets.UTF_8), // put title
                            date, // put publish date
                            favorite // put favorite
                        )
                        // list is changed on this worker thread. The adapter is notified through
                        // MyHandler because views may only be touched on the main thread.
                        mMainHandler?.sendEmptyMessage(1000) // handled in MyHandler
                        index++
                    }
                } })
                thread.start()
            }
    }

    override fun onPause() {
        super.onPause()
        // The navigation button stays disabled while the fragment is paused and is enabled again
        // only in onDetach.
        isButtonEnabled = false
        (activity as MainActivity).setNavigationRecentButtonState(isButtonEnabled)
    }

    override fun onDetach() {
        super.onDetach()

        isButtonEnabled = true
        (activity as MainActivity).setNavigationRecentButtonState(isButtonEnabled)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate opens mCursor again when the page is shown again.
        mCursor.close()
    }

    fun loadData(start: Int) {
        // skip items whose thumbnail has already been loaded
        if (list[start].image == null) {
            youtubeService.requestVideoInformation(videoIds[start])
                .enqueue(object : Callback<Video> {
                    override fun onResponse(call: Call<Video>, response: Response<Video>) {
                        // A removed video comes back with no items.
                        if (response.isSuccessful && !response.body()?.items.isNullOrEmpty()) {
                            val video = response.body()
                            // The 'Z' is matched as a literal, so the time is parsed in the
                            // device's default time zone.
                            val sdformat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                            val dateStr: String? = video?.items?.get(0)?.snippet?.publishedAt
                            val date: Date = sdformat.parse(dateStr)
                            val dateFormat = SimpleDateFormat("yyyy-MM-dd").format(date)

                            videoTitle[start] = video?.items?.get(0)?.snippet?.title!!
                            // The publish date, reduced to yyyy-MM-dd, is stored in the viewcount
                            // column.
                            publishDate[start] = dateFormat

                            var thread = Thread(Runnable {
                                // The thumbnail is downloaded once. If that fails, or the data is
                                // no image, bmp[start] stays null.
                                val thumbnailUrl = video?.items?.get(0)?.snippet?.thumbnails?.high?.url
                                if (thumbnailUrl != null) {
                                    try {
                                        bmp[start] = URL(thumbnailUrl).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                                    } catch (e: IOException) {
                                    }
                                }
                                // The message code is the video's position, and DataHandler reads
                                // it as such.
                                mDataHandler?.sendEmptyMessage(start)
                            })
                            thread.start()
                        } else {
                            mDataHandler?.sendEmptyMessage(start)
                        }
                    }
                    override fun onFailure(call: Call<Video>, t: Throwable) {
                        mDataHandler?.sendEmptyMessage(start)
                    }
                })
        }
    }

    fun bitmapToByteArray( bitmap: Bitmap ) : ByteArray {
        var stream : ByteArrayOutputStream = ByteArrayOutputStream()
        // JPEG at quality 100. Any alpha channel is dropped when stored.
        bitmap.compress( Bitmap.CompressFormat.JPEG, 100, stream)
        var byteArray : ByteArray = stream.toByteArray()
        return byteArray
    }

    // ByteArray to Bitmap
    fun byteArrayToBitmap( byteArray: ByteArray ) : Bitmap? {
        var bitmap = BitmapFactory.decodeByteArray( byteArray, 0, byteArray.size )
        return bitmap
    }

    fun loading()  {
        // A zero delay still defers the dialog work to this handler's looper, after the calling
        // code has returned.
        Handler().postDelayed(object: Runnable {
            override fun run() {
                progressDialog.isIndeterminate = true
                progressDialog.setMessage(getString(R.string.loading))
                progressDialog.show()
                progressDialog.setCancelable(false)
            }
        }, 0)
    }

    fun loadingEnd() {
        Handler().postDelayed(object: Runnable {
            override fun run() {
                progressDialog.dismiss()
            }
        },0)
    }

    // refreshes the list when an item has been filled in
    inner class MyHandler : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1000) {
                adapter.notifyDataSetChanged()
            }
        }
    }

    // stores each downloaded video in the table, then reads all items back once every fetch has ended
    inner class DataHandler : Handler() {
        override fun handleMessage(msg: Message) {
            // msg.what is the position of a video whose fetch has ended. Its bmp entry is null
            // when the video or its thumbnail could not be fetched, and then no row is stored.
            if (msg.what >= 0) {
                if (bmp[msg.what] != null) {
                    // a new ContentValues object for each video ID
                    cv = ContentValues()
                    cv.put("videoid", videoIds[msg.what])
                    cv.put("thumbnail", bitmapToByteArray(bmp[msg.what]!!))
                    cv.put("videotitle", videoTitle[msg.what].toByteArray(Charsets.UTF_8))
                    cv.put("viewcount", publishDate[msg.what])

                    // Rows are inserted in the order downloads finish, not in the order of videoIds.
                    database?.insert("blackpink_mv", null, cv)
                }

                inCounter += 1
            }
            // inCounter is reset only when a fetch starts. Reading back starts once every video's
            // fetch has ended, and only then is the loading dialog dismissed.
            if (inCounter == videoIds.size) {
                loadingEnd()

                lateinit var id: String
                lateinit var image: ByteArray
                lateinit var title: ByteArray
                lateinit var date: String
                var favorite = 0
                var thread = Thread(Runnable { synchronized(list) {
                    while (index != videoIds.size) {
                        val cursor = database?.query("blackpink_mv", null, null, null, null, null, null)!!
                        // Videos that could not be fetched have no row, so reading stops after the
                        // last row.
                        if (!cursor.moveToPosition(index)) {
                            cursor.close()
                            break
                        }

                        // retrieve the information of data, and store on its own var
                        if (cursor.getString(1) != null) {
                            id = cursor.getString(1)
                        }
                        if (cursor.getBlob(2) != null) {
                            image = cursor.getBlob(2)
                        }
                        if (cursor.getBlob(3) != null)
                        {
                            title = cursor.getBlob(3)
                        }
                        if (cursor.getString(4) != null) {
                            date = cursor.getString(4)
                        }
                        cursor.close()
                        list[index] = RecyclerViewItem(
                            index + 1, // put ID value 1,2,3...
                            id, // put Video ID
                            byteArrayToBitmap(image), // put thumbnail
                            String(title, Charsets.UTF_8), // put title
                            date, // put publish date
                            favorite // put favorite
                        )
                        mMainHandler?.sendEmptyMessage(1000) // handled in MyHandler
                        index++
                    }
                } })
                thread.start()
            }
        }
    }

    // position of the next item to read from the table
    var index = 0

    lateinit var mCursor : Cursor
    lateinit var progressDialog: ProgressDialog
    var sizeCounter = 0

    companion object {
        /**
         * Held in the companion, so all instances of this fragment share one helper, database and
         * ContentValues.
         */
        lateinit var dbHelper: DBHelper

        var database : SQLiteDatabase? = null
        lateinit var cv : ContentValues
    }
}
