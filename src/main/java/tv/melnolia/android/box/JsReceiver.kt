/*
 * Exposes a fixed set of methods to the page's JavaScript; each is marked @JavascriptInterface and
 * forwards unchanged to a JsReceiverInterface, which AppManager implements. WebView runs these on
 * a background thread, not the UI thread, so any listener touching views or the player must switch
 * threads itself. Methods that return values hand them straight back to JavaScript as the result
 * of the call. The getState...Const methods let the page read the state numbers that
 * AppManager.stateChanged passes to window.androidPlayer.setState.
 */
package tv.melnolia.android.box

import android.webkit.JavascriptInterface

class JsReceiver(private val listener: JsReceiverInterface) {
    companion object {
        const val NAME = "android"
    }

    @JavascriptInterface
    fun playUrl(url: String) {
        listener.playUrl(url)
    }

    @JavascriptInterface
    fun resume() { listener.videoResume() }

    @JavascriptInterface
    fun pause() { listener.videoPause() }

    @JavascriptInterface
    fun stop() { listener.videoStop() }

    /**
     * Named setPosition for JavaScript but maps to the listener's videoSeekTo.
     */
    @JavascriptInterface
    fun setPosition(position: Long) { listener.videoSeekTo(position) }

    @JavascriptInterface
    fun getPosition(): Long { return listener.videoGetPosition() }

    @JavascriptInterface
    fun showLog(log: String) { listener.showLog(log) }

    @JavascriptInterface
    fun activateStandbyMode() { listener.activateStandbyMode() }

    @JavascriptInterface
    fun exitPlatform() { listener.exitPlatform() }

    @JavascriptInterface
    fun onAppInitialized() { listener.onAppInitialized() }

    @JavascriptInterface
    fun getSelectedVideoTrackIndex(): Int { return listener.getSelectedVideoTrackIndex() }

    /**
     * Index 0 selects the default video format; AppManager.setVideoTrackIndex shifts any other
     * index down by one.
     */
    @JavascriptInterface
    fun setVideoTrackIndex(trackIndex: Int) { listener.setVideoTrackIndex(trackIndex) }

    @JavascriptInterface
    fun setAudioTrackIndex(trackIndex: Int) { listener.setAudioTrackIndex(trackIndex) }

    @JavascriptInterface
    fun getSelectedAudioTrackIndex(): Int { return listener.getSelectedAudioTrackIndex() }

    @JavascriptInterface
    fun getIpAddress(): String {
        return listener.getIpAddress()
    }

    @JavascriptInterface
    fun getMacAddress(): String {
        return listener.getMacAddress()
    }

    @JavascriptInterface
    fun getAndroidVersion(): String {
        return listener.getAndroidVersion()
    }

    @JavascriptInterface
    fun getAndroidAppVersion(): String {
        return listener.getAndroidAppVersion()
    }

    @JavascriptInterface
    fun getManufacturer(): String {
        return listener.getManufacturer()
    }

    @JavascriptInterface
    fun getFamily(): String {
        return listener.getFamily()
    }

    @JavascriptInterface
    fun getModel(): String {
        return listener.getModel()
    }

    @JavascriptInterface
    fun getHardwareVersion(): String {
        return listener.getHardwareVersion()
    }

    @JavascriptInterface
    fun getSerialNumber(): String {
        return listener.getSerialNumber()
    }

    /**
     * Returns 3; the page compares this with the value given to setState instead of hard-coding
     * the number.
     */
    @JavascriptInterface
    fun getStatePLAYINGConst(): Int {
        return AppManager.STATE_PLAYING
    }

    @JavascriptInterface
    fun getStatePAUSEDConst(): Int {
        return AppManager.STATE_PAUSED
    }

    @JavascriptInterface
    fun getStateBUFFERINGConst(): Int {
        return AppManager.STATE_BUFFERING
    }

    @JavascriptInterface
    fun getStateIDLEConst(): Int {
        return AppManager.STATE_IDLE
    }

    @JavascriptInterface
    fun getStateENDEDConst(): Int {
        return AppManager.STATE_ENDED
    }

    /**
     * Callback contract the bridge forwards to; implementations may be called from the WebView's
     * background thread, so UI or player work must be posted, as AppManager does for playback
     * commands.
     */
    interface JsReceiverInterface {
        fun playUrl(url: String)
        fun videoResume()
        fun videoPause()
        fun videoStop()
        fun videoSeekTo(position: Long)
        fun videoGetPosition(): Long
        fun showLog(log: String)
        fun activateStandbyMode()
        fun exitPlatform()
        fun onAppInitialized()
        fun getSelectedVideoTrackIndex(): Int
        fun setVideoTrackIndex(trackIndex: Int)
        fun setAudioTrackIndex(trackIndex: Int)
        fun getSelectedAudioTrackIndex(): Int
        fun getIpAddress(): String
        fun getMacAddress(): String
        fun getAndroidVersion(): String
        fun getAndroidAppVersion(): String
        fun getManufacturer(): String
        fun getFamily(): String
        fun getModel(): String
        fun getHardwareVersion(): String
        fun getSerialNumber(): String
    }
}
