/*
 * Listens to ExoPlayer analytics events and mirrors errors, state changes, track changes and load
 * failures into the web page's console through AppManager.sendConsoleLog. The two companion
 * helpers flatten track groups and selections into multi-line text for the track-change message.
 * Nothing here changes playback; it only formats and forwards.
 */
package tv.melnolia.android.box

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import java.io.IOException

class ExoEventLogger(val appManager: AppManager): AnalyticsListener {
    companion object {
        /**
         * Starts with a newline and writes one line per group, with each format followed by ", ";
         * for example, one group with formats A and B yields "trackGroup[0] -> {A, B, }".
         */
        fun trackGroupArrayToString(trackGroups: TrackGroupArray): String {
            var result = StringBuilder()
            result.append('\n')
            for (i in 0..(trackGroups.length - 1)) {
                result.append("trackGroup[" + i + "] -> {")
                var trackGroup = trackGroups.get(i)
                for (tr in 0..(trackGroup.length - 1))  {
                    result.append(trackGroup.getFormat(tr).toString() + ", ")
                }
                result.append("}\n")
            }

            return result.toString()
        }

        /**
         * Writes one line per slot; a slot with no selection prints as empty braces, and otherwise
         * shows the selected format and its indexes.
         */
        fun trackSelectionArrayToString(trackSelections: TrackSelectionArray): String {
            var result = StringBuilder()
            result.append('\n')
            for (i in 0..(trackSelections.length - 1)) {
                result.append("trackSelection[" + i + "] -> {")
                var trackSelection = trackSelections.get(i) as ExoTrackSelection?
                if (trackSelection != null) {
                    result.append(
                            "selectedFormat: ${trackSelection.selectedFormat}, selectedIndex: ${trackSelection.selectedIndex},"
                                    + " selectedIndexInTrackGroup: ${trackSelection.selectedIndexInTrackGroup}")
                }

                result.append("}\n")
            }

            return result.toString()
        }
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: ExoPlaybackException) {
        appManager.sendConsoleLog("[exoplayer] - onPlayerError: $error")
    }

    /**
     * Sends ExoPlayer's raw playbackState number, not the STATE_ codes that
     * AppManager.stateChanged sends to the page.
     */
    override fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, playbackState: Int) {
        appManager.sendConsoleLog("[exoplayer] - onPlayerStateChanged: playWhenReady:$playWhenReady, playbackState:$playbackState")
    }

    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        appManager.sendConsoleLog("[exoplayer] - onTracksChanged: trackGroups:${trackGroupArrayToString(trackGroups)} trackSelections:${trackSelectionArrayToString(trackSelections)}")
    }

    /**
     * Reports only the URI and the message; wasCanceled is not included.
     */
    override fun onLoadError(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
        appManager.sendConsoleLog("[exoplayer] - onLoadError: url:${loadEventInfo.uri}, error:${error.message}")
    }
}
