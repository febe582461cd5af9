package tv.melnolia.android.box

import android.view.View
import android.widget.ProgressBar
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PortalFlowTest {
    @After
    fun closePortal() = Portal.close()

    @Test
    fun startsAndLoadsPortal() {
        Portal.serve()
        val activity = launch().get()
        assertNotNull(activity.findViewById<PlayerView>(R.id.player))
        assertEquals(View.VISIBLE, activity.findViewById<ProgressBar>(R.id.progress_view).visibility)
        assertNotNull(activity.portal())

        idleUntil { shadowOf(activity.webView()).lastLoadedUrl != null }
        val loaded = shadowOf(activity.webView()).lastLoadedUrl
        println("MainActivity loaded $loaded")
        assertEquals("http://127.0.0.1:8383/?brand=nuo", loaded)
    }
}
