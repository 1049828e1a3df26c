/*
 * Bundles five read-only ThumbnailURL values fixed at construction; the empty body adds no
 * behavior.
 */
package com.mitalia.blackpink_mv

class VideoThumbnail(val default: ThumbnailURL,
                     val medium: ThumbnailURL,
                     val high: ThumbnailURL,
                     val standard: ThumbnailURL,
                     val maxres: ThumbnailURL
) { }
