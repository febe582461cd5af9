/*
 * In debug builds only, turns on remote WebView inspection and Stetho's default hooks at
 * application start.
 */
package tv.melnolia.android.box

import android.app.Application
import android.webkit.WebView
import com.facebook.stetho.Stetho

class MyApplication : Application() {


    override fun onCreate() {
        super.onCreate()

        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true)
            Stetho.initializeWithDefaults(this)
        }
    }
}
