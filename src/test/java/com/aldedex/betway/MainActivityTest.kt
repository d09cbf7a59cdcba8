/*
 * Robolectric tests drive MainActivity through its launch and push intents, deep links, back key,
 * WebViewClient callbacks and update check. They judge the result by the URL the shadow WebView
 * last loaded, the dialogs shown and the activities started. Each launch first sets ANDROID_ID,
 * and waitFor pumps the main looper for work that background threads post to it. The update test
 * serves version codes from a local HTTP server and points the update.server system property at
 * it.
 */
package com.aldedex.betway

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * These are getters, so they read the application at each use, inside the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val hardUrl get() = app.getString(R.string.betway_hard_url)

    private fun launch(intent: Intent): ActivityController<MainActivity> {
        // This is set before setup so that onCreate reads "4f2a" into Setup.Uid, which
        // opensTheSiteAtStart checks.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "4f2a")
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * The default is a plain launcher start, which is expected to load hardUrl.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) = launch(intent).get()

    private fun click(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // The dialog button handler runs through a message on the main looper, so the listener
        // only fires after idle().
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Runs the main looper until done, for what a background thread posts to it
    private fun waitFor(done: () -> Boolean) {
        // It tries at most 50 times, 100 ms apart, for about 5 s, then returns without failing, so
        // the caller's assertion reports the timeout.
        for (i in 1..50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(100)
        }
    }

    private fun MainActivity.loaded() = shadowOf(betwayWebView).lastLoadedUrl

    private fun MainActivity.client() = shadowOf(betwayWebView).webViewClient

    @Test
    fun opensTheSiteAtStart() {
        // Without a launcher intent the activity falls back to betway_set_url and logs through
        // Crashlytics, which the stub writes under the "Crashlytics" tag.
        val fallback = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.betway_set_url), fallback.loaded())
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").isNotEmpty())

        val activity = start()
        assertEquals(hardUrl, activity.loaded())
        assertTrue(activity.betwayWebView!!.settings.javaScriptEnabled)
        assertTrue(activity.betwayWebView!!.settings.domStorageEnabled)
        // Both ways for file URLs to reach other content must stay off.
        assertFalse(activity.betwayWebView!!.settings.allowFileAccessFromFileURLs || activity.betwayWebView!!.settings.allowUniversalAccessFromFileURLs)
        assertEquals("1.2", Setup.version)
        assertEquals(3, Setup.versionCode)
        assertEquals("4f2a", Setup.Uid)
        // The client callbacks are called directly: the loader shows when a page starts and hides
        // when it finishes.
        activity.client().onPageStarted(activity.betwayWebView, hardUrl, null)
        assertEquals(View.VISIBLE, activity.mainLoader!!.visibility)
        activity.client().onPageFinished(activity.betwayWebView!!, hardUrl)
        assertEquals(View.GONE, activity.mainLoader!!.visibility)
    }

    @Test
    fun opensAPushedLink() {
        val push = Intent().putExtra("fromPushNotification", true).putExtra("pushUrl", "https://www.example.com/a")
        val controller = launch(push)
        assertEquals("https://www.example.com/a", controller.get().loaded())
        // newIntent delivers the push to the same running activity, which loads the new link.
        controller.newIntent(Intent().putExtra("fromPushNotification", true).putExtra("pushUrl", "https://www.example.com/b"))
        assertEquals("https://www.example.com/b", controller.get().loaded())
        controller.newIntent(Intent().putExtra("fromPushNotification", true).putExtra("pushUrl", "file:///data/data/com.aldedex.betway/shared_prefs/a.xml"))
        assertEquals(hardUrl, controller.get().loaded())

        // A relative "url" extra is resolved against the hard URL's site, while an absolute link
        // to another host falls back to hardUrl.
        assertEquals("https://www.example.com/promotions", start(Intent().putExtra("url", "/promotions")).loaded())
        assertEquals(hardUrl, start(Intent().putExtra("url", "https://other.example.org/x?y=1")).loaded())
    }

    @Test
    fun reportsTheLoggedInPlayer() {
        val activity = start()
        activity.client().onPageFinished(activity.betwayWebView!!, hardUrl)
        assertNull(activity.playerId)

        // The cookie is set for .example.com, and onPageFinished reads its AccountId value into
        // playerId.
        CookieManager.getInstance().setCookie("https://www.example.com/", "AccountId=7731; Domain=.example.com")
        activity.client().onPageFinished(activity.betwayWebView!!, hardUrl)
        assertEquals("7731", activity.playerId)
    }

    @Test
    fun backKey() {
        val activity = start()
        val webView = shadowOf(activity.betwayWebView)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // While the page can go back, the back key navigates the WebView and shows no dialog.
        webView.setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, webView.goBackInvocations)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // When it can't go back, a leave dialog appears: the negative button keeps the activity
        // and the positive one finishes it.
        webView.setCanGoBack(false)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        click(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun opensADeepLink() {
        val link = "https://www.example.com/bookabet/AB12"
        assertEquals(link, start(Intent(Intent.ACTION_VIEW, Uri.parse(link))).loaded())
        assertEquals(hardUrl, start(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/bookabet/AB12"))).loaded())
        assertEquals(hardUrl, start(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/sports"))).loaded())
    }

    @Test
    fun handsOutsideLinksToOtherApps() {
        val activity = start()
        for (url in listOf("https://wa.me/27820000000", "tel:0800000000")) {
            // Links outside the site are claimed (true) and handed to another app with the same
            // data string.
            assertTrue(activity.client().shouldOverrideUrlLoading(activity.betwayWebView!!, url))
            assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        }
        // A page on the site stays in the WebView, so it returns false and starts nothing.
        assertFalse(activity.client().shouldOverrideUrlLoading(activity.betwayWebView!!, hardUrl + "sports"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun recoversFromALoadError() {
        val activity = start()
        val webView = activity.betwayWebView!!
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. An error on a page other than hardUrl just
        // reloads the site home, with no dialog.
        activity.client().onReceivedError(webView, -2, "down", "https://www.example.com/mobiapptap")
        assertEquals(hardUrl, activity.loaded())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // An error on hardUrl itself loads the bundled Index.html, keeps the loader visible and
        // shows a dialog whose positive button opens wireless settings.
        activity.client().onReceivedError(webView, -2, "down", hardUrl)
        assertEquals("file:///android_asset/Index.html", activity.loaded())
        assertEquals(View.VISIBLE, activity.mainLoader!!.visibility)
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        val manager = app.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        // Each error is raised while no network is active, then the network is restored. A
        // background check posts one reload per error, so the count goes 1, then 2.
        for (reloads in 1..2) {
            shadowOf(manager).setActiveNetworkInfo(null)
            activity.client().onReceivedError(webView, -2, "down", hardUrl)
            shadowOf(manager).setActiveNetworkInfo(network)
            waitFor { shadowOf(webView).reloadInvocations == reloads }
            assertEquals(reloads, shadowOf(webView).reloadInvocations)
        }
        // The negative button of the error dialog finishes the activity.
        click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun checksForAnUpdateAtStart() {
        var latest = "4"
        val asked = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port. Each request records its path and is answered
        // with the version code in latest.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            asked.add(exchange.requestURI.path)
            exchange.sendResponseHeaders(200, latest.length.toLong())
            exchange.responseBody.use { it.write(latest.toByteArray()) }
        }
        server.start()
        // UpdateToLatest reads this property as its server.
        System.setProperty("update.server", "http://127.0.0.1:${server.address.port}")
        try {
            val activity = start()
            assertEquals("/comexamplesite", asked.poll(5, TimeUnit.SECONDS))
            // The check runs on the IO dispatcher and posts the install to the UI thread, so the
            // looper is pumped until it appears.
            waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val install = shadowOf(activity).nextStartedActivityForResult
            assertEquals(100, install.requestCode)
            assertEquals("http://127.0.0.1:${server.address.port}/comexamplesite.apk", install.intent.dataString)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(dialog.isShowing)
            // Returning RESULT_CANCELED from the install screen must close the download dialog.
            shadowOf(activity).receiveResult(install.intent, Activity.RESULT_CANCELED, null)
            assertFalse(dialog.isShowing)

            // "3" equals the installed versionCode, so it is not newer and no install may start.
            latest = "3"
            val current = start()
            asked.poll(5, TimeUnit.SECONDS)
            // The sleep and idle give the background check time to post anything before the
            // assertion that nothing started.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(shadowOf(current).nextStartedActivityForResult)
        } finally {
            // The property is cleared so that later tests go back to the stub's default server.
            server.stop(0)
            System.clearProperty("update.server")
        }
    }
}
