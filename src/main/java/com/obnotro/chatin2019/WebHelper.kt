package com.obnotro.chatin2019

import java.io.IOException
import java.net.URL

/** Plain HTTP access for the splash's check. */
class WebHelper {

    /** GETs the URL and returns the response body, or null when the call fails. */
    fun call(url: String): String? = try {
        URL(url).readText()
    } catch (e: IOException) {
        null
    }
}
