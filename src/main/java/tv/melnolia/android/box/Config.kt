/*
 * Builds the web UI's start URL from string resources, appending the brand code as a query
 * parameter only when it is not blank.
 */
package tv.melnolia.android.box

import android.content.Context

class Config(private val context: Context) {
    fun getStbUrl(): String {
        val baseUrl = context.getString(R.string.stb_url)
        val brandCode = context.getString(R.string.brand_code)

        return if (brandCode.isNotBlank()) {
            "$baseUrl?brand=${context.getString(R.string.brand_code)}"
        } else {
            baseUrl
        }
    }
}
