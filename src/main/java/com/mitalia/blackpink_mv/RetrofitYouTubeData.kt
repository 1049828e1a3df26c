package com.mitalia.blackpink_mv

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one Retrofit of the app. The system property youtube.api.url points it at another server.
 */
object RetrofitYouTubeData {
    val instance: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("youtube.api.url", "https://www.googleapis.com/youtube/v3/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
