/*
 * Bridges a web UI running in the WebView with a native ExoPlayer-based player and the host
 * activity. JavaScript calls arrive through JsReceiver, which forwards them here as a
 * JsReceiverInterface. Playback commands are posted to the UI thread and handed to PlayerManager,
 * while device queries are answered directly. Results go back the other way by evaluating
 * JavaScript on window.androidPlayer (state, video and audio formats) or console.log. onPause and
 * onResume gate the posting of commands, and onPageLoaded checks the page's minimum app version
 * and may block the app with an update dialog.
 */
package tv.melnolia.android.box

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.ui.PlayerView
import org.json.JSONObject
import java.util.UUID

class AppManager(val activity: MainActivity,
                 val playerView: PlayerView,
                 val webView: WebView) : JsReceiver.JsReceiverInterface {
    private var playerManager = PlayerManager(activity, playerView, this)
    val jsReceiver = JsReceiver(this)
    private val config = Config(activity)
    val networkHelper = NetworkHelper(activity)
    /**
     * Set by onPause and cleared by onResume; while true, runOnUiThread drops commands instead of
     * queuing them.
     */
    var isPaused = false
    private var dialog: AlertDialog? = null

    /**
     * Player states as reported to JavaScript through setState; JsReceiver exposes the same
     * numbers so the page can compare against them without hard-coding.
     */
    companion object {
        const val STATE_UNKNOWN = 0
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_PLAYING = 3
        const val STATE_PAUSED = 4
        const val STATE_ENDED = 5
    }

    override fun showLog(log: String) {
        Log.d("JS", log)
    }

    /**
     * JavaScript bridge calls arrive off the UI thread, so the player call is posted rather than
     * run here.
     */
    override fun playUrl(url: String) {
        runOnUiThread {
            playerManager.playUrl(url)
        }
    }

    override fun videoStop() {
        runOnUiThread {
            playerManager.videoStop()
        }
    }

    override fun videoPause() {
        runOnUiThread {
            playerManager.videoPause()
        }
    }

    override fun videoResume() {
        runOnUiThread {
            playerManager.videoResume()
        }
    }

    override fun videoSeekTo(position: Long) {
        Log.d("seekTo", "$position")
        runOnUiThread {
            playerManager.videoSeekTo(position)
        }
    }

    /**
     * Collapses ExoPlayer's state and playWhenReady into one code for the page, with READY split
     * into PLAYING or PAUSED; for example, READY with playWhenReady=false sends setState(4), and
     * any unmatched value stays STATE_UNKNOWN (0).
     */
    fun stateChanged(playWhenReady: Boolean, playbackState: Int) {
        var state = STATE_UNKNOWN

        when (playbackState) {
            Player.STATE_ENDED -> state = STATE_ENDED
            Player.STATE_READY -> state = if (playWhenReady) STATE_PLAYING else STATE_PAUSED
            Player.STATE_BUFFERING -> state = STATE_BUFFERING
            Player.STATE_IDLE -> state = STATE_IDLE
        }

        webView.evaluateJavascript("window.androidPlayer.setState($state)", null)
    }

    /**
     * Runs on the calling thread, unlike the commands above, because JavaScript receives the value
     * as the return of its call.
     */
    override fun videoGetPosition(): Long {
        return playerManager.videoGetPosition()
    }

    /**
     * Posts to the activity's UI thread only when not paused; commands sent while paused are
     * discarded, not deferred, so a playUrl issued in the background is lost unless the page sends
     * it again.
     */
    private fun runOnUiThread(runnable: Runnable) {
        if (!isPaused) {
            activity.runOnUiThread(runnable)
        }
    }

    fun onPause() {
        isPaused = true
        playerManager.onPause()
    }

    fun onResume() {
        isPaused = false
        playerManager.onResume()
    }

    /**
     * Builds two JS array literals with a leading 0 slot, then adds one entry per format in track
     * order; for example, formats 1920x1080 and 1280x720 give showVideoFormats([0,1920,1280],
     * [0,1080,720]). The 0 slot matches index 0 in setVideoTrackIndex, which picks the default
     * format.
     */
    fun showVideoFormats(videoFormats: TrackGroup?) {
        if (videoFormats == null) return

        var videoHeights: StringBuilder = StringBuilder()
        videoHeights.append("[0")
        var videoWidths: StringBuilder = StringBuilder()
        videoWidths.append("[0")

        for (i in 0..(videoFormats.length - 1)) {
            val videoFormat = videoFormats.getFormat(i)
            videoHeights.append(",").append(videoFormat.height)
            videoWidths.append(",").append(videoFormat.width)
        }

        videoHeights.append("]")
        videoWidths.append("]")

        webView.evaluateJavascript("window.androidPlayer.showVideoFormats($videoWidths, $videoHeights)", null)
    }

    /**
     * Sends the language of each group's first format as a quoted JSON string, in group order, so
     * the page's index i maps to setAudioTrackIndex(i); a null language becomes the text null
     * inside quotes.
     */
    fun showAudioFormats(trackGroupArray: TrackGroupArray, currentAudioTrackGroupIndex: Int) {
        var audioLanguages: StringBuilder = StringBuilder()
        audioLanguages.append("[")

        for (i in 0..(trackGroupArray.length - 1)) {
            val trackGroup = trackGroupArray.get(i)
            if (trackGroup != null) {
                val format = trackGroup.getFormat(0)
                if (format != null) {
                    audioLanguages.append(JSONObject.quote(format.language.toString()))
                    if (i < (trackGroupArray.length - 1)) {
                        audioLanguages.append(",")
                    }
                }
            }
        }

        audioLanguages.append("]")

        webView.evaluateJavascript("window.androidPlayer.showAudioFormats($audioLanguages)", null)
    }

    /**
     * Wraps the text in a console.log call on the page; ExoEventLogger uses this to surface player
     * events in the web console.
     */
    fun sendConsoleLog(info: String) {
        // escape backslashes and quotes so the text stays inside the JS string literal
        val sanitizedMessage = info.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\\n")
        webView.evaluateJavascript("console.log(\"${sanitizedMessage}\")", null)
    }

    fun getStbUrl(): String {
        return config.getStbUrl()
    }

    /**
     * Index 0 means the default format; higher values are shifted down by one to skip the leading
     * 0 entry that showVideoFormats adds.
     */
    override fun setVideoTrackIndex(trackIndex: Int) {
        if (trackIndex == 0) {
            playerManager.setDefaultVideoFormat();
        } else {
            playerManager.setVideoFormatIndex(trackIndex - 1)
        }
    }

    override fun setAudioTrackIndex(trackIndex: Int) {
        playerManager.setAudioTrackGroupIndex(trackIndex)
    }

    override fun getSelectedVideoTrackIndex(): Int {
        return playerManager.getSelectedVideoTrackIndex()
    }

    override fun getSelectedAudioTrackIndex(): Int {
        return playerManager.getSelectedAudioTrackIndex()
    }

    /**
     * The dialog can't be cancelled, so the user must pick update, which opens the store, or
     * later, which closes the activity; both paths end the activity.
     */
    private fun showForceUpdateDialog() {
        dialog = AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.force_update_title)
                .setPositiveButton(R.string.update) { _, _ ->
                    openAppRating(activity)
                }
                .setNegativeButton(R.string.later) { _, _ -> activity.finish() }
                .create()

        dialog?.show()
    }

    /**
     * Prefers launching the Play Store activity explicitly by component; if no such handler is
     * found, it falls back to the store's web page, and either way it finishes the activity
     * afterwards.
     */
    fun openAppRating(context: Context) {
        val appId = getAppId()
        val rateIntent = Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$appId"))
        var marketFound = false

        // find all applications able to handle our rateIntent
        val otherApps = context.packageManager
                .queryIntentActivities(rateIntent, 0)
        for (otherApp in otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName == "com.android.vending") {

                val otherAppActivity = otherApp.activityInfo
                val componentName = ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                )
                // make sure it does NOT open in the stack of your activity
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // task reparenting if needed
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                // if the Google Play was already open in a search result
                //  this make sure it still CLEAR_TOP
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                rateIntent.component = componentName
                context.startActivity(rateIntent)
                marketFound = true
                break

            }
        }

        // if GP not present on device, open web browser
        if (!marketFound) {
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=$appId"))
            context.startActivity(webIntent)
        }
        activity.finish()
    }

    /**
     * The package name doubles as the store listing id.
     */
    private fun getAppId(): String {
        return activity.getBaseContext().getPackageName();
    }

    /**
     * Asks the page for its minimum supported version code. The callback gets the JavaScript
     * result as JSON, so a plain number arrives as digits, while anything else (a quoted string,
     * null) fails toIntOrNull and is ignored.
     */
    fun onPageLoaded() {
         webView.evaluateJavascript("window.androidDevice.getAndroidMinVersion()") {
            it.toIntOrNull()?.let { minVersion ->
                if (BuildConfig.VERSION_CODE < minVersion) {
                    showForceUpdateDialog()
                }
            }
        }
    }

    /**
     * Standby just finishes the activity, the same as exitPlatform.
     */
    override fun activateStandbyMode() {
        activity.finish()
    }

    override fun exitPlatform() {
        activity.finish()
    }

    override fun onAppInitialized() {
        activity.onWebviewAppInitialized()
    }

    override fun getIpAddress(): String {
        return networkHelper.ipAddress
    }

    override fun getMacAddress(): String {
        // The MAC may be unavailable; an empty string is returned instead of null because the
        // bridge method returns a non-null String.
        return networkHelper.macAddress ?: ""
    }

    override fun getAndroidVersion(): String {
        return Build.VERSION.SDK_INT.toString()
    }

    override fun getManufacturer(): String {
        return Build.MANUFACTURER
    }

    override fun getFamily(): String {
        return Build.BRAND
    }

    override fun getModel(): String {
        return Build.MODEL
    }

    /**
     * Not a hardware serial: a random UUID is generated on first call and kept in the private
     * "device" preferences, so it stays the same until app data is cleared.
     */
    override fun getSerialNumber(): String {
        val preferences = activity.getSharedPreferences("device", Context.MODE_PRIVATE)
        return preferences.getString("serial_number", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("serial_number", it).apply()
        }
    }

    override fun getHardwareVersion(): String {
        return Build.HARDWARE
    }

    override fun getAndroidAppVersion(): String {
        return BuildConfig.VERSION_NAME
    }
}
