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
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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

        val response = client.shouldInterceptRequest(webView, request("file:/game_pad_config.json"))!!
        assertEquals("application/json", response.mimeType)
        assertEquals("*", response.responseHeaders["Access-Control-Allow-Origin"])
        assertArrayEquals(bytes, response.data.readBytes())

        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("{}"))
        assertNull(client.shouldInterceptRequest(webView, request(server.url("/game_pad_config.json").toString())))
        assertEquals("/game_pad_config.json", server.takeRequest(10, TimeUnit.SECONDS)!!.path)
    }

    @Test
    fun networkFileIsCachedThenServedFromTheCache() {
        val webView = launchApp().webView()
        val client = webView.webViewClient
        val url = server.url("/game/style.css?v=2").toString()
        server.enqueue(MockResponse().setHeader("Content-Type", "text/css; charset=utf-8")
            .addHeader("Set-Cookie", "session=42").setBody("body{}"))

        assertNull(client.shouldInterceptRequest(webView, request(url)))
        val entry = File(gamespace, MD5Utils.md5(url))
        await("the cache entry") {
            File(entry, "data").length() == 6L && File(entry, "meta.json").exists()
        }
        assertEquals(url.substringBefore('?') + "\n", File(gamespace, "game.wmap").readText())
        assertEquals("session=42", CookieManager.getInstance().getCookie(url))

        val cached = client.shouldInterceptRequest(webView, request(url))!!
        assertEquals("text/css", cached.mimeType)
        assertEquals("utf-8", cached.encoding)
        assertEquals("text/css; charset=utf-8", cached.responseHeaders["Content-Type"])
        assertEquals("body{}", text(cached))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun typeThatIsNotCachedIsOnlyRecorded() {
        val webView = launchApp().webView()
        val url = server.url("/api/score").toString()
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("{}"))

        assertNull(webView.webViewClient.shouldInterceptRequest(webView, request(url)))
        val record = File(gamespace, "game.wmap")
        await("the recorded URL") { record.exists() && record.readText() == url + "\n" }
        assertFalse(File(gamespace, MD5Utils.md5(url)).exists())
    }

    @Test
    fun synchronousSaveServesTheNetworkResponseAtOnce() {
        val interceptor = DynamicCacheWebRequestInterceptor(
            OkHttpWebResourceFetcher(WebHttpClient.instance), DynamicCacheWebResourceFetcher(), false
        )
        val url = server.url("/game/logo.png").toString()
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody("PNG"))

        val response = interceptor.load(context, launchApp().webView(), request(url))
        assertEquals("image/png", response!!.mimeType)
        assertEquals("PNG", text(response))
    }

    @Test
    fun okHttpFetcherRefusesExcludedNonHttpAndFailedRequests() {
        val fetcher = OkHttpWebResourceFetcher(excludes = listOf(server.url("/ads").toString()))
        server.enqueue(MockResponse().setResponseCode(404).setHeader("Content-Type", "text/html"))

        assertNull(fetcher.fetch(context, request(server.url("/ads/banner.js").toString())))
        assertNull(fetcher.fetch(context, request("ftp://127.0.0.1/game.js")))
        assertNull(fetcher.fetch(context, request(server.url("/missing.js").toString())))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun assetFetcherAnswersOnlyItsPath() {
        val interceptor = AssetWebRequestInterceptor("game_pad_config.json", mimeType = "application/json")
        val webView = launchApp().webView()

        val response = interceptor.load(context, webView, request("https://any.host/game_pad_config.json?x=1"))
        assertEquals("application/json", response!!.mimeType)
        assertEquals("*", response.responseHeaders["Access-Control-Allow-Origin"])
        assertNull(interceptor.load(context, webView, request("https://any.host/game/game_pad_config.json")))
    }

    @Test
    fun urlConnectionFetcherUnpacksGzipAndCallsBackAsync() {
        val gzip = Buffer()
        GzipSink(gzip).buffer().use { it.writeUtf8("var game = 1;") }
        server.enqueue(MockResponse().setHeader("Content-Type", "application/javascript")
            .setHeader("Content-Encoding", "gzip").setBody(gzip))
        server.enqueue(MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<p>"))
        val fetcher = URLConnectionWebResourceFetcher(Executors.newSingleThreadExecutor())

        val response = NetworkWebRequestInterceptor(fetcher)
            .load(context, WebView(context), request(server.url("/game.js").toString()))
        assertEquals("application/javascript", response!!.mimeType)
        assertEquals("var game = 1;", text(response))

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
        assertEquals(Pair("image/png", null), parseContentType("image/png"))
        assertNull(parseContentType(null))
    }

    @Test
    fun finishedPageGetsTheInjectedScript() {
        val webView = launchApp().webView()
        webView.webViewClient.onPageFinished(webView, "https://game-host.example/level.html")
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:(function() {"))
    }

    @Test
    fun pageFinishedRunnablesRunInOrderAndOnce() {
        val ran = mutableListOf<String>()
        val first = WebPageFinishedRunnable { _, url -> ran += "first $url" }
        val handler = WebPageFinishedHandler(mutableListOf())
        assertTrue(handler.addRunnable(first))
        assertTrue(handler.addRunnable { _, url -> ran += "second $url" })
        assertFalse(handler.addRunnable(first))

        val webView = launchApp().webView()
        handler.handle(webView, "a")
        handler.handle(webView, "b")
        assertEquals(listOf("first a", "second a", "first b", "second b"), ran)
    }
}
