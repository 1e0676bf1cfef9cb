package com.obnotro.chatin2019.activities

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import com.obnotro.chatin2019.R

/** Screen for users the check enabled: shows the track URL that the splash stored. */
class AuthActivityVol2LightBlue : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_vol_2_lightblue)
        val mPrefs = getSharedPreferences(getString(R.string.app_sp), Context.MODE_PRIVATE)
        findViewById<WebView>(R.id.webView).loadUrl(
                mPrefs.getString(SplashActivityVol2LightBlue.WEB_VIEW_URL_Vol2LightBlue, "")!!)
    }
}
