/*
 * One GET fetches a video's snippet by its id, with part and key fixed in the path.
 */
package com.mitalia.blackpink_mv

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface RetrofitYouTubeService {
    @GET("videos?part=snippet&key=develop")
    fun requestVideoInformation(@Query("id") videoId: String): Call<Video>
}
