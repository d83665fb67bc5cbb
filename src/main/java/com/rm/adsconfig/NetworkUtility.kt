/*
 * Sends a JSON body by HTTP POST on the IO dispatcher and folds the outcome into a Result: the
 * response body on a 2xx status, otherwise the exception, each logged under the caller's tag with
 * the caller's message.
 */
package com.rm.adsconfig

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Posts JSON to the ad server's tracking URLs. */
class NetworkUtility {
    suspend fun post(url: String?, jsonBody: String, tag: String, successMsg: String, failMsg: String): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                // A null url throws here, so it ends as a Result.Error like any failed connection.
                val connection = URL(url ?: throw IllegalArgumentException("no url")).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(jsonBody.toByteArray()) }
                    // A status outside 200..299, for example 404, becomes an IOException, so the
                    // catch below returns it as an Error.
                    if (connection.responseCode !in 200..299) throw java.io.IOException("HTTP ${connection.responseCode}")
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    Timber.tag(tag).d(successMsg)
                    Result.Success(body)
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Timber.tag(tag).w(e, failMsg)
                Result.Error(e)
            }
        }
}
