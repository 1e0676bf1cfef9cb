/*
 * Decides which screen follows the splash, and waits for two things to finish first. A Facebook
 * deferred app link, or else the Play install referrer, becomes mLink_Vol2LightBlue and is
 * reported to YandexMetrica. Then CheckLogin sends that link to the check URL, unless a response
 * is already saved in shared preferences. The response's "enabled" field sets
 * isUser_Vol2LightBlue. A 4000 ms timer and the end of CheckLogin each call
 * openNextScreen_Vol2LightBlue, and only the second of those calls leaves the splash.
 */
package com.obnotro.chatin2019.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.support.v7.app.AppCompatActivity
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.facebook.applinks.AppLinkData
import com.obnotro.chatin2019.R
import com.obnotro.chatin2019.WebHelper
import com.yandex.metrica.YandexMetrica
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Splash screen that finds an attribution link, asks the check URL whether the user is enabled,
 * and opens the next screen after a fixed delay and the check.
 */
class SplashActivityVol2LightBlue : AppCompatActivity() {

    /**
     * Holds the raw JSON text from the server or the saved copy, and stays null if the call
     * returned nothing.
     */
    private var jsonStr_Vol2LightBlue: String? = null

    /**
     * Holds the app link target URI or the install referrer string. When it is null, the check URL
     * is called without a query.
     */
    var mLink_Vol2LightBlue: String? = null

    /** The timer and CheckLogin still to end before the next screen opens. */
    private var pending_Vol2LightBlue = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_vol_2_lightblue)

        // Every branch here ends by starting CheckLogin, which supplies one of the two decrements
        // of pending_Vol2LightBlue.
        AppLinkData.fetchDeferredAppLinkData(this, object : AppLinkData.CompletionHandler {
            override fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?) {
                if (appLinkData != null) {
                    mLink_Vol2LightBlue = appLinkData.targetUri.toString()

                    val params = mutableMapOf<String, Any>()
                    params["fb_link"] = mLink_Vol2LightBlue!!


                    YandexMetrica.reportEvent("FB_LINK", params)

                    CheckLogin().execute()
                } else {
                    val params = mutableMapOf<String, Any>()
                    // The literal text "null" is sent so the missing-link case is still logged
                    // under FB_LINK.
                    params["fb_link"] = "null"


                    YandexMetrica.reportEvent("FB_LINK", params)

                    // Without a deferred app link, fall back to the Play install referrer
                    val mReferrerClient = InstallReferrerClient.newBuilder(applicationContext).build()
                    mReferrerClient.startConnection(object : InstallReferrerStateListener {
                        override fun onInstallReferrerSetupFinished(responseCode: Int) {
                            when (responseCode) {
                                // Only an OK response reads the referrer. Any other code leaves
                                // mLink_Vol2LightBlue null.
                                InstallReferrerClient.InstallReferrerResponse.OK -> try {
                                    mLink_Vol2LightBlue = mReferrerClient.installReferrer.installReferrer
                                } catch (e: RemoteException) {
                                    e.printStackTrace()
                                }

                            }
                            // The referrer string has already been copied, so the connection is
                            // closed before the check starts.
                            mReferrerClient.endConnection()

                            if (mLink_Vol2LightBlue == null) {
                                val params = mutableMapOf<String, Any>()
                                params["referrer"] = "null"

                                YandexMetrica.reportEvent("REFERRER_LINK", params)
                            } else {
                                val params = mutableMapOf<String, Any>()
                                params["referrer"] = mLink_Vol2LightBlue!!

                                YandexMetrica.reportEvent("REFERRER_LINK", params)
                            }

                            CheckLogin().execute()
                        }

                        // A lost connection is logged as having no referrer, and the check still
                        // runs so the counter still gets its decrement.
                        override fun onInstallReferrerServiceDisconnected() {
                            val params = mutableMapOf<String, Any>()
                            params["referrer"] = "null"

                            YandexMetrica.reportEvent("REFERRER_LINK", params)

                            CheckLogin().execute()
                        }
                    })
                }
            }
        })

        // The next screen opens when both this timer and CheckLogin have ended.
        Handler().postDelayed({
            openNextScreen_Vol2LightBlue()
        }, NEXT_SCREEN_TIMEOUT_Vol2LightBlue)
    }

    private fun openNextScreen_Vol2LightBlue() {
        // The decrement happens before the test. The first caller takes 2 to 1 and returns; the
        // second takes 1 to 0 and goes on, whichever of the timer and CheckLogin ends last.
        if (--pending_Vol2LightBlue != 0) return
        finish()
        // When the flag is false, the user goes to StartActivityVol2LightBlue. That includes a
        // failed check or a response with no "enabled" field.
        if (isUser_Vol2LightBlue)
            startActivity(Intent(this, AuthActivityVol2LightBlue::class.java))
        else
            startActivity(Intent(this, StartActivityVol2LightBlue::class.java))
    }

    private inner class CheckLogin : AsyncTask<Void, Void, Void>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void): Void? {
            val webHelper = WebHelper()
            val mPrefs = getSharedPreferences(getString(R.string.app_sp), Context.MODE_PRIVATE)
            // A missing key gives the default value, which the isEmpty test below treats as
            // nothing saved.
            val userStr = mPrefs.getString("savedJSON", "")
            // A cached response is reused; the server is only asked when nothing is saved yet
            if (mPrefs != null && userStr.isEmpty()){
                jsonStr_Vol2LightBlue = if (mLink_Vol2LightBlue != null) {
                    // The link is appended, encoded, as the referrer query value.
                    webHelper.call(CHECK_URL_Vol2LightBlue + "?referrer=${URLEncoder.encode(mLink_Vol2LightBlue, "UTF-8")}")
                } else {
                    webHelper.call(CHECK_URL_Vol2LightBlue)
                }
            }
            else {
                jsonStr_Vol2LightBlue = userStr
            }

            if (jsonStr_Vol2LightBlue != null) {
                try {
                    // Text that is not a JSON object throws here, so it is neither saved nor used.
                    val jsonObj = JSONObject(jsonStr_Vol2LightBlue)

                    val editor: SharedPreferences.Editor = mPrefs!!.edit()
                    // Once the response is cached, later launches reuse it without contacting the
                    // server.
                    editor.putString("savedJSON", jsonStr_Vol2LightBlue)
                    editor.apply()

                    runOnUiThread {
                        try {
                            // Only the exact string "true" counts as enabled. A missing field
                            // makes optString return an empty string, so the flag becomes false.
                            isUser_Vol2LightBlue = jsonObj.optString("enabled") == "true"
                            if (isUser_Vol2LightBlue) {
                                val editor = mPrefs!!.edit()
                                // The "track" value is stored only for enabled users, under the
                                // key WEB_VIEW_URL_Vol2LightBlue.
                                editor.putString(WEB_VIEW_URL_Vol2LightBlue, jsonObj.optString("track"))
                                editor.apply()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                } catch (ignored: JSONException) {
                }

            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            openNextScreen_Vol2LightBlue()
        }
    }

    companion object {

        /**
         * The check URL is read once from the check.url system property, with a default used when
         * the property is unset.
         */
        private val CHECK_URL_Vol2LightBlue = System.getProperty("check.url", "https://api.chatbackend.example/")

        /**
         * Shared across instances and read by openNextScreen_Vol2LightBlue to choose the next screen.
         */
        var isUser_Vol2LightBlue = false
        var WEB_VIEW_URL_Vol2LightBlue: String = ""

        /**
         * This is the minimum time in milliseconds the splash stays up. If CheckLogin takes
         * longer, the next screen waits for it.
         */
        private val NEXT_SCREEN_TIMEOUT_Vol2LightBlue = 4000L
    }
}
