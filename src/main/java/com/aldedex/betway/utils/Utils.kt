/*
 * Helpers for the WebView: they resolve a link against the site in betway_hard_url and read one
 * named cookie from the WebView cookie store.
 */
package com.aldedex.betway.utils

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import com.aldedex.betway.R

object Utils {

    // A link with its own scheme stays; a path goes on the site of betway_hard_url
    fun getFullUrl(context: Context, url: String): String {
        if (Uri.parse(url).scheme != null) {
            return url
        }
        val site = Uri.parse(context.getString(R.string.betway_hard_url))
        return "${site.scheme}://${site.host}/${url.trimStart('/')}"
    }

    fun getCookie(siteName: String, cookieName: String): String? {
        val cookies = CookieManager.getInstance().getCookie("https://${siteName.trimStart('.')}") ?: return null
        for (cookie in cookies.split(";")) {
            // With limit 2, an '=' inside the value is kept, so "a=b=c" gives the name a and the
            // value "b=c".
            val parts = cookie.trim().split("=", limit = 2)
            if (parts.size == 2 && parts[0] == cookieName) {
                return parts[1]
            }
        }
        return null
    }
}
