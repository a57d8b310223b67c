// Stand-in for the analytics SDK (not the maker's code): text helpers.
package com.npaw.core.util

import java.util.Locale

object StringUtil {
    /** "WIDTHxHEIGHT@BITRATE", leaving out the parts that are unknown (not positive); null if both are. */
    fun rendition(height: Int, width: Int, bitrate: Int): String? {
        val size = if (width > 0 && height > 0) "${width}x$height" else null
        val rate = when {
            bitrate <= 0 -> null
            bitrate < 1_000_000 -> "${bitrate / 1000}Kbps"
            else -> String.format(Locale.US, "%.2fMbps", bitrate / 1e6)
        }
        return listOfNotNull(size, rate).joinToString("@").ifEmpty { null }
    }
}
