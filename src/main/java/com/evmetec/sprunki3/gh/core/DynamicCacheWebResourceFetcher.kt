/*
 * Keeps a disk cache of web resources under the app's cache directory, with one subdirectory per
 * URL digest that holds a JSON header file and a body file. A lookup reads both files back into a
 * WebResourceResponse. A save reads a network response body into memory, hands a fresh stream back
 * to the caller and writes the headers and body on a background pool. Each URL passed to a save,
 * without its query string, is also appended to a list file in the cache root, once per instance.
 * Callers get the target directory from getCacheDir before calling saveCache.
 */
package com.evmetec.sprunki3.gh.core

import android.content.Context
import android.util.JsonWriter
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.google.gson.Gson
import com.evmetec.sprunki3.gh.core.utils.MD5Utils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.internal.closeQuietly

class DynamicCacheWebResourceFetcher : WebResourceFetcher {

    companion object {
        const val CACHE_DIRECTORY_PATH = "gamespace"
        const val FILE_NAME_META_JSON = "meta.json"
        const val FILE_NAME_DATA = "data"
        const val HEADER_CONTENT_TYPE = "Content-Type"
        const val HEADER_CONTENT_TYPE_LOWERCASE = "content-type"

        /**
         * This is 3,145,728 bytes, used as the copy buffer size in writeDataIntoFile; it does not
         * cap how large a cached body may be.
         */
        const val MAX_DATA_SEGMENT_LENGTH = 1024 * 1024 * 3
    }

    /**
     * The unbounded queue never refuses a task, so with zero core threads the pool starts a worker
     * only when none is running, and saves run one after another in queue order.
     */
    private val executorService: ExecutorService = ThreadPoolExecutor(
        0, 8, 0 /* keep alive */, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue()
    )

    override fun fetch(context: Context, request: WebResourceRequest): WebResourceResponse? {
        return getCacheResponse(context, request)
    }

    private fun getCacheRootDir(context: Context): File {
        val cacheRootDir = File("${context.cacheDir}/$CACHE_DIRECTORY_PATH")
        if (!cacheRootDir.exists()) {
            cacheRootDir.mkdir()
        }
        return cacheRootDir
    }

    /**
     * The digest covers the whole URL, query included, so "a.js?v=1" and "a.js?v=2" get separate
     * directories. The URL's own directory is not created here.
     */
    internal fun getCacheDir(context: Context, request: WebResourceRequest): File {
        val url = request.url.toString()
        val cacheRootDir = getCacheRootDir(context)
        return File("$cacheRootDir/${MD5Utils.md5(url)}")
    }

    /**
     * Creates the entry directory if needed and returns the path; callers still check whether the
     * file itself exists.
     */
    private fun getCacheFile(cacheDir: File, fileName: String): File {
        if (!cacheDir.exists()) {
            cacheDir.mkdir()
        }
        val file = File("$cacheDir/$fileName")
        if (!file.exists()) {
            cacheDir.createNewFile()
        }
        return file
    }

    /**
     * Returns null unless the directory, the body file, a parsable header file and a usable
     * content type are all present. Otherwise the parsed pair's first and second values become the
     * MIME type and encoding.
     */
    private fun getCacheResponse(context: Context, request: WebResourceRequest): WebResourceResponse? {
        val start = System.currentTimeMillis()
        val body: InputStream?
        val headers: Map<*, *>?
        val cacheDir = getCacheDir(context, request)
        if (cacheDir.exists()) {
            body = readDataFromFile(cacheDir)
            if (body == null) {
                return null
            }
            headers = readMetaFromFile(cacheDir)
            if (headers == null) {
                return null
            }
            // Headers are stored with the server's own key case, so both spellings are tried; a
            // server that sent only "content-type" matches the second lookup.
            val contentTypeStr: String? =
                (headers[HEADER_CONTENT_TYPE] ?: headers[HEADER_CONTENT_TYPE_LOWERCASE]) as String?
            val contentTypePair = parseContentType(contentTypeStr)
            if (contentTypePair != null) {
                Log.d("DynamicCacheWebResource", "Load cache ${request.url} " +
                        "From ${cacheDir.absolutePath}, delta: ${System.currentTimeMillis() - start}")
                @Suppress("UNCHECKED_CAST")
                return WebResourceResponse(contentTypePair.first, contentTypePair.second,
                    body).run {
                    // The cast holds because writeMetaIntoFile stores every header value as a JSON
                    // string.
                    this.setResponseHeaders(headers as Map<String, String>)
                    this
                }
            }
        }

        return null
    }

    /**
     * A null response is passed straight through and nothing is recorded. Otherwise the same
     * object is returned; for cacheable types its data stream is replaced by an in-memory copy.
     */
    fun saveCache(cacheDir: File, request: WebResourceRequest, response: WebResourceResponse?): WebResourceResponse? {
        if (response != null) {
            val url = request.url.toString()
            recordRequestUrl(cacheDir, url)
            // Types that cannot be cached are returned untouched, and their URL is still recorded.
            if (isCacheableResource(response.mimeType)) {
                // The body is read once here, so the caller and the writer each get all of it. A
                // body that breaks off is neither cached nor returned.
                val bytes = try {
                    response.data.use { it.readBytes() }
                } catch (e: IOException) {
                    e.printStackTrace()
                    return null
                }
                response.data = ByteArrayInputStream(bytes)
                executorService.execute {
                    val start = System.currentTimeMillis()
                    // With no headers, only the body is written, so later lookups for this URL
                    // miss because readMetaFromFile finds no header file.
                    if (!response.responseHeaders.isNullOrEmpty()) {
                        writeMetaIntoFile(cacheDir, response.responseHeaders)
                    }
                    // A separate stream over the same bytes keeps the writer's read position apart
                    // from the stream the caller consumes.
                    writeDataIntoFile(cacheDir, ByteArrayInputStream(bytes))
                    Log.d("DynamicCacheWebResource", "Save cache ${request.url} " +
                            "to ${cacheDir.absolutePath}, delta: ${System.currentTimeMillis() - start}")
                }
            }
        }
        return response
    }

    /**
     * Held in memory, so it stops repeat appends only while this instance lives.
     */
    private val urlList = mutableListOf<String>()

    private fun recordRequestUrl(cacheDir: File, url: String) {
        val newUrl = if (url.contains("?")) {
            url.split("?")[0]
        } else {
            url
        }
        if (!urlList.contains(newUrl)) {
            urlList.add(newUrl)

            // The list file sits in the cache root, so every URL shares it.
            val recordFile = File(cacheDir.parentFile, "game.wmap")
            if (!recordFile.exists()) {
                recordFile.createNewFile()
            }

            // Seeking to the current length makes each write an append.
            val raf = RandomAccessFile(recordFile, "rw")
            raf.seek(recordFile.length())
            raf.writeBytes("$newUrl\n")
            raf.closeQuietly()
        }
    }

    /**
     * Any failure, malformed JSON included, gives null, which getCacheResponse treats as a cache
     * miss.
     */
    private fun readMetaFromFile(cacheDir: File): Map<*, *>? {
        try {
            getCacheFile(cacheDir, FILE_NAME_META_JSON).run {
                if (exists()) {
                    return FileReader(this).use { Gson().fromJson(it, Map::class.java) }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun readDataFromFile(cacheDir: File): InputStream? {
        try {
            getCacheFile(cacheDir, FILE_NAME_DATA).run {
                if (exists()) {
                    return FileInputStream(this)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun writeDataIntoFile(cacheDir: File, inputStream: InputStream): File? {
        val dataFile = getCacheFile(cacheDir, FILE_NAME_DATA)
        // The body goes to a part file that takes the data file's place only when complete, so a
        // lookup never finds part of a body.
        val partFile = File("$cacheDir/$FILE_NAME_DATA.part")
        // A failed copy deletes the part file, so an earlier complete body file stays in place.
        val outputStream = FileOutputStream(partFile)
        try {
            val bytes = ByteArray(MAX_DATA_SEGMENT_LENGTH)
            var len = inputStream.read(bytes)
            while (len != -1) {
                outputStream.write(bytes, 0, len)
                len = inputStream.read(bytes)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            partFile.delete()
            return null
        } finally {
            outputStream.closeQuietly()
        }
        partFile.renameTo(dataFile)
        return dataFile
    }

    /**
     * Each header is written as a string name and value pair. An exception is only printed, which
     * can leave a partial file that later fails to parse.
     */
    private fun writeMetaIntoFile(cacheDir: File, metas: Map<String, String>) {
        val metaFile = getCacheFile(cacheDir, FILE_NAME_META_JSON)
        val writer = JsonWriter(FileWriter(metaFile))
        try {
            writer.beginObject()
            metas.forEach {
                writer.name(it.key).value(it.value)
            }
            writer.endObject()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            writer.closeQuietly()
        }
    }

    /**
     * Image, audio, video and font types match by prefix, so any subtype in those families
     * qualifies; the script, style, HTML and octet-stream types must match exactly.
     */
    private fun isCacheableResource(mimeType: String): Boolean {
        return mimeType.startsWith(WebResourceFetcher.MIME_IMAGE)
                || mimeType.startsWith(WebResourceFetcher.MIME_AUDIO)
                || mimeType.startsWith(WebResourceFetcher.MIME_VIDEO)
                || mimeType.startsWith(WebResourceFetcher.MIME_FONT)
                || mimeType == WebResourceFetcher.MIME_TYPE_APPLICATION_JAVASCRIPT
                || mimeType == WebResourceFetcher.MIME_TYPE_TEXT_JAVASCRIPT
                || mimeType == WebResourceFetcher.MIME_TYPE_TEXT_CSS
                || mimeType == WebResourceFetcher.MIME_TYPE_TEXT_HTML
                || mimeType == WebResourceFetcher.MIME_TYPE_APPLICATION_OCTET_STREAM
    }
}
