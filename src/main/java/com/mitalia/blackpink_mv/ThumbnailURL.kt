/*
 * One thumbnail entry of the response, holding only its url field.
 */
package com.mitalia.blackpink_mv

class ThumbnailURL(val url: String)
