/*
 * Checks that the player driven from the portal page plays media, reports its state and tracks
 * back to the page, and logs its events there. Each test loads the page, calls JsReceiver methods
 * such as playUrl, pause and setVideoTrackIndex, and then waits with sends until the expected
 * window.androidPlayer or console.log scripts have been evaluated in order. The media come from
 * test resources: an MP4 file and an HLS master playlist. Track lists and manifests therefore come
 * from real parsing, and track choices are checked against the DefaultTrackSelector overrides.
 */
package tv.melnolia.android.box

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.hls.HlsManifest
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * Closes the HTTP server so that the next test's launchLoaded starts a new one.
     */
    @After
    fun closePortal() = Portal.close()

    /**
     * Turns a file in the test resources' media folder into a URL string that playUrl accepts, and
     * the !! fails the test at once if the file is missing.
     */
    private fun media(name: String) = javaClass.getResource("/media/$name")!!.toString()

    private fun state(state: Int) = "window.androidPlayer.setState($state)"

    /**
     * Cast so the tests can read currentManifest, mediaItemCount and the track selector.
     */
    private fun MainActivity.player() = findViewById<PlayerView>(R.id.player)!!.player as SimpleExoPlayer

    /** Does [action] and waits until the page has been sent each of [scripts], in that order. */
    private fun MainActivity.sends(vararg scripts: String, action: () -> Unit) {
        val from = scripts().size
        action()
        idleUntil {
            val sent = scripts().drop(from)
            // Holds once every expected script appears after the snapshot and their first
            // occurrences come in the given order. Other scripts in between are allowed, and the
            // condition is checked again on each idleUntil step.
            scripts.all { it in sent } && scripts.map { sent.indexOf(it) } == scripts.map { sent.indexOf(it) }.sorted()
        }
    }

    @Test
    fun playsWhatThePortalAsks() {
        val activity = launchLoaded().get()
        val android = activity.portal()
        // Playing the MP4 must report buffering and then playing, and it leaves no manifest,
        // unlike the HLS stream further down.
        activity.sends(state(AppManager.STATE_BUFFERING), state(AppManager.STATE_PLAYING)) { android.playUrl(media("av.mp4")) }
        assertNull(activity.player().currentManifest)
        activity.sends(state(AppManager.STATE_PAUSED)) { android.pause() }
        activity.sends(state(AppManager.STATE_PLAYING)) { android.resume() }
        activity.sends(state(AppManager.STATE_PAUSED)) { android.pause() }

        // The player's position changes at once, while getPosition is polled until it also reads
        // 700.
        android.setPosition(700)
        assertEquals(700, activity.player().currentPosition)
        idleUntil { android.getPosition() == 700L }
        activity.sends(state(AppManager.STATE_IDLE)) { android.stop() }

        activity.sends(state(AppManager.STATE_BUFFERING)) { android.playUrl(media("master.m3u8")) }
        idleUntil { activity.player().currentManifest is HlsManifest }
    }

    @Test
    fun reportsAndSelectsTracks() {
        val activity = launchLoaded().get()
        val android = activity.portal()
        // The expected video lists start with a 0 entry, and the audio name keeps its apostrophe
        // inside a double-quoted JSON string.
        activity.sends("window.androidPlayer.showVideoFormats([0,320,640], [0,180,360])",
            "window.androidPlayer.showAudioFormats([\"o'zbek\"])") {
            android.playUrl(media("master.m3u8"))
        }
        val selector = activity.player().trackSelector as DefaultTrackSelector
        fun renderer(type: Int) = selector.currentMappedTrackInfo!!.let { tracks ->
            (0 until tracks.rendererCount).single { tracks.getRendererType(it) == type }
                .let { it to tracks.getTrackGroups(it) }
        }
        val (video, videoGroups) = renderer(C.TRACK_TYPE_VIDEO)
        // Index 2 selects track 1 of group 0, so video indexes after the leading entry are shifted
        // by one, and index 0 clears the override.
        android.setVideoTrackIndex(2)
        assertEquals(2, android.getSelectedVideoTrackIndex())
        assertEquals(SelectionOverride(0, 1), selector.parameters.getSelectionOverride(video, videoGroups))
        android.setVideoTrackIndex(0)
        assertEquals(0, android.getSelectedVideoTrackIndex())
        assertFalse(selector.parameters.hasSelectionOverride(video, videoGroups))

        // Playing the MP4 replaces the track lists. Here audio index 1 selects group 1, track 0,
        // so audio indexes count groups with no shift.
        activity.sends("window.androidPlayer.showAudioFormats([\"en\",\"fr\"])") { android.playUrl(media("av.mp4")) }
        val (audio, audioGroups) = renderer(C.TRACK_TYPE_AUDIO)
        android.setAudioTrackIndex(1)
        assertEquals(1, android.getSelectedAudioTrackIndex())
        assertEquals(SelectionOverride(1, 0), selector.parameters.getSelectionOverride(audio, audioGroups))
    }

    @Test
    fun logsPlayerEventsToThePage() {
        val activity = launchLoaded().get()
        val android = activity.portal()
        // showLog writes its message unchanged, quotes included, to the log under tag JS.
        android.showLog("portal \"ready\"")
        assertEquals("portal \"ready\"", ShadowLog.getLogsForTag("JS").last().msg)

        // A missing file whose path holds a quote and a backslash checks that every console.log
        // argument stays a single JavaScript string literal.
        val missing = "file:///nowhere/a\"b\\c.mp4"
        activity.sends(state(AppManager.STATE_IDLE)) { android.playUrl(missing) }
        val logs = activity.scripts().filter { it.startsWith("console.log(") }
        // The text between the quotes may hold only characters other than a quote or backslash, or
        // backslash escapes. An unescaped quote would end the literal early and fail the match.
        val oneString = Regex("""console\.log\("\[exoplayer] - (?:[^"\\]|\\.)*"\)""", RegexOption.DOT_MATCHES_ALL)
        logs.forEach { assertTrue(it, oneString.matches(it)) }
        // The load error must show the URL with the quote written as \" and the backslash as \\,
        // and a player error must be logged after it.
        val loadError = logs.indexOfFirst { it.startsWith("console.log(\"[exoplayer] - onLoadError: url:file:///nowhere/a\\\"b\\\\c.mp4") }
        assertTrue(loadError >= 0)
        assertTrue(logs.drop(loadError + 1).any { it.startsWith("console.log(\"[exoplayer] - onPlayerError:") })

        // playbackState 3 is ExoPlayer's ready state, so the log must show the MP4 becoming ready
        // with playWhenReady set.
        activity.sends("console.log(\"[exoplayer] - onPlayerStateChanged: playWhenReady:true, playbackState:3\")") {
            android.playUrl(media("av.mp4"))
        }
        assertTrue(activity.scripts().any { it.startsWith("console.log(\"[exoplayer] - onTracksChanged: trackGroups:") })
    }
}
