package com.mitalia.blackpink_mv

/**
 * publishedAt is in the form yyyy-MM-dd'T'HH:mm:ss'Z'.
 */
class VideoSnippet(val publishedAt: String,
                   val title: String,
                   val thumbnails: VideoThumbnail
) { }
