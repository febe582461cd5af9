/*
 * Hosts a full-screen web app in a WebView next to a PlayerView, and passes remote-control keys
 * and deep-link commands into the page as JavaScript calls. Startup runs onCreate, then initUI,
 * then checkConnectionAndContinue. That check hides both views and probes a URL from resources on
 * a background coroutine. It then either loads the page from appManager.getStbUrl() or shows a
 * retry/exit dialog. A finished page load reveals both views, a load error re-enters the same
 * check, and the key handlers share small press-state fields to filter held keys.
 */
package tv.melnolia.android.box

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.exoplayer2.ui.PlayerView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {


    /**
     * Counts back-key downs since the last back-key up; onKeyUp reads it to tell a short press
     * from a held one, then resets it to 0.
     */
    private var backPressedTimes = 0
    private var wasLeftDPADDown = false
    private var wasRightDPADDown = false
    /**
     * Set while the centre key is held so its auto-repeat downs are swallowed; cleared on its key
     * up.
     */
    private var wasOkDown = false


    private lateinit var webView: WebView
    private lateinit var playerView: PlayerView
    private lateinit var progressBar: ProgressBar
    private lateinit var appManager: AppManager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display awake while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        playerView = findViewById(R.id.player)
        progressBar = findViewById(R.id.progress_view)

        // Must run before initUI, which reads appManager.jsReceiver; reading the lateinit property
        // earlier would throw.
        appManager = AppManager(this, playerView, webView)

        initUI()

        checkConnectionAndContinue()
    }


    private fun initUI() {
        hideSystemUI()

        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.pluginState = WebSettings.PluginState.ON_DEMAND
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptThirdPartyCookies(webView, true)
        }

        // Fully transparent so views behind the WebView show through.
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0))
        webView.settings.userAgentString = "Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17"
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        // Registered before any page is loaded so the page's scripts can reach the receiver under
        // JsReceiver.NAME.
        webView.addJavascriptInterface(appManager.jsReceiver, JsReceiver.NAME)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Both views stay invisible from checkConnectionAndContinue until here, so the
                // page appears only once it has loaded.
                appManager.onPageLoaded()
                webView.visibility = View.VISIBLE;
                // Show the SurfaceView container when the page finishes loading
                playerView.visibility = View.VISIBLE;
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?,
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)

                // Any load error restarts the whole check: views hidden, spinner shown, and the
                // page reloaded only if the probe succeeds again.
                checkConnectionAndContinue()
            }
        }
    }


    private fun loadStbUrl() {
        webView.loadUrl(appManager.getStbUrl())
    }

    private fun checkConnectionAndContinue() {
        progressBar.visibility = View.VISIBLE
        webView.visibility = View.INVISIBLE;
        playerView.visibility = View.INVISIBLE;
        // The probe can suspend for about half a minute, so it runs in lifecycleScope, which
        // cancels it when the activity is destroyed; it resumes on the main thread, where the
        // WebView and dialog may be touched.
        lifecycleScope.launch {
            if (hasInternetConnection(getString(R.string.stb_url))) {
                loadStbUrl()
            } else {
                showNoInternetDialog()
            }
        }
    }


    private fun showNoInternetDialog() {
        // The dialog replaces the spinner until the user picks an option.
        progressBar.visibility = View.GONE

        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.no_internet_subtitle))
            .setTitle(getString(R.string.no_internet_title))
        // Try again re-runs the full check; Exit finishes the activity.
        builder.setPositiveButton(getString(R.string.no_internet_try_again)) { _, _ ->
            checkConnectionAndContinue()
        }
        builder.setNegativeButton(getString(R.string.no_internet_exit)) { _, _ ->
            finish()
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }


    /**
     * Makes up to five GET attempts, each with a 2 s connect timeout, and returns true on the
     * first HTTP 200. After a failure or a non-200 reply it waits 2000*counter ms, giving waits of
     * 2, 4, 6, 8 and 10 s, about 30 s in all if every attempt fails.
     */
    private suspend fun hasInternetConnection(url: String): Boolean {
        // Network I/O runs on Dispatchers.IO, and await suspends the caller without blocking the
        // main thread.
        return CoroutineScope(Dispatchers.IO).async {
            var result = false
            val address = URL(url)
            var counter = 1
            while (counter < 6) {

                try {
                    val connection = address.openConnection() as HttpURLConnection
                    connection.connectTimeout = 2000
                    connection.requestMethod = "GET"
                    connection.connect()
                    if (connection.responseCode == 200) {
                        result = true
                        break
                    }
                } catch (e: IOException) {

                }
                // Reached after an IOException or a non-200 code, including after the fifth
                // attempt; a 200 breaks out before waiting.
                delay(2000 * counter.toLong())
                counter++;
            }
            result
        }.await()
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Focus returns, for example, when the dialog closes, and the system bars may have
            // reappeared meanwhile, so the flags are reapplied.
            hideSystemUI()
        }
    }


    private fun hideSystemUI() {
        // Immersive mode: hides the status and navigation bars and lays content out beneath them.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Android repeats key downs while a key is held, so a second down before the up
                // marks a long press. F9 is sent once, and later repeats push the count past 2
                // without sending again.
                if (++backPressedTimes == 2) {
                    sendWholeKeyEvent(KeyEvent.KEYCODE_F9)
                }
                // Back is consumed here, so it never closes the activity.
                return true
            }

            // Volume keys go to the system so the device volume still changes.
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> return super.onKeyDown(
                keyCode,
                event
            )
        }

        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> wasLeftDPADDown = true
            KeyEvent.KEYCODE_DPAD_RIGHT -> wasRightDPADDown = true
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                // Repeat downs while the centre key is held are dropped, so the page gets one down
                // per press.
                if (wasOkDown) return true
                wasOkDown = true
            }
        }

        // Every other key is forwarded to the page as its raw Android keycode.
        sendKeyEventDown(keyCode)
        return true
    }


    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Only a short press (exactly one down) is sent as back, so a long press yields F9
                // alone.
                if (backPressedTimes == 1) {
                    sendWholeKeyEvent(KeyEvent.KEYCODE_BACK)
                }
                backPressedTimes = 0
                return true
            }

            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> return super.onKeyDown(
                keyCode,
                event
            )
        }


        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> wasLeftDPADDown = false
            KeyEvent.KEYCODE_DPAD_RIGHT -> wasRightDPADDown = false
            KeyEvent.KEYCODE_DPAD_CENTER -> wasOkDown = false
        }

        // Ups are forwarded for every non-back, non-volume key, so the page sees one up per press
        // even when repeat downs were dropped.
        sendKeyEventUp(keyCode)
        return true
    }


    override fun onStart() {
        super.onStart()
        appManager.onResume()
        // The page must define window.androidPowerManagement; this call and the one in onStop
        // switch it between normal and standby modes.
        webView.evaluateJavascript("window.androidPowerManagement.setNormalMode()", null)
    }


    override fun onStop() {
        super.onStop()
        webView.evaluateJavascript("window.androidPowerManagement.setStandByMode()", null)
        appManager.onPause()
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        checkIntent(intent)
    }


    private fun checkIntent(intent: Intent?) {

        // A missing intent, data or path, or an unknown path, returns without sending anything.
        // For example, a data URI with path /guide sends KEYCODE_GUIDE.
        val keycode = when (intent?.data?.encodedPath ?: return) {
            "/menu" -> KeyEvent.KEYCODE_MENU
            "/guide" -> KeyEvent.KEYCODE_GUIDE
            "/vod" -> KeyEvent.KEYCODE_VIDEO_APP_1
            else -> return
        }

        sendWholeKeyEvent(keycode)
        // Clearing the intent stops onWebviewAppInitialized from replaying the same command,
        // because checkIntent(null) returns at once.
        setIntent(null)
    }


    private fun sendWholeKeyEvent(keycode: Int) {
        sendKeyEventDown(keycode)
        sendKeyEventUp(keycode)
    }


    private fun sendKeyEventDown(keycode: Int) {
        // The keycode reaches the page as a quoted string of the Android integer code; the page
        // must define window.androidRemoteController.
        webView.evaluateJavascript("window.androidRemoteController.onKeyDown('$keycode')", null)
    }


    private fun sendKeyEventUp(keycode: Int) {
        webView.evaluateJavascript("window.androidRemoteController.onKeyUp('$keycode')", null)
    }


    /**
     * The launching intent is acted on only once the page reports it is ready here. post moves the
     * work onto the UI thread, where WebView calls must run.
     */
    fun onWebviewAppInitialized() {
        webView.post {
            checkIntent(intent)
        }
    }
}
