/*
 * Hosts one full-screen WebView and picks its start page from a notification URL, a deep link or a
 * fixed resource URL. onCreate reads the intent into pushUrl and the deep-link fields, configures
 * the WebView in setupWebView and then calls loadURL, which also fills the shared Setup object;
 * onNewIntent repeats the load for later push taps. The WebViewClient hands some links to outside
 * apps, toggles the loader overlay and logs a login event when the account cookie changes. On load
 * errors it shows a local page and a dialog, and a background thread reloads once the network
 * returns. The back key walks WebView history before falling back to a download prompt.
 */
package com.aldedex.betway

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.core.content.pm.PackageInfoCompat
import co.za.betway.android_betway_update.classes.UpdateToLatest
import com.crashlytics.android.Crashlytics
import com.aldedex.betway.classes.Popups
import com.aldedex.betway.utils.Utils
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

open class MainActivity : Activity() {


    /**
     * Notification target URL; it stays null unless the launching or a new intent carries one, and
     * loadURL uses it only when it points at the site's own domain.
     */
    private var pushUrl: String? = null

    var betwayWebView: WebView? = null



    /**
     * Deep-link action and data are read once in onCreate; onNewIntent does not refresh them, so
     * every loadURL call keeps using the launch values.
     */
    private var _appLinkAction: String? = null
    private var _appLinkData: String? = null
    var _AppContext: Context? = null
    var mainLoader: LinearLayout? = null
    /**
     * Last AccountId cookie seen; because it starts as an empty string, the first non-empty id
     * after launch always counts as a change.
     */
    var playerId : String? = ""
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    private var pInfo: PackageInfo? = null



    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)

        // Only push intents trigger a reload; other new intents are stored by setIntent but leave
        // the current page as it is.
        if (intent!!.getBooleanExtra("fromPushNotification", false)) {
            pushUrl = intent.getStringExtra("pushUrl")
            loadURL()
        }
    }

    private fun recordScreenView() {
        mFirebaseAnalytics.setCurrentScreen(this, "MainActivity Screen", null /* class override */)
    }
    override fun onResume() {
        super.onResume()
        recordScreenView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 100 is handled; both the cancelled and first-user results hide the
        // download dialog through a fresh UpdateToLatest instance.
        if (requestCode == 100) {
            when (resultCode) {
                Activity.RESULT_CANCELED -> UpdateToLatest().hideDownloadDialog()
                Activity.RESULT_FIRST_USER -> UpdateToLatest().hideDownloadDialog()
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any exception here is logged and the remaining setup steps are skipped, so the activity
        // can be left without a loaded page.
        try {
            _AppContext = applicationContext
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

            // Window features must be requested before setContentView, otherwise Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            setContentView(R.layout.activity_main)
            betwayWebView = findViewById(R.id.webview)
            mainLoader = findViewById(R.id.loaderBackground)

            //hande push notification
            if (intent.getBooleanExtra("fromPushNotification", false)) {
                pushUrl = intent.getStringExtra("pushUrl")
            }

            //handle firebase notifications
            if (getIntent() != null && getIntent()!!.getExtras() != null && getIntent()!!.getExtras().containsKey("url")) {
                pushUrl = getIntent()!!.getExtras().getString("url", "");
                pushUrl = Utils.getFullUrl(applicationContext, pushUrl!!)
            }

            //handle deep linking
            _appLinkAction = intent.action
            _appLinkData = intent.dataString

            // Settings and the client must be in place before loadURL so the first page already
            // uses them.
            setupWebView()

            loadURL()
            //Checking and auto updating app if newer version available
            val name = getString(R.string.betway_app_id)
            // Underscores are dropped from the resource id, for example "my_app_id" becomes
            // "myappid".
            val appId = name.replace("_","")
            UpdateToLatest()
                .checkLatestVersionAsync(
                    this,
                    appId
                )
                .onAwait

        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }

    }


    private fun setupWebView()
    {
        val webSettings = betwayWebView!!.settings
        webSettings.domStorageEnabled = true
        webSettings.javaScriptEnabled = true
        webSettings.setSupportZoom(false)
        // Scripts on file URLs may not read other files or other origins, while general file
        // access is left on.
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.allowFileAccess = true

        webSettings.allowFileAccessFromFileURLs = false
        webSettings.javaScriptCanOpenWindowsAutomatically = true

        webSettings.userAgentString = webSettings.userAgentString
        betwayWebView!!.isVerticalScrollBarEnabled = true
        betwayWebView!!.isHorizontalScrollBarEnabled = false


        // From Lollipop on, third-party cookie acceptance is set per WebView; older versions only
        // have the global accept flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(betwayWebView, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }

        betwayWebView?.webChromeClient = WebChromeClient()
        betwayWebView?.webViewClient =  object : WebViewClient() {
            // Returning true stops the WebView from loading the URL and hands it to another app;
            // returning false lets the WebView load it itself.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                val oUrl = Uri.parse(url)
                // Hosts are compared exactly, so a host with an extra subdomain that is not in
                // this list stays inside the WebView.
                if (oUrl != null && (
                            oUrl.host == "wa.me"
                            || oUrl.host == "www.facebook.com"
                            || oUrl.host == "facebook.com"
                            || oUrl.host == "twitter.com"
                            || oUrl.host == "www.wcgrb.co.za"
                            || oUrl.host == "www.ngb.org.za"
                            || oUrl.host == "www.responsiblegambling.co.za"))
                {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                    return true
                }else if((url.contains("mailto:") || url.contains("tel:") || url.contains("callto:") || url.contains("sms:")))
                {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                    return true
                }
                return false
            }


            // The loader overlay covers each navigation and is hidden at the first visible commit
            // or at finish, whichever comes first.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                mainLoader?.visibility = View.VISIBLE
            }

            override fun onPageCommitVisible(view: WebView, url: String) {
                mainLoader?.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView, url: String) {
                mainLoader?.visibility = View.GONE
                val lastPlayerId = playerId
                // The cookie is read for the site domain with a leading dot added.
                playerId = Utils.getCookie(".${getString(R.string.betway_website)}", "AccountId")

                // The event fires only for a non-empty id that differs from the last one, e.g. ""
                // to "123" logs once, while reloads that keep "123" log nothing.
                if (!playerId.isNullOrEmpty() && playerId != lastPlayerId) {
                    setPlayerIdParams()
                }
            }

            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                // The local error page loads first; the branches below may replace it with the
                // fixed start URL.
                betwayWebView?.loadUrl("file:///android_asset/Index.html")
                // A failing URL containing mobiapptap goes straight back to the fixed start URL,
                // with no dialog.
                if (failingUrl.contains("mobiapptap")) {
                    betwayWebView?.loadUrl(resources.getString(R.string.betway_hard_url))
                }else if (!isNetworkOnline()) {
                    // A Thread can be started only once, so a finished poller is replaced by a new
                    // one, while a running one is left alone; at most one poller runs per client.
                    if (!CheckConnection.isAlive) {
                        CheckConnection = Thread(pollNetwork) // a thread starts only once
                        CheckConnection.start()
                    }
                    // Dialogs are skipped while the activity is finishing, since its window may
                    // already be going away.
                    if (!this@MainActivity.isFinishing) {
                        createNetErrorDialog()
                    }
                } else {
                    if (!this@MainActivity.isFinishing) {
                        createNetErrorDialog()
                    }
                }
                super.onReceivedError(view, errorCode, description, failingUrl)
                // When the do_loading_screen flag is set, the overlay is shown again over the
                // error page.
                if (resources.getBoolean(R.bool.do_loading_screen)) {
                    mainLoader?.visibility = View.VISIBLE
                }
            }

            fun isNetworkOnline(): Boolean {
                try {
                    // Any failure, including a null _AppContext failing the cast, is logged and
                    // reported as offline.
                    val cm = _AppContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    return cm.activeNetworkInfo?.isConnectedOrConnecting == true
                } catch (ex: Exception) {
                    Crashlytics.logException(ex)
                }

                return false
            }

            // Polls every second until the network is back, then reloads the page
            val pollNetwork = object : Runnable {
                override fun run() {
                    var done = false
                    while (!done) {
                        try {
                            Thread.sleep(1000)
                            if (isNetworkOnline()) {
                                done = true
                                // The reload is posted to the WebView's own thread because WebView
                                // methods must not be called from this background thread.
                                betwayWebView?.post(object : Runnable {
                                    override fun run() {
                                        betwayWebView?.reload()
                                    }
                                })
                            }
                        } catch (e: InterruptedException) {
                            Crashlytics.logException(e)

                            break
                        }

                    }
                }
            }
            // Created unstarted; onReceivedError starts it or a replacement when the network is
            // down.
            var CheckConnection = Thread(pollNetwork)
        }

    }

    /**
     * Sends the current playerId as the PlayerID parameter of a loginSuccessEvent.
     */
    internal fun setPlayerIdParams() {
        val bundle = Bundle()
        bundle.putString("PlayerID", playerId)
        mFirebaseAnalytics.logEvent("loginSuccessEvent", bundle)
    }

    protected fun createNetErrorDialog() {
        val builder = AlertDialog.Builder(this)
        // Non-cancelable, so the user must choose Settings or Cancel. Settings opens wireless
        // settings with request code 0, which onActivityResult ignores; Cancel closes the
        // activity.
        builder.setMessage("You need a network connection to use this application. Please turn on mobile network or Wi-Fi in Settings.")
            .setTitle("Unable to connect")
            .setCancelable(false)
            .setPositiveButton("Settings") { dialog, id ->
                startActivityForResult(
                    Intent(Settings.ACTION_WIRELESS_SETTINGS),
                    0
                )
            }
            .setNegativeButton("Cancel") { dialog, id -> finish() }
        val alert = builder.create()
        alert.show()
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back walks WebView history first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (betwayWebView!!.canGoBack()) {
                betwayWebView!!.goBack()
                return true
            }
        }
        // With no history, every key except the volume keys, back included, opens the download
        // prompt and is consumed; volume keys keep their default handling.
        if (!betwayWebView!!.canGoBack() && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            Popups().createDownloadPrompt(this)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    private fun loadURL() {
        try {
            // Version and device data are written into Setup on every load, before the URL is
            // chosen.
            pInfo = packageManager.getPackageInfo(packageName, 0)
            Setup.version = pInfo?.versionName
            Setup.versionCode = PackageInfoCompat.getLongVersionCode(pInfo!!).toInt()
            Setup.language =  lang
            Setup.Uid = uid;
            var urlToLoad: String? = null

            // Precedence: an own-site deep link wins, then an own-site pushUrl, and otherwise the
            // fixed resource URL.
            if (pushUrl != null && pushUrl!!.isNotEmpty() && isOwnSiteUrl(pushUrl!!)) {
                urlToLoad = pushUrl
            }else{
                urlToLoad = resources.getString(R.string.betway_hard_url)
            }

            // The action must contain VIEW, and the data must contain bookabet in any letter case
            // and also pass isOwnSiteUrl; otherwise the push or default URL is kept.
            if (_appLinkAction != null && _appLinkAction!!.contains("VIEW") && _appLinkData != null) {
                val url = _appLinkData!!.toLowerCase(Locale.getDefault())
                if (url.contains("bookabet") && isOwnSiteUrl(_appLinkData!!)) {
                    urlToLoad = _appLinkData
                }
             }
            betwayWebView!!.loadUrl(urlToLoad)

       } catch (e: PackageManager.NameNotFoundException) {
            Crashlytics.logException(e)
             betwayWebView!!.loadUrl(resources.getString(R.string.betway_hard_url));
        } catch (e: Exception) {
           Crashlytics.logException(e)
           betwayWebView!!.loadUrl(resources.getString(R.string.betway_set_url));
        }
    }

    private fun isOwnSiteUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.toLowerCase(Locale.ROOT)
        val host = uri.host?.toLowerCase(Locale.ROOT) ?: return false
        // Leading dots are trimmed so ".example.com" and "example.com" compare the same; an empty
        // site rejects every URL.
        val site = getString(R.string.betway_website).toLowerCase(Locale.ROOT).trimStart('.')
        if (site.isEmpty()) return false
        return (scheme == "https" || scheme == "http") && (host == site || host.endsWith(".$site"))
    }

    /**
     * Read on each access from the secure settings ANDROID_ID value.
     */
    private val uid: String
        get() {
           return Settings.Secure.getString(applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID);
        }


    /**
     * Taken from system resources, so it follows the device locale rather than any app-level
     * override; on N and later the first entry of the locale list is used.
     */
    private val lang: String
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Resources.getSystem().configuration.locales[0].language
            } else {
                // Older versions only expose the single configuration locale
                Resources.getSystem().configuration.locale.language
            }
        }

    companion object {

        private val PREF_KEY_SHORTCUT_ADDED = "PREF_KEY_SHORTCUT_ADDED"
    }
}
