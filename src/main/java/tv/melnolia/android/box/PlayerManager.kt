/*
 * Wraps one ExoPlayer shown in a PlayerView, plays URLs as progressive or HLS streams and reports
 * their video and audio track choices to AppManager. The inner Plugin builds the player, track
 * selector and data source factory and registers this class as the player's listener.
 * attachToPlayer releases the player on the view, then builds a new Plugin and puts its player on
 * the view, so each attach and each onResume starts from a fresh player. Between onResume and
 * onPause a Handler caches the playback position every 500 ms, and videoGetPosition returns that
 * cached value. The newStream flag set by playUrl makes onTracksChanged report track groups only
 * once per stream.
 */
package tv.melnolia.android.box

import android.content.Context
import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener

/***
 *
 * PlayerManager let players easily switch between exoplayers
 *
 */
class PlayerManager(private val context: Context, playerView: PlayerView,
    private val appManager: AppManager
) : Player.EventListener, VideoListener {

    /**
     * Delay in milliseconds before the first poll and between later polls of the position
     * runnable.
     */
    private val POSITION_REFRESH_MILLIS: Long = 500
    private var position: Long = 0L
    private var handler: Handler? = null
    private var playerView: PlayerView?

    // Periodically caches the current playback position while the handler is active
    private val runnable: Runnable = object : Runnable {
        override fun run() {
                // Falls back to 0 when the view has no player, so the cached position then resets.
                position = getCurrentPlayer()?.currentPosition ?: 0
            // The runnable reschedules itself, so the loop runs until stopPositionUpdate removes
            // it from the handler.
            handler?.postDelayed(this, POSITION_REFRESH_MILLIS);
        }
    }

    /**
     * The player on the view is treated as the current one, so every playback control does nothing
     * when the view or its player is null.
     */
    private fun getCurrentPlayer():Player? {
        return playerView?.player
    }

    private fun setCurrentPlayer(player:Player?) {
        playerView?.player=player
    }

    fun attachToPlayer(exoPlayer: PlayerView) {
        // The old player must be released before initialize replaces plugin, because after that
        // this class holds no other reference to it.
        release()
        initialize()
        playerView = exoPlayer
        setCurrentPlayer(plugin.player)
        getCurrentPlayer()?.playWhenReady = true
        playerView!!.useController = false
    }

    fun release() {
        // The view keeps this released player until the next attachToPlayer swaps in a new one.
        getCurrentPlayer()?.release()
    }

    private fun startPositionUpdate() {
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one.
        handler = Handler()
        handler?.postDelayed(runnable, POSITION_REFRESH_MILLIS)
    }

    private fun stopPositionUpdate() {
        handler?.removeCallbacks(runnable)
        handler = null
    }

    /**
     * Set through attachToPlayer during init; playUrl and the track methods need it set.
     */
    private lateinit var plugin: Plugin

    init {
        // Must be assigned before attachToPlayer, whose release() reads the view's player.
        this.playerView= playerView
        attachToPlayer(playerView)
    }

    fun initialize() {
        plugin = Plugin(context)
    }

    fun onResume() {
        // onPause released the previous player, so a new one is built here before polling
        // restarts.
        attachToPlayer(playerView!!)
        startPositionUpdate();
    }

    fun onPause() {
        release();
        stopPositionUpdate();
    }

    private var newStream=false

    fun playUrl(url: String) {
        val mediaSource= url.toMediaSource(plugin.dataSourceFactory)
        // Prepares the Plugin's player, which attachToPlayer also placed on the view.
        plugin.player.prepare(mediaSource)
        newStream=true
    }

    fun videoStop() {
        getCurrentPlayer()?.stop()
    }

    fun videoPause() {
        getCurrentPlayer()?.playWhenReady = false
    }

    fun videoResume() {
        getCurrentPlayer()?.playWhenReady = true
    }

    fun videoSeekTo(position: Long) {
        // With no player this assumes playing, so no pause is applied. If paused at 10 s, seeking
        // to 30 s sets playWhenReady false again to stay paused.
        val isPlaying = getCurrentPlayer()?.playWhenReady ?: true
        getCurrentPlayer()?.seekTo(position)
        if (!isPlaying)
            getCurrentPlayer()?.playWhenReady = false
    }

    fun videoGetPosition(): Long {
        return position
    }

    /**
     * Returns the index of the group the selection uses, or 0 when the array is empty, the
     * selection is null or nothing matches; for groups [A, B] with B selected it returns 1.
     */
    private fun getCurrentAudioTrackGroupIndex( audioGroups: TrackGroupArray,
        selection: TrackSelection?):Int {
        if (audioGroups.length > 0)
            for ( index in 0 until audioGroups.length)
                if (audioGroups.get(index)==selection?.trackGroup) return index
        return 0
    }

    private var rendererVideoTrackGroups: TrackGroupArray? = null
    private var rendererAudioTrackGroupArray: TrackGroupArray? = null

    /**
     * -1 marks that no renderer of that type was found.
     */
    private var rendererVideoIndex=-1
    private var rendererAudioIndex=-1
    private var videoTrackGroupIndex=-1

    private var currentAudioTrackGroupIndex=-1

    override fun onTracksChanged(groups: TrackGroupArray, selections: TrackSelectionArray) {
        // Only the first callback after playUrl is handled; later ones return here.
        if (!newStream) return
        newStream=false
        rendererVideoIndex=-1
        rendererAudioIndex=-1
        // If several renderers share a type, the last one wins.
        for ( index in  0 until plugin.player.rendererCount) {
            if (plugin.player.getRendererType(index) == C.TRACK_TYPE_VIDEO)
                rendererVideoIndex=index
            else if (plugin.player.getRendererType(index) == C.TRACK_TYPE_AUDIO)
                rendererAudioIndex=index
        }
        val mappedTrackInfo = plugin.trackSelector.currentMappedTrackInfo
        rendererVideoTrackGroups = mappedTrackInfo?.getTrackGroups(rendererVideoIndex)
        rendererAudioTrackGroupArray = mappedTrackInfo?.getTrackGroups(rendererAudioIndex)
        // When no mapped video groups exist yet, the flag is re-armed so the next callback tries
        // again.
        if (rendererVideoTrackGroups == null) newStream=true
        // With no video groups the audio groups are not reported either.
        if (rendererVideoTrackGroups?.length == 0) return
        rendererVideoTrackGroups?.let {
            // Only the first video group is offered, and its formats become the choices.
            videoTrackGroupIndex = 0
            appManager.showVideoFormats(it.get(0))
        }

        rendererAudioTrackGroupArray?.let {
            currentAudioTrackGroupIndex =
                getCurrentAudioTrackGroupIndex(it, selections.get(rendererAudioIndex))
            appManager.showAudioFormats(it, currentAudioTrackGroupIndex)
        }
    }

    private var selectedVideoTrack=0
    fun setVideoFormatIndex(formatIndex: Int) {
        rendererVideoTrackGroups?.let {
            // Stored one higher so 0 can mean automatic selection; choosing format 2 stores 3.
            selectedVideoTrack=formatIndex+1
            setVideoTrack(it, rendererVideoIndex, videoTrackGroupIndex, formatIndex)
        }
    }

    fun setAudioTrackGroupIndex(trackGroupIndex: Int) {
        rendererAudioTrackGroupArray?.let {
            currentAudioTrackGroupIndex = trackGroupIndex
            // Always picks the first format of the chosen audio group.
            setAudioTrack(it, rendererAudioIndex, trackGroupIndex, 0)
        }
    }

    fun setDefaultVideoFormat() {
        selectedVideoTrack=0
        // Removes the video override so the track selector chooses on its own again.
        plugin.trackSelector.setParameters(plugin.trackSelector.buildUponParameters().clearSelectionOverrides(rendererVideoIndex))
    }

    fun setVideoTrack(rendererVideoTrackGroups: TrackGroupArray, rendererVideoIndex: Int, groupIndex: Int, formatIndex: Int) {
        // The override selects one format within one group and replaces any earlier override for
        // this renderer and group array.
        val selectionOverride = DefaultTrackSelector.SelectionOverride(groupIndex, formatIndex)
        plugin.trackSelector.setParameters(plugin.trackSelector.buildUponParameters().setSelectionOverride(rendererVideoIndex, rendererVideoTrackGroups, selectionOverride))
    }

    fun setAudioTrack(rendererAudioTrackGroups: TrackGroupArray, rendererAudioIndex: Int, groupIndex: Int, formatIndex: Int) {
        val selectionOverride = DefaultTrackSelector.SelectionOverride(groupIndex, formatIndex)
        plugin.trackSelector.setParameters(plugin.trackSelector.buildUponParameters().setSelectionOverride(rendererAudioIndex, rendererAudioTrackGroups, selectionOverride))
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        appManager.stateChanged(playWhenReady, playbackState)
    }

    /**
     * Inner, so it can register the enclosing PlayerManager as video, player and analytics
     * listener on each new player.
     */
    inner class Plugin constructor(context: Context) {

        private val trackSelectorParameters: DefaultTrackSelector.Parameters
        val trackSelector: DefaultTrackSelector
        val player: SimpleExoPlayer
        val dataSourceFactory: DefaultDataSourceFactory

        init {

            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder(context).build()
            trackSelector = DefaultTrackSelector(context)
            trackSelector.parameters = trackSelectorParameters
            player = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build()
            player.addVideoListener(this@PlayerManager)
            player.addListener(this@PlayerManager)
            val eventLogger = ExoEventLogger(appManager)
            player.addAnalyticsListener(eventLogger)
            // The user agent is built from the app's package name.
            dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, context.packageName))
        }
    }

    fun String.toMediaSource(factory: DataSource.Factory): MediaSource {
        // Only a case-insensitive ".mp4" suffix picks a progressive source: "b.MP4" is
        // progressive, while "b.mp4?x=1" and every other URL go to HLS.
        return when (endsWith(".mp4", true)) {
            true -> ProgressiveMediaSource.Factory(factory).createMediaSource(Uri.parse(this))
            else -> HlsMediaSource.Factory(factory).createMediaSource(Uri.parse(this))
        }
    }

    fun getSelectedVideoTrackIndex(): Int {
        return selectedVideoTrack
    }

    fun getSelectedAudioTrackIndex(): Int {
        // Returns -1 until onTracksChanged has reported audio groups.
        return currentAudioTrackGroupIndex
    }
}
