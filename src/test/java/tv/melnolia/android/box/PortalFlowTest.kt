/*
 * Checks how the activity handles the portal over its lifetime: the first load, the no-connection
 * dialog, the minimum-version check that can force an update, and the stop and start cycle that
 * replaces the player and switches power modes. Each test starts the local HTTP server through
 * Portal when it needs one and launches MainActivity. It then polls with idleUntil for a loaded
 * URL, shown dialogs, a finishing activity or a started intent. Dialog buttons are clicked
 * directly, and script callbacks are answered by hand through the WebView shadow, so the value the
 * test feeds in chooses the branch.
 */
package tv.melnolia.android.box

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PortalFlowTest {
    /**
     * Store query shared by the web and market update links, so both assertions check the same
     * target.
     */
    private val storePage = "details?id=tv.melnolia.android.box.nuo"

    @After
    fun closePortal() = Portal.close()

    @Test
    fun startsAndLoadsPortal() {
        // Started before launch, because without a server the activity shows the no-connection
        // dialog instead, as the next test shows.
        Portal.serve()
        val activity = launch().get()
        assertNotNull(activity.findViewById<PlayerView>(R.id.player))
        // Right after setup the progress bar is still shown, and the page loads later, hence the
        // polling below.
        assertEquals(View.VISIBLE, activity.findViewById<ProgressBar>(R.id.progress_view).visibility)
        assertNotNull(activity.portal())
        assertFalse(RecordingWebView.debuggingEnabled)

        idleUntil { shadowOf(activity.webView()).lastLoadedUrl != null }
        val loaded = shadowOf(activity.webView()).lastLoadedUrl
        println("MainActivity loaded $loaded")
        assertEquals("http://127.0.0.1:8383/?brand=nuo", loaded)
    }

    @Test
    fun noConnectionOffersTryAgainAndExit() {
        // Two activities launched with no server running, one to test the retry button and one to
        // test the exit button, each on its own dialog.
        val retrying = launch().get()
        val leaving = launch().get()
        // Uses a longer limit than the default 15 seconds, because the dialogs appear only after
        // the connection attempts have failed.
        idleUntil(60_000) { ShadowDialog.getShownDialogs().size == 2 }
        // Keys each dialog by its activity, and activity() unwraps the dialog's context because it
        // may be a wrapper.
        val dialogs = ShadowDialog.getShownDialogs().associateBy { it.context.activity() }
        val retryDialog = dialogs.getValue(retrying) as AlertDialog
        assertEquals("No connection", retryDialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(retrying.getString(R.string.no_internet_subtitle),
            retryDialog.findViewById<TextView>(android.R.id.message)!!.text)

        // The server starts before the click, so the retry succeeds and the page loads.
        Portal.serve()
        retryDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(retrying.webView()).lastLoadedUrl != null }
        (dialogs.getValue(leaving) as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { leaving.isFinishing }
        assertFalse(retrying.isFinishing)

        // Counts the requests so far. A WebView load error must hide the WebView and cause at
        // least one new request to the server.
        val checks = Portal.requests
        shadowOf(retrying.webView()).webViewClient.onReceivedError(
            retrying.webView(), WebViewClient.ERROR_CONNECT, "", "http://127.0.0.1:8383/?brand=nuo")
        assertEquals(View.INVISIBLE, retrying.webView().visibility)
        idleUntil { Portal.requests > checks }
    }

    @Test
    fun pageLoadedAsksMinVersionAndForcesUpdate() {
        val activity = launchLoaded().get()
        val webView = shadowOf(activity.webView())
        assertEquals(View.VISIBLE, activity.findViewById<PlayerView>(R.id.player).visibility)
        // After the page loads, the activity asks the page for its minimum version and acts on the
        // script's callback value.
        assertEquals("window.androidDevice.getAndroidMinVersion()", webView.lastEvaluatedJavascript)
        val answer = webView.lastEvaluatedJavascriptCallback
        // Answers of 20109 and "null" show no dialog, while 20110 shows one that cannot be
        // cancelled.
        answer.onReceiveValue("20109")
        answer.onReceiveValue("null")
        assertNull(ShadowDialog.getLatestDialog())

        answer.onReceiveValue("20110")
        val later = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(shadowOf(later).isCancelable)
        // The negative button finishes the activity without opening any store.
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { activity.isFinishing }
        assertNull(shadowOf(activity).nextStartedActivity)

        val updating = launchLoaded().get()
        // Answers 20110, presses the positive button, waits for the activity to start something
        // and returns that intent, so the same steps can run with and without a store app.
        val update = { shadowOf(updating.webView()).lastEvaluatedJavascriptCallback.onReceiveValue("20110")
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idleUntil { shadowOf(updating).peekNextStartedActivity() != null }
            shadowOf(updating).nextStartedActivity }
        val web = update()
        // With no app handling market links, the update opens the web store page and finishes the
        // activity.
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(Uri.parse("https://play.google.com/store/apps/$storePage"), web.data)
        assertTrue(updating.isFinishing)

        val store = ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity")
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Once an activity that handles market: links is registered, the update sends a market URI
        // aimed explicitly at that activity.
        packageManager.addActivityIfNotPresent(store)
        packageManager.addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market") })
        val market = update()
        assertEquals(Uri.parse("market://$storePage"), market.data)
        assertEquals(store, market.component)
    }

    @Test
    fun stopStandsByAndStartAttachesFreshPlayer() {
        val controller = launchLoaded()
        val activity = controller.get()
        val playerView = activity.findViewById<PlayerView>(R.id.player)
        assertTrue("window.androidPowerManagement.setNormalMode()" in activity.scripts())
        val stopped = playerView.player as SimpleExoPlayer

        // Stopping the activity sends standby mode and ends the old player's playback thread. A
        // playUrl made after that must add no media item to the old player.
        controller.pause().stop()
        assertEquals("window.androidPowerManagement.setStandByMode()", activity.scripts().last())
        stopped.playbackLooper.thread.join(5_000)
        assertFalse(stopped.playbackLooper.thread.isAlive)
        activity.portal().playUrl("file:///stream.mp4")
        assertEquals(0, stopped.mediaItemCount)

        // Starting again sends normal mode and gives the PlayerView a new player whose playback
        // thread is running.
        controller.start()
        assertEquals("window.androidPowerManagement.setNormalMode()", activity.scripts().last())
        assertNotSame(stopped, playerView.player)
        assertTrue((playerView.player as SimpleExoPlayer).playbackLooper.thread.isAlive)

        // Both activateStandbyMode and exitPlatform finish the activity without any looper idling.
        activity.portal().activateStandbyMode()
        assertTrue(activity.isFinishing)
        val exiting = launchLoaded().get()
        exiting.portal().exitPlatform()
        assertTrue(exiting.isFinishing)
    }

    /**
     * Follows ContextWrapper base contexts until it reaches an Activity. A chain that ends in a
     * context that is neither an Activity nor a wrapper throws a ClassCastException.
     */
    private fun Context.activity(): Activity = this as? Activity ?: (this as ContextWrapper).baseContext.activity()
}
