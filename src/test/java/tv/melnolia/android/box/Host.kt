package tv.melnolia.android.box

import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

// The tests' host: the stand-in portal served at stb_url, a WebView shadow that keeps every evaluated script and
// whether web debugging was turned on and, as a real WebView does, calls its client back once a page loads, and
// MainActivity started from the manifest.

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    init {
        performSuccessfulPageLoadClientCallbacks()
    }

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        var debuggingEnabled = false

        @Suppress("ACCIDENTAL_OVERRIDE")
        @JvmStatic
        @Implementation
        fun setWebContentsDebuggingEnabled(enabled: Boolean) {
            debuggingEnabled = enabled
        }
    }
}

object Portal {
    private var server: HttpServer? = null
    @Volatile
    var requests = 0

    fun serve() {
        if (server != null) return
        val url = URL(RuntimeEnvironment.getApplication().getString(R.string.stb_url))
        server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
            createContext("/") { exchange ->
                requests++
                val page = File("stubs/portal/index.html").readBytes()
                exchange.sendResponseHeaders(200, page.size.toLong())
                exchange.responseBody.use { it.write(page) }
            }
            start()
        }
    }

    fun close() {
        server?.stop(0)
        server = null
    }
}

fun launch(data: Uri? = null): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.setData(data)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** Launches MainActivity with the stand-in portal answering, and waits until the WebView has loaded it. */
fun launchLoaded(data: Uri? = null): ActivityController<MainActivity> {
    Portal.serve()
    val controller = launch(data)
    idleUntil { controller.get().webView().visibility == View.VISIBLE }
    return controller
}

fun MainActivity.webView(): WebView = findViewById<WebView>(R.id.webview)!!

fun MainActivity.scripts() = Shadow.extract<RecordingWebView>(webView()).scripts

fun MainActivity.portal() = shadowOf(webView()).getJavascriptInterface(JsReceiver.NAME) as JsReceiver

/** Runs the main looper in short steps, letting background threads work, until [done] holds. */
fun idleUntil(timeoutMillis: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}
