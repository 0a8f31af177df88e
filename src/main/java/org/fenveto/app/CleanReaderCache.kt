package org.fenveto.app

import android.content.Context
import java.io.File

// Deletes cached reader PDFs (oldest first) that are older than a week or while the cache exceeds its size limit.
internal suspend fun cleanReaderCache(context: Context, keep: File?) {
    val files = context.cacheDir.listFiles()
        ?.filter { it.name.startsWith("reader-") && it.extension == "pdf" }
        ?.sortedBy(File::lastModified) ?: emptyList()
    // 7 days in milliseconds (7 × 86,400,000 = 604,800,000).
    val maxAge = 7 * 24 * 60 * 60 * 1000L
    var size = files.sumOf { it.length() }
    val maxSize = 200L * 1024L * 1024L
    files.forEach {
        val age = System.currentTimeMillis() - it.lastModified()
        // keep is never deleted, even over the size limit; size only shrinks when the delete
        // succeeds.
        if (it != keep && (age > maxAge || size > maxSize)) {
            val length = it.length()
            if (it.delete()) size -= length
        }
    }
}
