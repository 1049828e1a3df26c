/*
 * One entry of items, of which only the snippet object is kept.
 */
package com.mitalia.blackpink_mv

class VideoItem(val snippet: VideoSnippet)
