package com.veldaren.rocketl.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

/** Copies a content Uri into a file of the app's cache. */
class FileUtility {
    fun fileFromContentUri(context: Context, uri: Uri): File {
        val file = File(context.cacheDir, "${System.currentTimeMillis()}_${uri.lastPathSegment ?: "file"}")
        context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }
}

object FileUtils {
    /** The image at [uri] as a JPEG of at most 1280 px a side in the cache; null when it can't be read. */
    @JvmStatic
    fun getCompressedImageFile(context: Context, uri: Uri): File? = try {
        val bitmap = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }!!
        val scale = minOf(1f, 1280f / maxOf(bitmap.width, bitmap.height))
        val scaled = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        File(context.cacheDir, "compressed_${System.currentTimeMillis()}.jpg").also { f ->
            f.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
    } catch (e: Exception) {
        null
    }
}

/** Tracks an event with its source. */
fun trackEvent(event: String, eventSource: String? = null) = Utils.trackEvent(event, eventSource)
