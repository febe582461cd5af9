/*
 * Supplies device identifiers: the first non-loopback IPv4 address, looked up again on every read,
 * and a colon-separated string built from the Android ID and cached once non-blank.
 */
package tv.melnolia.android.box

import android.content.Context
import android.provider.Settings
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

class NetworkHelper(private val context: Context) {

    val ipAddress: String get() = getIPAddress()

    /**
     * Returns the address from the first interface that has any non-loopback IPv4 address, or an
     * empty string if none exists or enumeration throws.
     */
    private fun getIPAddress() =
        try {
            NetworkInterface.getNetworkInterfaces().toList().firstNotNullOfOrNull { networkInterface ->
                networkInterface?.inetAddresses?.toList()?.firstNotNullOfOrNull { inet ->
                    if (!inet.isLoopbackAddress && inet is Inet4Address) inet.hostAddress else null
                }
            }.orEmpty()
        } catch (e: SocketException) {
            e.printStackTrace()
            ""
        }

    var macAddress: String? = null

        get() {
            // A null or blank value, including one assigned from outside, is recomputed on the
            // next read.
            if (field.isNullOrBlank()) {
                field = loadMacAddress()
            }
            return field
        }

    private fun loadMacAddress(): String? {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: return null

        if (androidId.length < 12) {
            return null
        }

        var result = StringBuilder()
        // Keeps the last 12 characters and joins them in pairs with colons; for example,
        // 0123456789abcdef gives 45:67:89:ab:cd:ef.
        androidId.drop(androidId.length - 12).chunked(2).forEach {
            result = if (result.isBlank()) {
                result.append(it)
            } else {
                result.append(":$it")
            }
        }
        return result.toString()
    }
}
