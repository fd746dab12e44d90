/*
 * Runs the WebView's request pipeline against a MockWebServer. The client answers bundled assets
 * itself, returns null for network requests while copying cacheable responses under
 * cacheDir/gamespace, and answers later hits from that copy. Cache writes finish after the call
 * that starts them, so tests poll the disk with await before asserting. Other tests use fetchers
 * and interceptors directly to cover exclusions and failed replies, asset path matching, gzip,
 * async callbacks, content-type splitting and page-finished scripts.
 */
package com.evmetec.sprunki3.gh.core

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebResourceResponse
import com.evmetec.sprunki3.gh.AppProcessRunner
import com.evmetec.sprunki3.gh.core.utils.MD5Utils
import com.evmetec.sprunki3.gh.launchApp
import com.evmetec.sprunki3.gh.request
import com.evmetec.sprunki3.gh.webView
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import okio.GzipSink
import okio.buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppProcessRunner::class)
class RequestPipelineTest {
    @get:Rule
    val server = MockWebServer()

    private val context get() = RuntimeEnvironment.getApplication()
    private val gamespace get() = File(context.cacheDir, "gamespace")

    private fun text(response: WebResourceResponse?) = response!!.data.readBytes().decodeToString()

    /**
     * Polls every 20 ms for up to 10 seconds, then throws IllegalStateException naming what it
     * waited for, so a write that never lands fails the test instead of hanging it.
     */
    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun bundledFileIsServedFromAssetsAndAMissingOneGoesToTheNetwork() {
        val webView = launchApp().webView()
        val client = webView.webViewClient
        val bytes = context.assets.open("game_pad_config.json").readBytes()

        // A file: URL whose path names a bundled asset is answered with the asset's bytes and an
        // open CORS header.
        val response = client.shouldInterceptRequest(webView, request("file:/game_pad_config.json"))!!
        assertEquals("application/json", response.mimeType)
        assertEquals("*", response.responseHeaders["Access-Control-Allow-Origin"])
        assertArrayEquals(bytes, response.data.readBytes())

        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("{}"))
        // The same name on an http host is not taken from assets: the client returns null, yet the
        // server still logs the request, so the pipeline fetches it itself.
        assertNull(client.shouldInterceptRequest(webView, request(server.url("/game_pad_config.json").toString())))
        assertEquals("/game_pad_config.json", server.takeRequest(10, TimeUnit.SECONDS)!!.path)

        server.enqueue(MockResponse().setHeader("Content-Type", "text/html").setBody("<p>"))
        assertNull(client.shouldInterceptRequest(webView, request(server.url("/").toString())))
    }

    @Test
    fun networkFileIsCachedThenServedFromTheCache() {
        val webView = launchApp().webView()
        val client = webView.webViewClient
        val url = server.url("/game/style.css?v=2").toString()
        // 300,000 bytes sent in 32 KB chunks 20 ms apart, so the body streams in pieces and the
        // cache copy must wait for all of them.
        val css = "body{}".repeat(50_000)
        server.enqueue(MockResponse().setHeader("Content-Type", "text/css; charset=utf-8")
            .addHeader("Set-Cookie", "session=42").setBody(css).throttleBody(32_768, 20, TimeUnit.MILLISECONDS))

        // The first hit returns null, leaving the load to the WebView, while the copy is written.
        assertNull(client.shouldInterceptRequest(webView, request(url)))
        // Entries are directories named by the MD5 of the full URL, each holding data and
        // meta.json.
        val entry = File(gamespace, MD5Utils.md5(url))
        await("the cache entry") { File(entry, "data").exists() && File(entry, "meta.json").exists() }
        // game.wmap gains one line per recorded URL, with the query string cut off.
        assertEquals(url.substringBefore('?') + "\n", File(gamespace, "game.wmap").readText())
        // The Set-Cookie header reaches CookieManager even though the WebView never loaded the
        // response.
        assertEquals("session=42", CookieManager.getInstance().getCookie(url))

        // The second hit comes from disk: meta.json keeps the Content-Type, which is split into
        // mime type and charset, and the server has still seen only one request.
        val cached = client.shouldInterceptRequest(webView, request(url))!!
        assertEquals("text/css", cached.mimeType)
        assertEquals("utf-8", cached.encoding)
        assertEquals("text/css; charset=utf-8", cached.responseHeaders["Content-Type"])
        assertEquals(css.length, text(cached).length)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun typeThatIsNotCachedIsOnlyRecorded() {
        val webView = launchApp().webView()
        val url = server.url("/api/score").toString()
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("{}"))

        assertNull(webView.webViewClient.shouldInterceptRequest(webView, request(url)))
        val record = File(gamespace, "game.wmap")
        // A JSON reply is recorded in game.wmap, here a URL with no query, but it gets no entry
        // directory.
        await("the recorded URL") { record.exists() && record.readText() == url + "\n" }
        assertFalse(File(gamespace, MD5Utils.md5(url)).exists())
    }

    @Test
    fun synchronousSaveServesTheNetworkResponseAtOnce() {
        // With false as the third argument, load returns the network response itself with its full
        // 300,000-byte body, and the cache file still reaches full length afterwards.
        val interceptor = DynamicCacheWebRequestInterceptor(
            OkHttpWebResourceFetcher(WebHttpClient.instance), DynamicCacheWebResourceFetcher(), false
        )
        val url = server.url("/game/logo.png").toString()
        val png = "PNG".repeat(100_000)
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody(png)
            .throttleBody(32_768, 20, TimeUnit.MILLISECONDS))

        val response = interceptor.load(context, launchApp().webView(), request(url))
        assertEquals("image/png", response!!.mimeType)
        assertEquals(png.length, text(response).length)
        val data = File(gamespace, MD5Utils.md5(url) + "/data")
        await("the cached copy") { data.length() == png.length.toLong() }
    }

    @Test
    fun bodyCutOffMidwayIsNotCached() {
        val fetcher = DynamicCacheWebResourceFetcher()
        val network = OkHttpWebResourceFetcher(WebHttpClient.instance)
        // The server drops the connection partway through this body, so the first stream ends
        // early; the second reply is served whole.
        server.enqueue(MockResponse().setHeader("Content-Type", "text/javascript").setBody("var a;".repeat(10_000))
            .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        server.enqueue(MockResponse().setHeader("Content-Type", "text/javascript").setBody("var b;"))
        val cut = request(server.url("/cut.js").toString())
        val whole = request(server.url("/whole.js").toString())

        fetcher.saveCache(fetcher.getCacheDir(context, cut), cut, network.fetch(context, cut))
        fetcher.saveCache(fetcher.getCacheDir(context, whole), whole, network.fetch(context, whole))
        // Writes run in order, so the cut body's turn has passed once the whole one is served.
        await("the whole body's entry") { fetcher.fetch(context, whole) != null }
        // The truncated body left no readable entry, so the cache fetcher returns null.
        assertNull(fetcher.fetch(context, cut))
    }

    @Test
    fun okHttpFetcherRefusesExcludedNonHttpAndFailedRequests() {
        val client = OkHttpClient()
        // The second argument excludes URLs: /ads/banner.js below is refused without any request
        // reaching the server.
        val fetcher = OkHttpWebResourceFetcher(client, listOf(server.url("/ads").toString()))
        server.enqueue(MockResponse().setHeader("Content-Type", "text/html").setBody("<p>"))
        server.enqueue(MockResponse().setResponseCode(404).setHeader("Content-Type", "text/html").setBody("gone"))
        server.enqueue(MockResponse().setBody("no type"))

        // A reply that no callback takes is closed, which puts its connection back in the pool.
        fetcher.fetchAsync(context, request(server.url("/index.html").toString()), null, null)
        await("the idle connection") { client.connectionPool.idleConnectionCount() == 1 }
        assertNull(fetcher.fetch(context, request(server.url("/ads/banner.js").toString())))
        assertNull(fetcher.fetch(context, request("ftp://127.0.0.1/game.js")))
        assertNull(fetcher.fetch(context, request(server.url("/missing.js").toString())))
        assertNull(fetcher.fetch(context, request(server.url("/untyped.js").toString())))
        // Only index.html, missing.js and untyped.js reached the server. The 404 reply and the
        // reply with no Content-Type both still give null, as does the ftp URL.
        assertEquals(3, server.requestCount)
        // One connection for all three requests shows that each reply was closed and its
        // connection reused.
        assertEquals(1, client.connectionPool.connectionCount())
    }

    @Test
    fun assetFetcherAnswersOnlyItsPath() {
        val interceptor = AssetWebRequestInterceptor("game_pad_config.json", mimeType = "application/json")
        val webView = launchApp().webView()

        // Host and query are ignored, but the path must be the asset name at the root; the same
        // name under /game/ is not answered.
        val response = interceptor.load(context, webView, request("https://any.host/game_pad_config.json?x=1"))
        assertEquals("application/json", response!!.mimeType)
        assertEquals("*", response.responseHeaders["Access-Control-Allow-Origin"])
        assertNull(interceptor.load(context, webView, request("https://any.host/game/game_pad_config.json")))
    }

    @Test
    fun urlConnectionFetcherUnpacksGzipAndCallsBackAsync() {
        val gzip = Buffer()
        // Closing the sink through use writes the gzip trailer; without it the body is not valid
        // gzip.
        GzipSink(gzip).buffer().use { it.writeUtf8("var game = 1;") }
        server.enqueue(MockResponse().setHeader("Content-Type", "application/javascript")
            .setHeader("Content-Encoding", "gzip").setBody(gzip))
        server.enqueue(MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<p>"))
        val fetcher = URLConnectionWebResourceFetcher(Executors.newSingleThreadExecutor())

        val response = NetworkWebRequestInterceptor(fetcher)
            .load(context, WebView(context), request(server.url("/game.js").toString()))
        assertEquals("application/javascript", response!!.mimeType)
        // The body arrives decompressed although the server sent it gzip-encoded.
        assertEquals("var game = 1;", text(response))

        // The queue hands over whichever callback fires first, response or error, from the
        // executor thread; the cast fails if an error arrives.
        val results = SynchronousQueue<Any>()
        fetcher.fetchAsync(context, request(server.url("/index.html").toString()),
            { results.put(it) }, { results.put(it) })
        val async = results.poll(10, TimeUnit.SECONDS) as WebResourceResponse
        assertEquals("utf-8", async.encoding)
        assertEquals("<p>", text(async))
    }

    @Test
    fun contentTypeIsSplitIntoMimeTypeAndCharset() {
        assertEquals(Pair("text/html", "utf-8"), parseContentType("text/html; charset=utf-8"))
        // No charset parameter gives a null second value, and a null header gives null overall.
        assertEquals(Pair("image/png", null), parseContentType("image/png"))
        assertNull(parseContentType(null))
    }

    @Test
    fun finishedPageGetsTheInjectedScript() {
        val webView = launchApp().webView()
        webView.webViewClient.onPageFinished(webView, "https://game-host.example/level.html")
        // The page-finished handler runs its script by loading a javascript: URL, which the shadow
        // records as the last load.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:(function() {"))
    }

    @Test
    fun pageFinishedRunnablesRunInOrderAndOnce() {
        val ran = mutableListOf<String>()
        val first = WebPageFinishedRunnable { _, url -> ran += "first $url" }
        val handler = WebPageFinishedHandler(mutableListOf())
        assertTrue(handler.addRunnable(first))
        assertTrue(handler.addRunnable { _, url -> ran += "second $url" })
        // Adding the same runnable again returns false and does not queue it twice.
        assertFalse(handler.addRunnable(first))

        val webView = launchApp().webView()
        handler.handle(webView, "a")
        handler.handle(webView, "b")
        // Each handle call runs every runnable in insertion order with that call's URL.
        assertEquals(listOf("first a", "second a", "first b", "second b"), ran)
    }
}
