// Stand-in for the Tenor GIF service: answers /trending and /search from an index of the GIF files in one folder, and serves them.
package com.tenor.android.core.network

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/** Trending lists the folder's GIFs newest first; search keeps those whose file name holds every word of q. Point tenor_server_url at [base]. */
class LocalGifServer(private val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.trimStart('/')
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val gifs = folder.listFiles { f -> f.extension == "gif" }.orEmpty().sortedByDescending { it.lastModified() }
            val words = query["q"].orEmpty().lowercase().split(" ").filter { it.isNotBlank() }
            val body = when (path) {
                "trending", "search" -> JSONObject().put("results", JSONArray(
                    gifs.filter { gif -> path == "trending" || words.all { it in gif.nameWithoutExtension.lowercase() } }
                        .take(query["limit"]?.toIntOrNull() ?: 20).map { gif ->
                            val tiny = JSONObject().put("url", "${base}media/${gif.name}")
                            JSONObject().put("title", gif.nameWithoutExtension)
                                .put("media", JSONArray().put(JSONObject().put("formats", JSONObject().put("GIF_TINY", tiny))))
                        })).toString().toByteArray()
                else -> File(folder, path.removePrefix("media/")).takeIf { path.startsWith("media/") && it.isFile }?.readBytes()
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
