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
import java.text.DateFormat
import java.text.SimpleDateFormat

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class FragmentFancam : Fragment() {

    lateinit var videoIds: MutableList<String>
    lateinit var mCursor: Cursor
    var sizeCounter: Int = 0
    lateinit var bmp: ArrayList<Bitmap?>
    lateinit var videoTitle: ArrayList<String>
    lateinit var publishDate: ArrayList<String>
    // onCreateView 에서 inflate된 RecyclerView를 받을 변수
    var previewRecyclerView: RecyclerView? = null

    // RecyclerView의 항목에 데이터를 넣는다.
    lateinit var adapter: RecyclerViewAdapter

    var mMainHandler: MyHandler? = null
    var mDataHandler: DataHandler? = null

    var isButtonEnabled: Boolean = true
    var list: ArrayList<RecyclerViewItem> = ArrayList()
    var startPosition = 0// 처음 출력할 데이터의 index
    var endPosition = 10// 마지막으로 출력할 데이터의 index
    var state: Parcelable? = null

    lateinit var progressDialog: ProgressDialog
    var mLayoutManagerSavedState: Parcelable? = null

    var index: Int = 0
    var inCounter: Int = 0

    /**
     * These are shared by every instance of the fragment.
     */
    companion object{
        lateinit var dbHelper: DBHelper
        var database: SQLiteDatabase? = null
        lateinit var cv: ContentValues
    }



    private lateinit var retrofit: Retrofit
    private lateinit var youtubeService: RetrofitYouTubeService


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The position of each id here is its position in list, bmp, videoTitle and publishDate.
        videoIds = mutableListOf("XymH8tRxOcs", "YEOCZ7zI724", "61jx7exzKqY", "LQgGk_5mnEE",
            "OCMgmjAXYKw", "Iq6wkVsaCq0", "ZhP6d_WtboE", "RUzKtmkSPkk", "pVuZH4OP0OU",
            "C-jUrCS8tlM", "h4Vt7tH4FLo", "RALEWSmGvTw", "_D2jZ6e4rM0", "xAbLzW39hvY",
            "cKu4ohbWqiQ", "I3t1l2UqQ2c", "KJJADo267EA", "QnAmfMPhfaE", "2M0NZo7NSOo",
            "TQW9I9-rSok", "-pvGmFbibBY", "qdgHchfoMmQ", "_2fltkkCr6U")

        // 표시할 data list를 생성한다.arrayList의 크기를 정해준다
        if(list.size==0){
            // These lists are filled with placeholders so that set(index) works for every position
            // of videoIds. The entries are parallel by index.
            bmp= ArrayList<Bitmap?>()
            videoTitle= ArrayList()
            publishDate= ArrayList()
            for(i in 0 until videoIds.size){
                list.add(RecyclerViewItem(0,"",null,"","",0))
                bmp.add(null)
                videoTitle.add("")
                publishDate.add("")
            }
        }


        dbHelper = DBHelper(context, "blackpinkfan.dp", null, 2)
        database=dbHelper.writableDatabase

        mCursor= database?.query("blackpink_mv", null, null, null, null, null, null)!!
        progressDialog = ProgressDialog(context)
        // A partial or overfull cache is cleared, so the count becomes 0 and onResume fetches every
        // video again instead of mixing old and new rows.
        if (mCursor.count != videoIds.size){
            database?.execSQL("delete from blackpink_mv")
            mCursor.close()
            dbHelper.close()
            dbHelper = DBHelper(context, "blackpinkfan.dp",null,2)
            database=dbHelper.writableDatabase
            mCursor= database?.query("blackpink_mv", null, null, null, null, null, null)!!
        }


    }
    // 상태 저장하기
    override fun onSaveInstanceState(outState: Bundle) {
        // The scroll position saved here is restored in onResume if the view survives, or in
        // onViewStateRestored after recreation.
        state = (previewRecyclerView?.layoutManager as LinearLayoutManager).onSaveInstanceState()
        outState.run {
            putParcelable("key", state)
            putInt("start", startPosition)
            putInt("end", endPosition)
        }

        super.onSaveInstanceState(outState)
    }

    // 상태값 복원하기
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.run {
            mLayoutManagerSavedState = getParcelable("key")
            // onResume sets both again, to 0 and to the last index of videoIds.
            startPosition = getInt("start")
            endPosition = getInt("end")
        }
        if (mLayoutManagerSavedState != null) {
            previewRecyclerView?.layoutManager?.onRestoreInstanceState(mLayoutManagerSavedState)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_recent, container, false)

        previewRecyclerView = view.findViewById(R.id.recycler_preview)
        previewRecyclerView?.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

            }
        })




        return view
    }

    override fun onResume() {
        super.onResume()

        if (state != null) {
            previewRecyclerView?.layoutManager?.onRestoreInstanceState(state)
            state = null
        }
        sizeCounter=0
        retrofit = RetrofitYouTubeData.instance
        youtubeService = retrofit.create(RetrofitYouTubeService::class.java)

        mMainHandler = MyHandler()
        mDataHandler= DataHandler()
        // A new adapter is built on each resume, but it always wraps the same list.
        adapter= RecyclerViewAdapter(list)
        previewRecyclerView?.adapter = adapter
        /**
         * 처음 RecyclerView 에서 출력할 데이터의 index
         */
        startPosition = 0

        /**
         * 마지막으로 출력할 데이터의 index
         */
        endPosition  = videoIds.size-1
        mCursor.moveToFirst()
        // With no cached rows, every item is requested from the network, unless an earlier fetch
        // is still running, which the loading dialog shows. The return leaves the DB read to
        // DataHandler once every fetch has ended.
        if(index==0) {
            if (mCursor.count == 0 && !progressDialog.isShowing) {
                loading()
                inCounter = 0
                for (index in startPosition..endPosition) {
                    loadData(index)
                }
                return
            }
        }
        // Rows are copied only when the table holds exactly one row per id.
        if(mCursor.count==videoIds.size) {
            lateinit var id:String
            lateinit var image:ByteArray
            lateinit var title:ByteArray
            lateinit var date:String
            var favoriteCheck:Int=0

            loadingEnd()
            // DB에 저장된 데이터로 list를 채운다
            Thread{ synchronized(list) {
                // index is a field and is never reset, so rows copied on an earlier resume are not
                // read again. Once it reaches videoIds.size, later resumes skip this loop. A thread
                // holds list while it reads, so one started meanwhile waits and then finds no row
                // left.
                while(index!=videoIds.size) {
                    val cursor = database?.query("blackpink_mv", null, null, null, null, null, null)!!
                    cursor.moveToPosition(index)

                    if (cursor.getString(1) != null) {
                        id = cursor.getString(1)
                    }
                    if (cursor.getBlob(2) != null) {
                        image = cursor.getBlob(2)
                    }
                    if (cursor.getBlob(3) != null) {
                        title = cursor.getBlob(3)
                    }
                    if (cursor.getString(4) != null) {
                        date = cursor.getString(4)
                    }

                    favoriteCheck = cursor.getInt(5)
                    cursor.close()

                    // Items are numbered from 1. The title bytes are decoded as UTF-8, the same
                    // charset used when storing them.
                    list.set(
                        index, RecyclerViewItem(

                            index+1,
                            id,
                            byteArrayToBitmap(image),
                            title.toString(Charsets.UTF_8),
                            date,
                            favoriteCheck
                        )
                    )
                    // The list is changed on this worker thread. The adapter refresh is posted to
                    // MyHandler so it runs on the main thread.
                    mMainHandler?.sendEmptyMessage(1000)
                    index++
                }

            } }.start()

        }


    }

    inner class DataHandler:Handler(){

        override fun handleMessage(msg: Message) {

            // msg.what is the list position whose fetch has ended. Each such message counts it in
            // inCounter, and inserts one row unless bmp is null because the fetch failed.
            if(msg.what>=0){
                if (bmp[msg.what] != null) {
                    cv= ContentValues()
                    cv.put("videoid",videoIds[msg.what])
                    cv.put("thumbnail",bitmapToByteArray(bmp[msg.what]!!))
                    cv.put("videotitle", videoTitle[msg.what].toByteArray(Charsets.UTF_8))
                    cv.put("viewcount", publishDate[msg.what])
                    cv.put("favorite", 0)
                    database?.insert("blackpink_mv",null,cv)
                }
                inCounter++
            }

            // This is checked on every message. The DB is read back only after every fetch has
            // ended, because rows are read by position.
            if(inCounter==videoIds.size){
                loadingEnd()
                lateinit var id:String
                lateinit var image:ByteArray
                lateinit var title:ByteArray
                lateinit var date:String
                var favoriteCheck:Int=0

                // DB에 저장된 데이터로 list를 채운다
                Thread{ synchronized(list) {
                    while(index!=videoIds.size) {
                        val cursor = database?.query("blackpink_mv", null, null, null, null, null, null)!!
                        // Videos that could not be fetched have no row, so reading stops after the
                        // last row.
                        if (!cursor.moveToPosition(index)) {
                            cursor.close()
                            break
                        }

                        if (cursor.getString(1) != null) {
                            id = cursor.getString(1)
                        }
                        if (cursor.getBlob(2) != null) {
                            image = cursor.getBlob(2)
                        }
                        if (cursor.getBlob(3) != null) {
                            title = cursor.getBlob(3)
                        }
                        if (cursor.getString(4) != null) {
                            date = cursor.getString(4)
                        }

                        favoriteCheck=cursor.getInt(5)
                        cursor.close()

                        list.set(
                            index, RecyclerViewItem(
                                index+1,
                                id,
                                byteArrayToBitmap(image),
                                title.toString(Charsets.UTF_8),
                                date,
                                favoriteCheck
                            )
                        )
                        mMainHandler?.sendEmptyMessage(1000)
                        index++
                    }

                } }.start()


            }
        }
    }

    fun loadData(start: Int) {
        // 썸네일이 아직 없는 항목만 불러온다
        if(list[start].image== null){
            this.youtubeService.requestVideoInformation(videoIds[start]).enqueue(object :
                Callback<Video> {
                override fun onResponse(call: Call<Video>, response: Response<Video>) {
                    // A removed video comes back with no items.
                    if (response.isSuccessful && !response.body()?.items.isNullOrEmpty()) {
                        val video = response.body()

                        // Z is matched as a literal, so the time is read in the device zone and
                        // written back in that same zone. For example, "2018-06-15T09:00:00Z"
                        // becomes "2018-06-15".
                        val sdf: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                        val date = sdf.parse(video?.items?.get(0)?.snippet?.publishedAt)

                        val formatter = SimpleDateFormat("yyyy-MM-dd")
                        val dateInString = formatter.format(date)

                        videoTitle.set(start,video?.items?.get(0)?.snippet?.title!!)
                        // The formatted publish date is what goes into the viewcount column.
                        publishDate.set(start,dateInString)


                        Thread{
                            // The download runs off the main thread, once. If it fails, or the data
                            // is no image, bmp[start] stays null.
                            try {
                                video?.items?.get(0)?.snippet?.thumbnails?.high?.url?.let {
                                    bmp[start] = URL(it).openConnection().getInputStream().use { stream -> BitmapFactory.decodeStream(stream) }
                                }
                            } catch (e: IOException) {
                            }


                            mDataHandler?.sendEmptyMessage(start)
                        }.start()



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


    /**
     * Thumbnails are stored as JPEG at quality 100 in the thumbnail blob column.
     */
    fun bitmapToByteArray(bitmap:Bitmap) :ByteArray{
        var byteArrayOutputStream= ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG,100,byteArrayOutputStream)
        return byteArrayOutputStream.toByteArray()
    }

    fun byteArrayToBitmap(byteArray:ByteArray): Bitmap? {
        // This returns null when the bytes cannot be decoded.
        return BitmapFactory.decodeByteArray(byteArray,0,byteArray.size)
    }

    fun loading() {
        // Handler() binds to the looper of the calling thread. A delay of 0 still runs the block
        // after the current message.
        Handler().postDelayed({ // 실행될 로직
            progressDialog.setIndeterminate(true)
            progressDialog.setMessage(getString(R.string.loading))
            progressDialog.show()
            progressDialog.setCancelable(false)
        }, 0)
    }

    fun loadingEnd() {
        Handler().postDelayed(Runnable { // 실행될 로직
            progressDialog.dismiss()
        }, 0)
    }

    // RecyclerView를 담을 Fragment 가 PAUSE 상태가 될 때, isButtonEnabled 에 FALSE를 대입한다.
    override fun onPause() {
        super.onPause()

        // The navigation button stays disabled while this fragment is paused. onDetach enables it
        // again.
        isButtonEnabled = false
        (this.activity as MainActivity).setNavigationFanCamButtonState(isButtonEnabled)

    }

    // Fragment 가 분리될 때, isButtonEnabled 에 TRUE를 대입한다.
    override fun onDetach() {
        super.onDetach()

        isButtonEnabled = true
        (this.activity as MainActivity).setNavigationFanCamButtonState(isButtonEnabled)

    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate opens mCursor again when the page is shown again.
        mCursor.close()
    }

    inner class MyHandler : Handler() {
        override fun handleMessage(msg: Message) {

            if (msg.what == 1000) {
                adapter.notifyDataSetChanged()

            }
        }
    }
}
