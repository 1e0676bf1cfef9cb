package com.obnotro.chatin2019

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.FutureTask

/** Builds the activity that the intent names, as Android would start it. */
fun startVol2LightBlue(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
                .setup().get()

/** Starts the check server stand-in and points check.url at it. */
fun serveCheckVol2LightBlue(): HttpServer = CheckServerVol2LightBlue.start().also {
    System.setProperty("check.url", "http://${it.address.hostString}:${it.address.port}/")
}

/**
 * Starts the app's launcher activity, lets its 4000 ms pass before its check ends, and returns the
 * screen it opened.
 */
fun launchVol2LightBlue(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val checkAfterTimer = FutureTask<Unit> {}
    AsyncTask.SERIAL_EXECUTOR.execute { checkAfterTimer.get() }
    Handler(Looper.getMainLooper()).postDelayed(checkAfterTimer, 4000)
    val splash = startVol2LightBlue(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000))
    FutureTask<Unit> {}.also { AsyncTask.SERIAL_EXECUTOR.execute(it) }.get()
    shadowOf(Looper.getMainLooper()).idle()
    check(splash.isFinishing)
    return startVol2LightBlue(shadowOf(splash).nextStartedActivity)
}

/**
 * The start: hosts the app under Robolectric against the check server stand-in and prints the
 * screen that the splash opens. Run it with mvn -q test -Dtest=LaunchVol2LightBlue.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchVol2LightBlue {

    @Test
    fun launch() {
        ShadowLog.stream = System.out
        serveCheckVol2LightBlue()
        val screen = launchVol2LightBlue()
        println("Screen: ${screen.javaClass.simpleName}")
        screen.findViewById<WebView?>(R.id.webView)?.let { println("Loaded: ${shadowOf(it).lastLoadedUrl}") }
    }
}
