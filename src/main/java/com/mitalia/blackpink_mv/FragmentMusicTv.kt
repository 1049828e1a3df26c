/*
 * Shows a fixed list of video ids in a RecyclerView, filling each row with a title, a publish date
 * and a thumbnail, and caches these in a shared SQLite table. When the table is empty, onResume
 * requests every id through the Retrofit service, and each reply or failure ends in a DataHandler
 * message carrying the list position. DataHandler stores a row when a bitmap was fetched and
 * counts the reply either way. Once every id is counted, a background thread copies table rows
 * into list and posts code 1000 to MyHandler so the adapter redraws. When the table already holds
 * one row per id, onResume skips the network and reads the table at once, resuming from the
 * position kept in index.
 */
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class FragmentMusicTv : Fragment() {

    private lateinit var youtubeService: RetrofitYouTubeService
    /**
     * Holds one placeholder item per video id, created in onCreate; items are replaced in place by
     * position, and the reading threads lock on this list.
     */
    var list = ArrayList<RecyclerViewItem>()
    lateinit var videoIds: List<String>
    lateinit var bmp : ArrayList<Bitmap?>
    lateinit var videoTitle : ArrayList<String>
    lateinit var publishDate : ArrayList<String>
    lateinit var adapter: RecyclerViewAdapter
    private lateinit var retrofit: Retrofit
    lateinit var mCursor: Cursor

    var previewRecyclerView: RecyclerView? = null
    /**
     * startPosition and endPosition are saved and restored with the instance state, but onResume
     * sets them again to 0 and the last index of videoIds; for these 24 ids that is 0..23.
     */
    var startPosition: Int = 0
    var endPosition: Int = 10

    var mDataHandler: DataHandler? = null
    var mMainHandler: MyHandler? = null
    var sizeCounter = 0
    /**
     * Mirrored to MainActivity's navigation time button: onPause sets it false, and onDetach sets
     * it true.
     */
    var isButtonEnabled = true
    /**
     * Counts finished replies in DataHandler; it is reset before a fetch round, and reaching
     * videoIds.size starts the table read.
     */
    var inCounter = 0
    /**
     * The next list position to copy from the table. It is never reset, so it stays at the
     * position the last read reached, and the fetch in onResume runs only while it is 0.
     */
    var index = 0

    //스크롤의 현재 위치를 저장하기 위해 추가
    var mLayoutManagerSavedState: Parcelable? = null

    lateinit var progressDialog : ProgressDialog

    /**
     * Layout manager state taken in onSaveInstanceState; onResume applies it once and then clears
     * it.
     */
    var state: Parcelable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The order of these ids fixes the row order, and their count is the table size the cache
        // is checked against.
        val videoIdSet = arrayOf("ez51zZrq744",
            "PlVozOLl21U",
            "_4_mAt4nexs",
            "38RB-jxcJJg",
            "G7ONrDab6cU",
            "KyjKJ9VNjF4",
            "aRs4HEQ7MEY",
            "g7n7FbvvsV8",
            "bpWq5OEbwhQ",
            "LSAwgKI_Ymw",
            "uNKDUDsWBS4",
            "7gIx2kEP2_0",
            "IZnUWDugxnQ",
            "Qi9lVdR6TLw",
            "eC_N1B3p9KY",
            "nM127mMEan8",
            "ucrKgXlKfe4",
            "Z1aCHDU9Rig",
            "3h2ldViJ75c",
            "7yXrj95aoP0",
            "qVwHx6FVs6g",
            "-7-aJLt3R0o",
            "6WR8NSwH2m4",
            "BcNrcb2g960"
        )

        videoIds = videoIdSet.toMutableList()

        //adaper 생성
        if (list.size == 0) {
            bmp = ArrayList<Bitmap?>()
            videoTitle = ArrayList<String>()
            publishDate = ArrayList<String>()
            for (i in videoIds.indices) {
                list.add(RecyclerViewItem(0,"",null,"","",0))
                bmp.add(null)
                videoTitle.add("")
                publishDate.add("")
            }
        }
        // dbHelper and database live in the companion object, so every instance of this fragment
        // shares them.
        dbHelper = DBHelper(context, "blackpinktv.dp", null, 2)
        database = dbHelper.writableDatabase
        mCursor = database?.query("blackpink_mv", null, null, null, null, null, null)!!
        progressDialog = ProgressDialog(context)

        // DB에 저장된 항목 수가 id 수와 다르면 테이블을 비우고 다시 연다
        if (mCursor.count!=videoIds.size) {
            database?.execSQL("delete from blackpink_mv")
            mCursor.close()
            dbHelper.close()
            dbHelper = DBHelper(context, "blackpinktv.dp", null, 2)
            database = dbHelper.writableDatabase
            mCursor = database?.query("blackpink_mv", null, null, null, null, null, null)!!
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The cast assumes a LinearLayoutManager; the scroll state is stored under "key" next to
        // the two positions.
        state = (previewRecyclerView?.getLayoutManager() as LinearLayoutManager).onSaveInstanceState()
        outState.putParcelable("key", state)
        outState.putInt("start",startPosition)
        outState.putInt("end",endPosition)
        super.onSaveInstanceState(outState)
    }

    //저장된 스크롤의 현재 위치를 복원함.
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            mLayoutManagerSavedState = savedInstanceState.getParcelable("key")
            startPosition = savedInstanceState.getInt("start")
            endPosition = savedInstanceState.getInt("end")
        }
        if (mLayoutManagerSavedState != null) {
            previewRecyclerView?.getLayoutManager()?.onRestoreInstanceState(mLayoutManagerSavedState)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        val view: View = inflater.inflate(R.layout.fragment_recent, container, false)

        //RecyclerView 선언
        previewRecyclerView = view.findViewById(R.id.recycler_preview)

        // Add Scroll Listener
        previewRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // The listener only calls the base method and adds no behaviour.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }})

        return view
    }

    override fun onResume() {
        super.onResume()
        // 백버튼 누를시 스크롤 위치 복원
        if (state != null) {
            // Cleared after use so that a later resume does not apply the same scroll state again.
            previewRecyclerView?.getLayoutManager()?.onRestoreInstanceState(state)
            state = null
        }

        sizeCounter = 0

        // The service and both handlers are created again on each resume; callbacks read the
        // handler fields when they send, so their messages go to the newest handlers.
        retrofit = RetrofitYouTubeData.instance
        youtubeService = retrofit.create(RetrofitYouTubeService::class.java)

        mMainHandler = MyHandler()
        mDataHandler = DataHandler()

        // A new adapter wraps the same list, so items that were already read stay on screen.
        adapter = RecyclerViewAdapter(list)
        previewRecyclerView?.adapter = adapter

        //최초 실행시
        startPosition = 0
        endPosition = videoIds.size -1
        mCursor.moveToFirst()

        if (index==0) {
            // The loading dialog shows while an earlier fetch is still running.
            if (mCursor.count == 0 && !progressDialog.isShowing) {
                loading()
                inCounter = 0
                for (i in startPosition..endPosition) {
                    loadData(i)
                }
            }
        }
        // 리쥼시 상황
        if (mCursor.count == videoIds.size) {
            loadingEnd()
            Thread { synchronized(list) {
                lateinit var id : String
                lateinit var image : ByteArray
                lateinit var title : ByteArray
                lateinit var date : String
                var favoriteCheck = 0
                // DB 읽기 시작. A thread holds list while it reads, so one started meanwhile waits
                // and then finds no row left.
                while (index!=videoIds.size) {

                    // A new cursor is queried for each row and closed after reading it; rows are
                    // taken by position, and no ordering is given to the query.
                    val cursor = database?.query("blackpink_mv", null, null, null, null, null, null)!!

                    cursor.moveToPosition(index)

                    // Columns are read by position: 1 is the video id, 2 the thumbnail bytes, 3
                    // the title bytes and 4 the date; a null column keeps the previous row's
                    // value.
                    if (cursor.getString(1)!=null) id = cursor.getString(1)
                    if (cursor.getBlob(2)!=null) image = cursor.getBlob(2)
                    if (cursor.getBlob(3)!=null) title = cursor.getBlob(3)
                    if (cursor.getString(4)!=null) date = cursor.getString(4)
                    cursor.close()
                    // Items are numbered from 1, and favoriteCheck is always 0 here.
                    list[index] = RecyclerViewItem(index+1,id,byteArrayToBitmap(image),String(title,
                        Charsets.UTF_8
                    ),date,favoriteCheck)
                    // list changes on this worker thread, and the redraw is posted to MyHandler
                    // with code 1000.
                    mMainHandler?.sendEmptyMessage(1000)
                    index+=1
                }
            } }.start()
        }
    }

    override fun onPause() {
        super.onPause()
        // The cast requires the host activity to be MainActivity.
        isButtonEnabled = false
        (getActivity() as MainActivity).setNavigationTimeButtonState(isButtonEnabled)
        // Disable Bottom Timer Button
    }

    override fun onDetach() {
        super.onDetach()
        isButtonEnabled = true
        (getActivity() as MainActivity).setNavigationTimeButtonState(isButtonEnabled)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate opens mCursor again when the page is shown again.
        mCursor.close()
    }

    //Static Data Loading
    fun loadData(start: Int){
        // Only positions whose item still has no image are requested.
        if (list[start].image==null) {
            youtubeService.requestVideoInformation(videoIds[start])
                .enqueue(object : Callback<Video> {
                    override fun onResponse(call: Call<Video>, response: Response<Video>) {
                        // A removed video comes back with no items.
                        if (response.isSuccessful && !response.body()?.items.isNullOrEmpty()) {
                            val video = response.body()
                            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                            // The publish time is parsed from its ISO form ending in Z and kept as
                            // year-month-day only; this date goes into publishDate and the
                            // "viewcount" column.
                            val date = formatter.parse(video?.items?.get(0)?.snippet?.publishedAt)
                            val publishDate = SimpleDateFormat("yyyy-MM-dd").format(date)
                            val videoTitle = (video?.items?.get(0)?.snippet?.title)
                            this@FragmentMusicTv.videoTitle[start] = videoTitle!!
                            this@FragmentMusicTv.publishDate[start] = publishDate
                            Thread {
                                // The thumbnail is fetched once. If that fails, or the data is no
                                // image, bmp[start] stays null and DataHandler stores no row.
                                val thumbnailUrl = video?.items?.get(0)?.snippet?.thumbnails?.high?.url
                                if (thumbnailUrl != null) {
                                    try {
                                        bmp[start] = URL(thumbnailUrl).openConnection().getInputStream()
                                            .use { BitmapFactory.decodeStream(it) }
                                    } catch (e: IOException) {
                                    }
                                }
                                // The message code is the list position. DataHandler reads any
                                // code of 0 or more as an index into videoIds, bmp, videoTitle and
                                // publishDate, which are kept the same length.
                                mDataHandler?.sendEmptyMessage(start)
                            }.start() } else {
                            // An unsuccessful or empty reply still sends its position, so
                            // inCounter can reach the total.
                            mDataHandler?.sendEmptyMessage(start)
                        }
                    }

                    override fun onFailure(call: Call<Video>, t: Throwable) {
                        // A failed call is counted in the same way as an empty reply.
                        mDataHandler?.sendEmptyMessage(start)
                    }

                })
        }
    }

    /**
     * Compresses to JPEG at quality 100; the bytes become the thumbnail column value.
     */
    fun bitmapToByteArray(bitmap:Bitmap):ByteArray{
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG,100,outputStream)
        val byteArray = outputStream.toByteArray()

        return byteArray
    }

    /**
     * Turns the thumbnail bytes read from the table back into a bitmap for the list item.
     */
    fun byteArrayToBitmap(byteArray:ByteArray): Bitmap {
        return BitmapFactory.decodeByteArray(byteArray,0,byteArray.size)
    }

    fun loading(){
        // A Handler created here uses the calling thread's looper, and posting with no delay runs
        // the dialog change after the current message finishes.
        Handler().postDelayed({
            progressDialog.setIndeterminate(true)
            progressDialog.setMessage(getString(R.string.loading))
            progressDialog.show()
            progressDialog.setCancelable(false)        //로딩중 외부영역 방지
        }, 0)
    }

    fun loadingEnd(){
        Handler().postDelayed({
            progressDialog.dismiss()
        }, 0)
    }

    companion object{
        /**
         * Shared by every instance of this fragment; onCreate replaces the helper and database
         * when it opens them.
         */
        lateinit var dbHelper:DBHelper
        var database: SQLiteDatabase?=null
        /**
         * Replaced with a new ContentValues for each insert.
         */
        lateinit var cv: ContentValues
    }

    inner class MyHandler: Handler() {
        override fun handleMessage(msg: Message) {
            // Only code 1000 acts; this handler ignores any other code.
            if (msg.what==1000){
                // 비트맵 이미지로 화면만 업데이트
                adapter.notifyDataSetChanged()
            }
        }
    }

    inner class DataHandler: Handler(){
        override fun handleMessage(msg: Message) {
            // DB 입력 시작. A video that could not be fetched has no bitmap and gets no row, but
            // counts as done.
            if(msg.what>=0) {
                // The inserted columns are videoid, thumbnail, videotitle as UTF-8 bytes, and
                // viewcount, which holds the year-month-day publish date.
                if (bmp[msg.what] != null) {
                    cv = ContentValues()
                    cv.put("videoid",videoIds[msg.what])
                    cv.put("thumbnail",bitmapToByteArray(bmp[msg.what]!!))
                    cv.put("videotitle",videoTitle[msg.what].toByteArray())
                    cv.put("viewcount",publishDate[msg.what])
                    database?.insert("blackpink_mv", null,cv)
                }
                inCounter+=1
            }


            //마지막에 리쥼 처리 시작
            if(inCounter==videoIds.size) {
                // For example, with 24 ids the 24th finished reply, successful or not, makes
                // inCounter 24 and starts the read.
                loadingEnd()
                Thread { synchronized(list) {
                    lateinit var id : String
                    lateinit var image : ByteArray
                    lateinit var title : ByteArray
                    lateinit var date : String
                    var favoriteCheck = 0
                    // DB 읽기 시작
                    while (index!=videoIds.size) {

                        // Same copy loop as in onResume, except that it stops at the first
                        // position that has no row.
                        val cursor = database?.query("blackpink_mv", null, null, null, null, null, null)!!

                        // Videos that could not be fetched have no row, so reading stops after the
                        // last row.
                        if (!cursor.moveToPosition(index)) {
                            cursor.close()
                            break
                        }

                        if (cursor.getString(1)!=null) id = cursor.getString(1)
                        if (cursor.getBlob(2)!=null) image = cursor.getBlob(2)
                        if (cursor.getBlob(3)!=null) title = cursor.getBlob(3)
                        if (cursor.getString(4)!=null) date = cursor.getString(4)
                        cursor.close()
                        // Each copied item is numbered index+1, and the next line posts a redraw
                        // for it.
                        list[index] = RecyclerViewItem(index+1,id,byteArrayToBitmap(image),String(title,Charsets.UTF_8),date,favoriteCheck)
                        mMainHandler?.sendEmptyMessage(1000)
                        index+=1
                    }
                } }.start()
            }
        }
    }
}
