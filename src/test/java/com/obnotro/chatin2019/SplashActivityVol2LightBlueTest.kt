/*
 * Tests the app's flows by starting its launcher activity through launchVol2LightBlue against a
 * loopback check server. Each test reads the analytics events the stub logs and checks which
 * screen opens or what its WebView loaded. The tests share the preferences file, a static flag on
 * the splash, the fb.deferred.link property and the one server, so the per-test reset and the
 * class-wide server setup keep each run independent.
 */
package com.obnotro.chatin2019

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.obnotro.chatin2019.activities.GenderActivityVol2LightBlue
import com.obnotro.chatin2019.activities.SplashActivityVol2LightBlue
import com.obnotro.chatin2019.activities.StartActivityVol2LightBlue
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The app's jobs, from the launcher activity on, against the check server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityVol2LightBlueTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the same preferences file the activities open through the app_sp string, so answers
     * stored here are the ones the splash reads back.
     */
    private val prefs = app.getSharedPreferences(app.getString(R.string.app_sp), Context.MODE_PRIVATE)

    /**
     * The YandexMetrica stub logs each event as its name followed by its attribute map, so this
     * lists the reported events in order.
     */
    private fun events() = ShadowLog.getLogsForTag("YandexMetrica").map { it.msg }

    private fun loadedUrl(screen: android.app.Activity) =
            shadowOf(screen.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Before
    fun freshProcess() {
        // Static state outlives one activity, so it is reset here; clearing the property makes the
        // AppLinkData stub report no deferred link.
        SplashActivityVol2LightBlue.isUser_Vol2LightBlue = false
        System.clearProperty("fb.deferred.link")
    }

    @Test
    fun deferredLinkOpensTrackUrl() {
        System.setProperty("fb.deferred.link", "https://example.org/promo?c=7")
        val screen = launchVol2LightBlue()
        // The check server URL-encodes the referrer it receives once more, so ':' becomes %3A, '/'
        // becomes %2F, '?' becomes %3F and '=' becomes %3D.
        val track = "https://track.chatbackend.example/?referrer=https%3A%2F%2Fexample.org%2Fpromo%3Fc%3D7"
        assertEquals(listOf("FB_LINK {fb_link=https://example.org/promo?c=7}"), events())
        assertEquals(track, loadedUrl(screen))
    }

    @Test
    fun noLinkNorReferrerOpensStart() {
        val screen = launchVol2LightBlue()
        // With no link and no bound referrer service, both events carry null and the server
        // answers enabled false.
        assertEquals(listOf("FB_LINK {fb_link=null}", "REFERRER_LINK {referrer=null}"), events())
        assertTrue(screen is StartActivityVol2LightBlue)
    }

    @Test
    fun savedAnswerIsReused() {
        // With no referrer the server would answer enabled false, so a loaded track shows that the
        // stored answer was used instead.
        prefs.edit().putString("savedJSON", """{"enabled":"true","track":"https://t.example/"}""").commit()
        assertEquals("https://t.example/", loadedUrl(launchVol2LightBlue()))
    }

    @Test
    fun failedChecksOpenStartAndAreNotSaved() {
        // The first launch finds nothing listening, and the second gets a 200 reply whose body is
        // not JSON.
        server.stop(0)
        assertTrue(launchVol2LightBlue() is StartActivityVol2LightBlue)
        val page = HttpServer.create(server.address, 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write("<html>".toByteArray()) } }
            start()
        }
        assertTrue(launchVol2LightBlue() is StartActivityVol2LightBlue)
        page.stop(0)
        // The server restarts on the same port, so the check.url already set stays valid for later
        // tests.
        server = CheckServerVol2LightBlue.start(server.address.port)
        assertEquals(null, prefs.getString("savedJSON", null))
    }

    @Test
    fun installReferrerIsReported() {
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = store.packageName; longVersionCode = 80837300 })
        packages.addServiceIfNotPresent(store)
        packages.addIntentFilterForService(store, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // Binding the store component returns this stub, whose reply carries the install_referrer
        // string.
        shadowOf(app).setComponentNameAndServiceForBindService(store, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", "utm_source=ad&utm_medium=cpc") }
        })
        launchVol2LightBlue()
        assertEquals("REFERRER_LINK {referrer=utm_source=ad&utm_medium=cpc}", events()[1])
        // The referrer reaches the server encoded, with '=' as %3D and '&' as %26, and ends right
        // before the track's closing quote.
        assertTrue(prefs.getString("savedJSON", null)!!.contains("referrer=utm_source%3Dad%26utm_medium%3Dcpc\""))
    }

    @Test
    fun startScreenOpensGenderAndPrivacyPolicy() {
        // The start screen is built directly, so no check runs.
        val start = startVol2LightBlue(Intent(app, StartActivityVol2LightBlue::class.java))
        start.findViewById<View>(R.id.btnNext).performClick()
        assertTrue(startVol2LightBlue(shadowOf(start).nextStartedActivity) is GenderActivityVol2LightBlue)
        start.findViewById<View>(R.id.tvPrivacyPolicy).performClick()
        val browse = shadowOf(start).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals(app.getString(R.string.privacy), browse.dataString)
    }

    companion object {
        /**
         * The server is created once for the class; the failed-check test stops it and replaces
         * it.
         */
        private lateinit var server: HttpServer

        @BeforeClass
        @JvmStatic
        fun serveCheck() {
            server = serveCheckVol2LightBlue()
        }
    }
}
