/*
 * Stand-in for AppMetrica analytics, which can't be had here: each event goes to the Android log.
 */
package com.yandex.metrica

import android.util.Log

object YandexMetrica {

    fun reportEvent(eventName: String, attributes: Map<String, Any>) {
        Log.i("YandexMetrica", "$eventName $attributes")
    }
}
