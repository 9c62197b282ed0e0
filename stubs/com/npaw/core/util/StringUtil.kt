// Stand-in for the video-analytics library's string helper.
package com.npaw.core.util

object StringUtil {
    /** "WIDTHxHEIGHT@KBPSkbps", each part only when known (above 0); null when neither is. */
    fun rendition(height: Long, width: Int, bitrate: Double): String? {
        val size = if (width > 0 && height > 0) "${width}x$height" else null
        val rate = if (bitrate > 0) "${bitrate.toLong()}kbps" else null
        return listOfNotNull(size, rate).joinToString("@").ifEmpty { null }
    }
}
