/*
 * Checks the device facts and remote-control keys that MainActivity passes between the device and
 * the portal page. Each test loads the page with launchLoaded and then works through the
 * JsReceiver that portal() returns, or sends key events and deep-link intents to the activity. The
 * sent helper counts the scripts evaluated so far, runs an action and drains the main looper. It
 * then keeps only the new remote-controller calls, so each assertion sees just the scripts its own
 * action caused.
 */
package tv.melnolia.android.box

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    /**
     * Stops the shared HTTP server after each test, because Portal.serve returns early while a
     * server exists and a later test would otherwise reuse it.
     */
    @After
    fun closePortal() = Portal.close()

    /**
     * Builds the exact script the activity should evaluate, with the key code passed as a quoted
     * string: down(4) gives window.androidRemoteController.onKeyDown('4').
     */
    private fun down(code: Int) = "window.androidRemoteController.onKeyDown('$code')"

    private fun up(code: Int) = "window.androidRemoteController.onKeyUp('$code')"

    /**
     * A full press as the page sees it, with key down first and key up second.
     */
    private fun whole(code: Int) = listOf(down(code), up(code))

    /** The keys that [action] sends to the page. */
    private fun MainActivity.sent(action: () -> Unit): List<String> {
        val from = scripts().size
        action()
        // Runs the work the activity posts in response to the action, so its scripts exist before
        // they are read.
        ShadowLooper.idleMainLooper()
        // Drops the scripts from before the action and any other script, such as a log or
        // power-mode call, so only remote-controller key calls are left.
        return scripts().drop(from).filter { it.startsWith("window.androidRemoteController") }
    }

    @Test
    fun answersDeviceFacts() {
        ShadowBuild.setManufacturer("Melnolia")
        ShadowBuild.setBrand("Nuo")
        ShadowBuild.setModel("Box 4K")
        ShadowBuild.setHardware("amlogic")
        val android = launchLoaded().get().portal()

        val ip = InetAddress.getByName(android.getIpAddress())
        assertTrue(ip is Inet4Address && !ip.isLoopbackAddress)
        assertNotNull(NetworkInterface.getByInetAddress(ip))
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // An 11-character ANDROID_ID must give an empty MAC address. A 16-character one gives its
        // last twelve characters in colon-separated pairs, so 0123456789abcdef becomes
        // 45:67:89:ab:cd:ef.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0123456789a")
        assertEquals("", android.getMacAddress())
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        assertEquals("45:67:89:ab:cd:ef", android.getMacAddress())

        assertEquals("35", android.getAndroidVersion())
        assertEquals("2.1.9", android.getAndroidAppVersion())
        assertEquals(listOf("Melnolia", "Nuo", "Box 4K", "amlogic"),
            listOf(android.getManufacturer(), android.getFamily(), android.getModel(), android.getHardwareVersion()))
        // The serial must be a canonical UUID string and must not change between calls. A second
        // launch that never loads the page must also return it, so the serial has to outlive a
        // single activity.
        val serial = android.getSerialNumber()
        assertEquals(serial, UUID.fromString(serial).toString())
        assertEquals(serial, android.getSerialNumber())
        assertEquals(serial, launch().get().portal().getSerialNumber())
        assertEquals(listOf(AppManager.STATE_IDLE, AppManager.STATE_BUFFERING, AppManager.STATE_PLAYING,
            AppManager.STATE_PAUSED, AppManager.STATE_ENDED),
            listOf(android.getStateIDLEConst(), android.getStateBUFFERINGConst(), android.getStatePLAYINGConst(),
                android.getStatePAUSEDConst(), android.getStateENDEDConst()))
    }

    @Test
    fun sendsRemoteControlKeys() {
        val activity = launchLoaded().get()
        fun key(action: Int, code: Int, repeat: Int = 0) = activity.dispatchKeyEvent(KeyEvent(0, 0, action, code, repeat))
        val pressed = KeyEvent.ACTION_DOWN
        val released = KeyEvent.ACTION_UP

        assertEquals(listOf(down(KeyEvent.KEYCODE_DPAD_UP), up(KeyEvent.KEYCODE_DPAD_UP)),
            activity.sent { key(pressed, KeyEvent.KEYCODE_DPAD_UP); key(released, KeyEvent.KEYCODE_DPAD_UP) })

        // BACK sends nothing while it is held down. On release, a short press becomes a whole BACK
        // press, while a press that repeated once (repeat count 1) is sent as a whole F9 press
        // instead.
        assertEquals(listOf<String>(), activity.sent { key(pressed, KeyEvent.KEYCODE_BACK) })
        assertEquals(whole(KeyEvent.KEYCODE_BACK), activity.sent { key(released, KeyEvent.KEYCODE_BACK) })
        assertEquals(whole(KeyEvent.KEYCODE_F9), activity.sent {
            key(pressed, KeyEvent.KEYCODE_BACK); key(pressed, KeyEvent.KEYCODE_BACK, 1); key(released, KeyEvent.KEYCODE_BACK)
        })

        // Only the first down of a held key is forwarded, so repeats 1 and 2 are dropped and the
        // later release sends a single up.
        assertEquals(listOf(down(KeyEvent.KEYCODE_DPAD_CENTER)), activity.sent {
            for (repeat in 0..2) key(pressed, KeyEvent.KEYCODE_DPAD_CENTER, repeat)
        })
        assertEquals(listOf(up(KeyEvent.KEYCODE_DPAD_CENTER)), activity.sent { key(released, KeyEvent.KEYCODE_DPAD_CENTER) })

        // Volume keys never reach the page, and onKeyDown returns false so the event stays
        // unconsumed.
        for (volume in listOf(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN)) {
            assertEquals(listOf<String>(), activity.sent { key(pressed, volume); key(released, volume) })
            assertFalse(activity.onKeyDown(volume, KeyEvent(pressed, volume)))
        }
    }

    @Test
    fun sendsDeepLinkKeys() {
        // The deep link in the launch intent waits until the page reports that it is initialized.
        // The first onAppInitialized then sends MENU, and a second call sends nothing.
        val controller = launchLoaded(Uri.parse("melnolia://box/menu"))
        val activity = controller.get()
        assertEquals(whole(KeyEvent.KEYCODE_MENU), activity.sent { activity.portal().onAppInitialized() })
        assertEquals(listOf<String>(), activity.sent { activity.portal().onAppInitialized() })

        // Later links reach the running activity through newIntent. /guide and /vod each map to a
        // key, while /settings sends none.
        fun link(path: String) = activity.sent { controller.newIntent(Intent().setData(Uri.parse("melnolia://box$path"))) }
        assertEquals(whole(KeyEvent.KEYCODE_GUIDE), link("/guide"))
        assertEquals(whole(KeyEvent.KEYCODE_VIDEO_APP_1), link("/vod"))
        assertEquals(listOf<String>(), link("/settings"))
    }
}
