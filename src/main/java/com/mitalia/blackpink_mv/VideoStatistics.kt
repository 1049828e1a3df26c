/*
 * Holds a single view count as a Long, set once at construction and read-only.
 */
package com.mitalia.blackpink_mv

class VideoStatistics(val viewCount: Long)
