/*
 * Release-channel flags; in this build only RELEASE is true.
 */
package tv.melnolia.android.box

object Constants {
    const val RELEASE = true
    const val BETA = false
    const val ALPHA = false
    const val DEBUG = false
}
