// Stand-in for the maker's update library, which no registry serves. It asks the update server, the system property
// update.server (http://localhost:8080 by default), for the newest version code of appId at <server>/<appId>, and when
// that is newer than the installed one, shows a download dialog and starts the install screen for <server>/<appId>.apk.
package co.za.betway.android_betway_update.classes

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.net.URL

class UpdateToLatest {

    fun checkLatestVersionAsync(activity: Activity, appId: String): Deferred<Unit> = GlobalScope.async(Dispatchers.IO) {
        val server = System.getProperty("update.server", "http://localhost:8080")
        try {
            val latest = URL("$server/$appId").readText().trim().toLong()
            val installed = activity.packageManager.getPackageInfo(activity.packageName, 0)
            if (latest > PackageInfoCompat.getLongVersionCode(installed)) {
                activity.runOnUiThread {
                    dialog = AlertDialog.Builder(activity).setTitle("Update")
                        .setMessage("Downloading the latest version").setCancelable(false).show()
                    activity.startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse("$server/$appId.apk")), 100)
                }
            }
        } catch (ex: Exception) {
            // No update server: the app goes on as it is
        }
    }

    fun hideDownloadDialog() {
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        private var dialog: AlertDialog? = null
    }
}
