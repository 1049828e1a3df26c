/*
 * The parsed videos response, whose items list is empty when no video matches.
 */
package com.mitalia.blackpink_mv

class Video(val items: List<VideoItem>)
